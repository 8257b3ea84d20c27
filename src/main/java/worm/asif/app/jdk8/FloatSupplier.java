/*
 * Source of primitive float values, one read per get call.
 */
package worm.asif.app.jdk8;

public interface FloatSupplier {
    float get();
}
