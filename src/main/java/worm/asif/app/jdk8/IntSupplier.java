/*
 * Source of primitive int values, one read per get call.
 */
package worm.asif.app.jdk8;

public interface IntSupplier {
    int get();
}
