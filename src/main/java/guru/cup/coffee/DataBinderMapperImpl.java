/*
 * Maps data-binding layout resource ids and root-view tags to the generated binding classes for
 * two layouts. getDataBinder turns a resource id into a local constant through a sparse lookup. It
 * then checks that the root view's tag text matches before it builds the binding. getLayoutId goes
 * the other way, from tag text to resource id. Binding-variable ids map to names through a
 * one-entry table, and the base-adapters mapper is reported as this mapper's only dependency.
 */
package guru.cup.coffee;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import guru.cup.coffee.databinding.ActivityRecipePrepareRBindingImpl;
import guru.cup.coffee.databinding.FragmentVideoRBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYRECIPEPREPARER = 1;

  private static final int LAYOUT_FRAGMENTVIDEOR = 2;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and 0 means
   * the layout is not one of this mapper's.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static  {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_recipe_prepare_r, LAYOUT_ACTIVITYRECIPEPREPARER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_video_r, LAYOUT_FRAGMENTVIDEOR);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, a layout id that is not in the table gives 0, the block is skipped and the
    // method returns null instead of throwing.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag is an error, not a null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYRECIPEPREPARER: {
          // The tag must equal the "_0" string exactly; any other tag on a known layout throws
          // IllegalArgumentException.
          if("layout/activity_recipe_prepare_r_0".equals(tag)) {
            return new ActivityRecipePrepareRBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_recipe_prepare_r is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIDEOR: {
          if("layout/fragment_video_r_0".equals(tag)) {
            return new FragmentVideoRBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_video_r is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no cases, so a known layout whose first view is tagged still falls through
      // to null here.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags, like null tags, map to 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 ("_all") is in the table, so SparseArray.get returns null for every other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base-adapters mapper is listed as a dependency of this one.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder classes fill their tables in static blocks, which run when each class is first used.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/activity_recipe_prepare_r_0", R.layout.activity_recipe_prepare_r);
      sKeys.put("layout/fragment_video_r_0", R.layout.fragment_video_r);
    }
  }
}
