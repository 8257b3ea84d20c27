/*
 * Callback that takes one value and returns nothing.
 */
package worm.asif.app.jdk8;

public interface Consumer<T> {
    void accept(T value);
}
