/*
 * Lazily computes a value from other observables and recomputes it when any of them changes. While
 * compute runs, its Frame tops the shared static stack, and each Obs.get records that Obs there
 * through trackCall; afterwards the instance subscribes to that set alone. The result lives in an
 * internal Obs, whose get records this Computed as a dependency of any Computed that reads it.
 */
package com.renlevan.bind;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public abstract class Computed<T> implements Observable<T>, Serializable {
    /**
     * Shared by all instances; nested updates push and pop in order, so the first frame belongs to
     * the innermost running compute.
     */
    private static Deque<Frame> stack = new LinkedList<>();

    private transient Obs<T> obs;
    private transient Set<Observable> dependencies;
    private DependencySubscriber subscriber;
    private transient boolean fresh;

    public Computed() {
        init();
    }

    private final void init() {
        fresh = false;
        obs = new Obs<>(null);
        dependencies = new HashSet<>();
        subscriber = new DependencySubscriber();
    }

    static void trackCall(Observable observable) {
        if (!stack.isEmpty()) {
            Frame frame = stack.getFirst();
            if (frame.computed != observable) {
                frame.observables.add(observable);
            }
        }
    }

    @Override
    public Disposable subscribe(Subscriber<T> subscriber) {
        if (!fresh) update();
        return obs.subscribe(subscriber);
    }

    @Override
    public void unsubscribe(Subscriber<T> subscriber) {
        obs.unsubscribe(subscriber);
    }

    @Override
    public T get() {
        // While fresh is false, each get or subscribe runs compute; while it is true, the cached
        // value is returned and dependency changes push new values through DependencySubscriber.
        if (!fresh) update();
        return obs.get();
    }

    private void update() {
        stack.addFirst(new Frame(this));
        T result;
        try {
            result = compute();
            fresh = true;
        } catch (RuntimeException e) {
            // A failed compute runs again on the next get.
            fresh = false;
            throw e;
        } finally {
            // This runs even when compute throws. The frame is popped and the subscriptions are
            // rewired, then the exception propagates before obs.set, and fresh stays false. A
            // cycle found here pops the frame too, and then propagates.
            Frame frame;
            try {
                checkForCycles();
            } finally {
                frame = stack.removeFirst();
            }
            for (Observable obs : dependencies) {
                obs.unsubscribe(subscriber);
            }
            for (Observable obs : frame.observables) {
                // Obs.subscribe calls changed at once with the current value; this flag swallows
                // that call so that subscribing does not start another update.
                subscriber.ignoreNext = true;
                obs.subscribe(subscriber);
            }
            dependencies = frame.observables;
        }
        // Obs.set notifies only when the result changes, so anything subscribed here, other
        // Computed objects included, reruns only on a real change.
        obs.set(result);
    }

    private void checkForCycles() {
        // Scans every frame still on the stack, this one and those of computes running further
        // out, for a recorded read of this instance or of its internal obs.
        for (Frame frame : stack) {
            for (Observable obs : frame.observables) {
                if (obs == this) {
                    throw new RuntimeException("Computed depends on self");
                } else if (obs == this.obs) {
                    throw new RuntimeException("Computed depends on internal obs");
                }
            }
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

    private class DependencySubscriber implements Subscriber<T> {
        boolean ignoreNext;

        @Override
        public void changed(T value) {
            if (ignoreNext) {
                ignoreNext = false;
            } else {
                update();
            }
        }
    }

    static class Frame {
        Computed computed;
        Set<Observable> observables = new HashSet<>();
        Frame(Computed computed) {
            this.computed = computed;
        }
    }

    protected abstract T compute();

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // No fields are written for this class, so a read instance starts from init: not fresh,
        // with no dependencies, and computing on the next get.
        init();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {

    }

    /**
     * Serializable so that the function captured by the subclass that of creates can be written
     * along with it.
     */
    public interface ComputedFunction<T> extends Serializable
    {
        T invoke();
    }

    public static <T> Computed<T> of(final ComputedFunction<T> f) {
        return new Computed<T>() {
            @Override
            protected T compute() {
                return f.invoke();
            }
        };
    }
}
