/*
 * Single-method callback that receives one value of type T.
 */
package guru.cup.helper.interfaces;

public interface Consumer<T> {

    void accept(T t);

}
