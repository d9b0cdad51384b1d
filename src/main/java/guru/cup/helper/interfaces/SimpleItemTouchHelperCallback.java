/*
 * ItemTouchHelper callback that turns RecyclerView drag and swipe gestures into calls on an
 * ItemTouchHelperAdapter. Long-press drag and view swipe detection are both switched off, so
 * gestures have to be started from outside, for example through ItemTouchHelper.startDrag.
 * getMovementFlags keeps one row fixed and otherwise allows four-way drag in a grid, or vertical
 * drag plus horizontal swipe in a list. onMove and onSwiped pass adapter positions to the adapter,
 * onChildDraw fades rows while they are swiped, and clearView restores full opacity and notifies
 * the adapter when a gesture ends.
 */
package guru.cup.helper.interfaces;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import guru.cup.coffee.recipes.edit.process.StepFragment;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter adapter;
    private boolean isDragAndDropEnabled = false;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With false here, a long press never starts a drag; the host must start it itself.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipes are likewise not started by touch detection on the row, even though the list
        // branch below sets swipe flags.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        int lastPosition = adapter.getLastPosition();
        // The row just before the adapter's last position gets no flags and can be neither dragged
        // nor swiped; e.g. if getLastPosition returns 5, the holder at position 4 stays put.
        if (viewHolder.getAdapterPosition() == lastPosition - 1) {
            return makeMovementFlags(0, 0);
        }

        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            // Every visible child is cast to StepFragment.StepViewHolder and reset before the
            // flags are computed, so all holders in this RecyclerView must be of that type.
            StepFragment.StepViewHolder holder = (StepFragment.StepViewHolder) recyclerView.getChildViewHolder(child);
            holder.clearView();
        }

        //enable orientation depend swipe and drag
        final int dragFlags;
        final int swipeFlags;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            swipeFlags = 0;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Items of different view types never swap places; returning false leaves the source row
        // where it is.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The adapter's boolean result is not used; the helper is told the move happened whenever
        // the view types match.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemRemoved(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with horizontal travel: on a 400 px wide row, dX of -100
            // gives alpha 1 - 100/400 = 0.75.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(ALPHA_FULL);
        // An IllegalStateException from the adapter is printed and swallowed, so it does not
        // propagate out of the gesture teardown.
        try {
            adapter.onItemCleared();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setDragAndDropEnabled(boolean dragAndDropEnabled) {
        isDragAndDropEnabled = dragAndDropEnabled;
    }

}
