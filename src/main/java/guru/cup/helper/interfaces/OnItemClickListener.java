/*
 * Callback that is handed a single clicked item of type T.
 */
package guru.cup.helper.interfaces;

public interface OnItemClickListener<T> {

    void onItemClick(T item);

}
