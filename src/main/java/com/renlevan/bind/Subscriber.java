package com.renlevan.bind;

/**
 * Interface that receives changes or events.
 *
 * @param <T> Type of data to receive.
 */
public interface Subscriber<T> {
    /**
     * Invoked when a change occurs or an event occurs
     * @param event New data or event data.
     */
    void changed(T event);
}
