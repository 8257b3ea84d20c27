package worm.asif.app.jdk8;

/**
 * Hands its value to the consumer, possibly later or on another thread.
 */
public interface Provider<T> {
    void get(Consumer<T> consumer);
}
