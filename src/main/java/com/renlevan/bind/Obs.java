/*
 * Holds one mutable value and notifies subscribers when it changes. get reports each read to
 * Computed.trackCall, which is how a running Computed learns its dependencies; set skips equal
 * values, so a chain of Computed objects reruns only on real changes.
 */
package com.renlevan.bind;

import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Obs<T> implements Observable<T>, Serializable {
    /**
     * Setting this to false turns off the main-thread check in get, set, subscribe and unsubscribe
     * for all Obs instances.
     */
    public static boolean checkMainThread = true;

    private T value;
    private Set<Subscriber<T>> subscribers = new HashSet<>();

    public Obs(T value) {
        this.value = value;
    }

    public static <T> Obs<T> of(T value) {
        return new Obs<>(value);
    }

    private static void assertMainThread() {
        if (checkMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Must call on main thread");
        }
    }

    @Override
    public T get() {
        assertMainThread();
        Computed.trackCall(this);
        return value;
    }

    public void set(T value) {
        assertMainThread();
        // Null-safe equality: setting "a" when the value already equals "a", or null when it is
        // null, returns without notifying anyone.
        if (isEqual(this.value, value)) return;
        this.value = value;
        // A copy is iterated so that subscribers may change the set while they are being notified.
        for (Subscriber<T> subscriber : new HashSet<>(subscribers)) {
            subscriber.changed(value);
        }
    }

    public boolean is(T value) {
        T t = get();
        if (t == null) {
            return value == null;
        } else {
            return t.equals(value);
        }
    }

    private static <T> boolean isEqual(T a, T b) {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    @Override
    public Disposable subscribe(Subscriber<T> subscriber) {
        assertMainThread();
        subscribers.add(subscriber);
        // A new subscriber gets the current value at once; Computed relies on this call when it
        // subscribes with ignoreNext set.
        subscriber.changed(value);
        return new Disposable(this, subscriber);
    }

    @Override
    public void unsubscribe(Subscriber<T> subscriber) {
        assertMainThread();
        subscribers.remove(subscriber);
    }

    /**
     * Only the value is written; readObject starts with an empty subscriber set, so subscriptions
     * do not survive serialization.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(value);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        value = (T)ois.readObject();
        subscribers = new HashSet<>();
    }
}
