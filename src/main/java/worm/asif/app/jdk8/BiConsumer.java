/*
 * Callback that takes two values and returns nothing.
 */
package worm.asif.app.jdk8;

public interface BiConsumer<A, B> {
    void accept(A first, B second);
}
