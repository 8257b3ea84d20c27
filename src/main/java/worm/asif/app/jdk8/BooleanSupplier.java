/*
 * Callback that answers a yes-or-no question with a primitive boolean.
 */
package worm.asif.app.jdk8;

public interface BooleanSupplier {
    boolean get();
}
