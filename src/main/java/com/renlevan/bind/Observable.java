package com.renlevan.bind;

/**
 * A data holder that can be subscribed to. Can only be read, other objects cannot
 * change the data it contains.
 *
 * @param <T> Type of value
 */
public interface Observable<T> extends Subscribable<T> {
    /**
     * Get the current value
     * @return The current value
     */
    T get();

    /**
     * Obs and Computed both deliver the current value to a new subscriber immediately.
     */
    Disposable subscribe(Subscriber<T> subscriber);
    void unsubscribe(Subscriber<T> subscriber);
}
