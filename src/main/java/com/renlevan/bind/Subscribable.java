package com.renlevan.bind;

/**
 * A data or event that can be subscribed to. Subscriber will receive an event
 * whenever data changes or event occurs.
 * @param <T> Type of value or event data
 */
public interface Subscribable<T> {
    /**
     * Subscribe to this object - subscribers will be notified of changes to where
     * underlying data changes (or on more events)
     * @param subscriber Subscriber to notify
     * @return A disposable indicating a subscription.
     */
    Disposable subscribe(Subscriber<T> subscriber);

    /**
     * Unsubscribe subscriber to stop being notified of changes.
     * @param subscriber Subscriber to remove
     */
    void unsubscribe(Subscriber<T> subscriber);
}
