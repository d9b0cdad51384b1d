/*
 * Typed view holder for the activity_recipe_prepare_r layout, with one final field for each view
 * that has an id, all set once by the constructor. The inflate overloads inflate the layout, the
 * bind overloads wrap a view that is already inflated, and both hand off to ViewDataBinding to
 * produce the concrete binding. Overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent().
 */
package guru.cup.coffee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import guru.cup.coffee.R;

/**
 * Abstract: callers receive a concrete subclass from inflate or bind and use only these fields.
 */
public abstract class ActivityRecipePrepareRBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final RelativeLayout activityRecipePrepareR;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final RelativeLayout next;

  @NonNull
  public final LinearLayout nextActive;

  @NonNull
  public final View nextActiveView;

  @NonNull
  public final ImageView nextIcon;

  @NonNull
  public final TextView nextText;

  @NonNull
  public final RecyclerView recipeThumbnails;

  @NonNull
  public final ViewPager recipeVideos;

  @NonNull
  public final CirclePageIndicator recipeVideosIndicator;

  @NonNull
  public final TextView skip;

  @NonNull
  public final TextView temp;

  @NonNull
  public final LinearLayout tempHolder;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView water;

  @NonNull
  public final LinearLayout waterHolder;

  @NonNull
  public final LinearLayout waterTempHolder;

  /**
   * The views arrive in the same order as the fields. _localFieldCount goes to ViewDataBinding as
   * the number of observed fields, which the subclass passes as 0.
   */
  protected ActivityRecipePrepareRBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout actions, RelativeLayout activityRecipePrepareR, TextView cancel, RelativeLayout next,
      LinearLayout nextActive, View nextActiveView, ImageView nextIcon, TextView nextText,
      RecyclerView recipeThumbnails, ViewPager recipeVideos, CirclePageIndicator recipeVideosIndicator,
      TextView skip, TextView temp, LinearLayout tempHolder, Toolbar toolbar, TextView water,
      LinearLayout waterHolder, LinearLayout waterTempHolder) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actions = actions;
    this.activityRecipePrepareR = activityRecipePrepareR;
    this.cancel = cancel;
    this.next = next;
    this.nextActive = nextActive;
    this.nextActiveView = nextActiveView;
    this.nextIcon = nextIcon;
    this.nextText = nextText;
    this.recipeThumbnails = recipeThumbnails;
    this.recipeVideos = recipeVideos;
    this.recipeVideosIndicator = recipeVideosIndicator;
    this.skip = skip;
    this.temp = temp;
    this.tempHolder = tempHolder;
    this.toolbar = toolbar;
    this.water = water;
    this.waterHolder = waterHolder;
    this.waterTempHolder = waterTempHolder;
  }

  /**
   * With attachToRoot true the inflated hierarchy is added to root; with false, root only supplies
   * layout parameters.
   */
  @NonNull
  public static ActivityRecipePrepareRBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives {@link DataBindingComponent} instance as type Object instead of
   * type {@link DataBindingComponent}. Users should call
   * {@link #inflate(LayoutInflater, ViewGroup, boolean)} method.
   */
  @Deprecated
  @NonNull
  public static ActivityRecipePrepareRBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityRecipePrepareRBinding>inflateInternal(inflater, R.layout.activity_recipe_prepare_r, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the result is not attached and gets no parent layout parameters.
   */
  @NonNull
  public static ActivityRecipePrepareRBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives {@link DataBindingComponent} instance as type Object instead of
   * type {@link DataBindingComponent}. Users should call
   * {@link #inflate(LayoutInflater)} method.
   */
  @Deprecated
  @NonNull
  public static ActivityRecipePrepareRBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the four-argument form with root null and attachToRoot false.
    return ViewDataBinding.<ActivityRecipePrepareRBinding>inflateInternal(inflater, R.layout.activity_recipe_prepare_r, null, false, component);
  }

  /**
   * For a view already inflated from activity_recipe_prepare_r, so code that inflates on its own
   * still gets typed fields.
   */
  public static ActivityRecipePrepareRBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives {@link DataBindingComponent} instance as type Object instead of
   * type {@link DataBindingComponent}. Users should call
   * {@link #bind(View)} method.
   */
  @Deprecated
  public static ActivityRecipePrepareRBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from this layout; the layout id is passed so ViewDataBinding
    // can choose the matching binding.
    return (ActivityRecipePrepareRBinding)bind(component, view, R.layout.activity_recipe_prepare_r);
  }
}
