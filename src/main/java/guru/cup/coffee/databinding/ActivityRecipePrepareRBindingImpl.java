/*
 * Concrete binding for the recipe-prepare layout, which has no variables or expressions.
 * mapBindings collects the layout's views into a slot array and the constructor casts each slot
 * into a base-class field. A dirty flag only records whether a rebind is pending: invalidateAll
 * sets it and requests a rebind, executeBindings clears it without touching any view, and
 * hasPendingBindings reports it.
 */
package guru.cup.coffee.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import guru.cup.coffee.R;

public class ActivityRecipePrepareRBindingImpl extends ActivityRecipePrepareRBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers index the array that mapBindings fills. Slot 0 is the root, so the ids
        // start at 1 and the array has 18 slots (root plus 17 ids).
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.actions, 1);
        sViewsWithIds.put(R.id.cancel, 2);
        sViewsWithIds.put(R.id.skip, 3);
        sViewsWithIds.put(R.id.recipe_videos, 4);
        sViewsWithIds.put(R.id.recipe_videos_indicator, 5);
        sViewsWithIds.put(R.id.recipe_thumbnails, 6);
        sViewsWithIds.put(R.id.next, 7);
        sViewsWithIds.put(R.id.next_active, 8);
        sViewsWithIds.put(R.id.next_active_view, 9);
        sViewsWithIds.put(R.id.next_icon, 10);
        sViewsWithIds.put(R.id.next_text, 11);
        sViewsWithIds.put(R.id.toolbar, 12);
        sViewsWithIds.put(R.id.waterTempHolder, 13);
        sViewsWithIds.put(R.id.waterHolder, 14);
        sViewsWithIds.put(R.id.water, 15);
        sViewsWithIds.put(R.id.tempHolder, 16);
        sViewsWithIds.put(R.id.temp, 17);
    }

    public ActivityRecipePrepareRBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private ActivityRecipePrepareRBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the slot given in sViewsWithIds. Example: next is slot 7 and
        // becomes a RelativeLayout, and root slot 0 becomes activityRecipePrepareR.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.view.View) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (androidx.viewpager.widget.ViewPager) bindings[4]
            , (com.viewpagerindicator.CirclePageIndicator) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[17]
            , (android.widget.LinearLayout) bindings[16]
            , (androidx.appcompat.widget.Toolbar) bindings[12]
            , (android.widget.TextView) bindings[15]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.LinearLayout) bindings[13]
            );
        // Clears the tag on the root view, then setRootTag records this binding on the root.
        this.activityRecipePrepareR.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1L is the only bit used; any nonzero value means a rebind is pending.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The initial all-ones value also counts as pending, so a fresh binding reports true
            // until executeBindings runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // There are no variables: every id is accepted and true is returned, but nothing is
        // stored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, so no change can set the dirty flag.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing to bind; clearing the flag is the only effect.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
