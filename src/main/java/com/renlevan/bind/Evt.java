/*
 * Broadcasts events to subscribers without storing a value. Unlike Obs, subscribe delivers nothing
 * until the next send, and send calls each current subscriber with the event.
 */
package com.renlevan.bind;

import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Evt<T> implements Subscribable<T>, Serializable {
    /**
     * Transient and rebuilt in readObject, because deserialization does not run this field
     * initializer and the set would otherwise be null.
     */
    transient Set<Subscriber<T>> subscribers = new HashSet<>();

    public Evt() {
    }

    private static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AssertionError("Must call on main thread");
        }
    }

    @Override
    public Disposable subscribe(Subscriber<T> subscriber) {
        assertMainThread();
        subscribers.add(subscriber);
        return new Disposable(this, subscriber);
    }

    @Override
    public void unsubscribe(Subscriber<T> subscriber) {
        assertMainThread();
        subscribers.remove(subscriber);
    }

    public void send(T event) {
        // Iterates a copy, so a subscriber may subscribe or unsubscribe during delivery without
        // disturbing the loop.
        for (Subscriber<T> subscriber : new HashSet<>(subscribers)) {
            subscriber.changed(event);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        subscribers = new HashSet<>();
    }
}
