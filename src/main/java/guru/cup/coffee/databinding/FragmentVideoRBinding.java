package guru.cup.coffee.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import guru.cup.coffee.R;

/**
 * Binding for layout fragment_video_r: the container, the loader, the two step texts and the
 * TextureView for the video.
 */
public abstract class FragmentVideoRBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final View loader;

  @NonNull
  public final TextView stepInfo;

  @NonNull
  public final TextView stepSubInfo;

  @NonNull
  public final TextureView video;

  /**
   * The Impl fills these parameters by slot index, so the order here must match its casts.
   */
  protected FragmentVideoRBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout container, View loader, TextView stepInfo, TextView stepSubInfo,
      TextureView video) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.loader = loader;
    this.stepInfo = stepInfo;
    this.stepSubInfo = stepSubInfo;
    this.video = video;
  }

  /**
   * Uses the default component set through DataBindingUtil, which may be null.
   */
  @NonNull
  public static FragmentVideoRBinding inflate(@NonNull LayoutInflater inflater,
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
  public static FragmentVideoRBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVideoRBinding>inflateInternal(inflater, R.layout.fragment_video_r, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the view is not attached and no parent layout params apply.
   */
  @NonNull
  public static FragmentVideoRBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives {@link DataBindingComponent} instance as type Object instead of
   * type {@link DataBindingComponent}. Users should call
   * {@link #inflate(LayoutInflater)} method.
   */
  @Deprecated
  @NonNull
  public static FragmentVideoRBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentVideoRBinding>inflateInternal(inflater, R.layout.fragment_video_r, null, false, component);
  }

  /**
   * The view must be the root of a fragment_video_r layout.
   */
  public static FragmentVideoRBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives {@link DataBindingComponent} instance as type Object instead of
   * type {@link DataBindingComponent}. Users should call
   * {@link #bind(View)} method.
   */
  @Deprecated
  public static FragmentVideoRBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentVideoRBinding)bind(component, view, R.layout.fragment_video_r);
  }
}
