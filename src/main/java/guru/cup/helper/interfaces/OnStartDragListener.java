/*
 * Callback asked to begin dragging the given RecyclerView view holder.
 */
package guru.cup.helper.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
