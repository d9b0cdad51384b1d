/*
 * Operations a list adapter exposes so touch gestures can move, remove and settle its items.
 */
package guru.cup.helper.interfaces;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemRemoved(int position);

    void onItemCleared();

    int getLastPosition();

}
