/*
 * Single-method callback that receives one value of type T and returns nothing.
 */
package guru.cup.helper;

public interface Consumer<T> {
    void accept(T t);
}
