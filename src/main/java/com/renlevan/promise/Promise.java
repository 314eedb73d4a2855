/*
 * A single-assignment promise. It starts pending, or settled at creation through with(value) and
 * rejectedWith, and fulfill or reject moves it once to FULFILLED or REJECTED; setState then posts
 * one main-looper task that runs the queued listeners in order and drops the list. then, recover,
 * always, resolveWith, combine and getBlocking queue a listener only while the promise is pending
 * and act at once otherwise, so a chain of calls builds a graph of promises linked by listeners.
 * all joins many promises into one ordered list by pairing them with combine.
 */
package com.renlevan.promise;

import static com.renlevan.promise.Promise.State.FULFILLED;
import static com.renlevan.promise.Promise.State.PENDING;
import static com.renlevan.promise.Promise.State.REJECTED;

import android.os.Handler;
import android.os.Looper;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class Promise<T> {
    /**
     * Class for executing code on main thread, or delay on main thread.
     */
    public static interface Executor {
        /**
         * Run code on main thread
         * @param r
         */
        void submit(Runnable r);

        /**
         * Schedule code to be run on main thread after a delay
         * @param r
         * @param delayMillis
         */
        void schedule(Runnable r, long delayMillis);
    }

    public interface Consumer<A> {
        void call(A value) throws Exception;
    }

    public interface Function<A, B> {
        Promise<B> call(A value) throws Exception;
    }

    /**
     * Posts to a Handler on the main looper; every listener dispatch, every delayed fulfil and
     * every thenAsync result goes through it.
     */
    private static final Executor EXECUTOR = new Executor() {
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void submit(Runnable r) {
            handler.post(r);
        }

        @Override
        public void schedule(Runnable r, long delayMillis) {
            handler.postDelayed(r, delayMillis);
        }
    };

    public enum State {
        PENDING,
        FULFILLED,
        REJECTED
    }

    /**
     * value is meaningful only when FULFILLED and reason only when REJECTED; getValue and
     * getReason return whatever is stored, regardless of state.
     */
    private State state;
    private T value;
    private Exception reason;
    /**
     * Queued callbacks, set to null once dispatched; every method that adds to it checks for
     * PENDING first, and the state leaves PENDING before the dispatch task is posted.
     */
    private List<Listener> listeners = new ArrayList<>();

    public Promise() {
        state = PENDING;
    }

    /**
     * Settled from creation: setState is never called for these, so no dispatch task is ever
     * posted for them.
     */
    private Promise(Exception reason) {
        this.reason = reason;
        state = REJECTED;
    }

    private Promise(T value) {
        this.value = value;
        state = FULFILLED;
    }

    public T getValue() {
        return value;
    }

    /**
     * Returns the default both while pending and after rejection; e.g. optValue(0) on a rejected
     * promise gives 0.
     */
    public T optValue(T defaultValue) {
        if (state == FULFILLED) {
            return value;
        } else {
            return defaultValue;
        }
    }

    public Exception getReason() {
        return reason;
    }

    public boolean isFulfilled() {
        return state == FULFILLED;
    }

    public boolean isPending() {
        return state == PENDING;
    }

    public boolean isRejected() {
        return state == REJECTED;
    }

    public boolean isResolved() {
        return isFulfilled() || isRejected();
    }

    public static <T> Promise<T> with(T value) {
        return new Promise<>(value);
    }

    public static <T> Promise<T> rejectedWith(Exception reason) {
        return new Promise<>(reason);
    }

    /**
     * Returns a pending promise that the main looper fulfils after delay milliseconds.
     */
    public static <T> Promise<T> with(final T value, long delay) {
        final Promise<T> p = new Promise<T>();

        EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                p.fulfill(value);
            }
        }, delay);

        return p;
    }

    public Promise<T> pause(final long delayMillis) {
        // Passes the value through unchanged but later; a rejection skips the pause and is passed
        // on at once.
        return then(value -> Promise.with(value, delayMillis));
    }

    /**
     * Makes this promise copy p's outcome; if p is still pending, a listener on p calls this
     * method again once p has settled, and that call then takes one of the first two branches.
     */
    protected void resolveWith(final Promise<T> p) {
        final Promise<T> self = this;
        if (p.state == FULFILLED) {
            self.fulfill(p.value);
        } else if (p.state == REJECTED) {
            self.reject(p.reason);
        } else { // p.state == PENDING
            p.listeners.add(new Listener() {
                @Override
                public void stateChanged() {
                    self.resolveWith(p);
                }
            });
        }
    }

    public final T getBlocking() throws Exception {
        // The calling thread blocks on the latch until a main-looper task sees the promise
        // settled; on the main thread that task could never run, so the call would hang.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Must not call getBlocking() on main thread");
        }

        final CountDownLatch latch = new CountDownLatch(1);

        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where listener dispatch also runs: a settled promise
                // releases the latch at once, and a pending one releases it from its listener.
                switch (state) {
                    case FULFILLED:
                    case REJECTED:
                        latch.countDown();
                        break;
                    case PENDING:
                        listeners.add(latch::countDown);
                        break;
                }
            }
        });

        // Once the latch opens the promise has settled, and a rejection is rethrown as its
        // original exception.
        latch.await();
        if (state == REJECTED) {
            throw reason;
        } else {
            return value;
        }
    }

    /**
     * Maps a fulfilled value to the promise that function returns. A pending promise returns a
     * fresh promise wired up by a listener; a fulfilled one calls function at once on the calling
     * thread; a rejected one returns itself, cast, since a rejection carries no value of type T.
     */
    public final <U> Promise<U> then(final Function<T, U> function) {
        switch (state) {
            case PENDING: {
                final Promise<T> self = this;
                final Promise<U> p = new Promise<U>();
                listeners.add(new Listener() {
                    @Override
                    public void stateChanged() {
                        if (state == FULFILLED) {
                            try {
                                Promise<U> other = function.call(self.value);
                                if (other == null) {
                                    // AssertionError is an Error, not an Exception, so it passes
                                    // both this catch and the dispatch loop's catch and leaves the
                                    // posted task.
                                    throw new AssertionError("success() function must never return null");
                                }
                                // The returned promise may still be pending, so p follows it
                                // instead of reading its value.
                                p.resolveWith(other);
                            } catch (Exception e) {
                                p.reject(e);
                            }
                        } else if (state == REJECTED) {
                            // A rejection skips function and passes the same reason down the
                            // chain.
                            p.reject(reason);
                        } else {
                            throw new AssertionError();
                        }
                    }
                });
                return p;
            }
            case FULFILLED:
                try {
                    // An exception thrown by function becomes a rejected promise instead of
                    // reaching the caller.
                    return function.call(value);
                } catch (Exception e) {
                    return Promise.rejectedWith(e);
                }
            case REJECTED:
                return (Promise<U>) this;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Runs function on service instead of the main thread, then hands its result or exception back
     * to the main looper, so p settles and queues its listeners from there.
     */
    public final <U> Promise<U> thenAsync(final ExecutorService service, final Function<T, U> function) {
        return then(new Function<T, U>() {
            @Override
            public Promise<U> call(T t) {
                final Promise<U> p = new Promise<>();

                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        Promise<U> result;
                        try {
                            result = function.call(t);
                        } catch (Exception e) {
                            EXECUTOR.submit(new Runnable() {
                                @Override
                                public void run() {
                                    p.reject(e);
                                }
                            });
                            return;
                        }

                        EXECUTOR.submit(new Runnable() {
                            @Override
                            public void run() {
                                p.resolveWith(result);
                            }
                        });
                    }
                });

                return p;
            }
        });
    }

    public static class Functions {
        public static <T> Function<T, Void> voidify() {
            return new Function<T, Void>() {
                @Override
                public Promise<Void> call(T t) {
                    // Discards the input and fulfils with null, turning any Promise<T> chain into
                    // a Promise<Void>.
                    return with(null);
                }
            };
        }

        public static <T> Function<T, T> fromConsumer(final Consumer<T> consumer) {
            return new Function<T, T>() {
                @Override
                public Promise<T> call(T x) throws Exception {
                    consumer.call(x);

                    return Promise.with(x);
                }
            };
        }
    }


    /**
     * Add a callback for success of the promise
     *
     * @return A new promise that can be chained with then(), success(), fail()
     */
    public final Promise<T> success(final Consumer<T> consumer) {
        // fromConsumer runs the consumer and passes the same value on, so the result is fulfilled
        // with the original value, or rejected if the consumer throws.
        return then(Functions.fromConsumer(consumer));
    }

    /**
     * Mirror of then for the rejected side: a fulfilled promise passes through unchanged, and a
     * rejection is replaced by the promise that function returns.
     */
    public final Promise<T> recover(final Function<Exception, T> function) {
        switch (state) {
            case PENDING: {
                final Promise<T> self = this;
                final Promise<T> p = new Promise<T>();
                listeners.add(new Listener() {
                    @Override
                    public void stateChanged() {
                        if (state == FULFILLED) {
                            p.fulfill(self.value);
                        } else if (state == REJECTED) {
                            try {
                                Promise<T> other = function.call(self.reason);
                                if (other == null) {
                                    throw new AssertionError("recover() function must never return null");
                                }
                                p.resolveWith(other);
                            } catch (Exception e) {
                                p.reject(e);
                            }
                        } else {
                            throw new AssertionError();
                        }
                    }
                });
                return p;
            }
            case FULFILLED:
                return this;
            case REJECTED:
                try {
                    return function.call(reason);
                } catch (Exception e) {
                    return Promise.rejectedWith(e);
                }
            default:
                throw new AssertionError();
        }
    }

    public final Promise<T> fail(final Consumer<Exception> consumer) {
        return recover(new Function<Exception, T>() {
            @Override
            public Promise<T> call(Exception e) throws Exception {
                consumer.call(e);
                // After the consumer runs, the chain continues as fulfilled with null, so a later
                // success sees null rather than the original value.
                return Promise.with(null);
            }
        });
    }

    /**
     * Recover only from exceptions of the given class; other exceptions are passed on.
     */
    public final <E extends Exception> Promise<T> caught(final Class<E> exceptionClass, final Function<E, T> function) {
        return recover(new Function<Exception, T>() {
            @Override
            public Promise<T> call(Exception e) throws Exception {
                // isAssignableFrom accepts subclasses, so caught(IOException.class, ...) also
                // handles a FileNotFoundException; any other exception is rethrown, and recover
                // turns it into a rejection with that same exception.
                if (!exceptionClass.isAssignableFrom(e.getClass())) {
                    throw e;
                }
                return function.call((E) e);
            }
        });
    }

    /**
     * Add a callback for any state of the promise
     *
     * @return This promise, so it can be chained with then(), success(), fail()
     */
    public final Promise<T> always(final Runnable action) {
        // Exceptions from action are not routed into the promise: a queued action's are caught by
        // the dispatch loop, and an immediate one's reach the caller.
        if (state == PENDING) {
            listeners.add(new Listener() {
                @Override
                public void stateChanged() {
                    action.run();
                }
            });
        } else {
            action.run();
        }
        return this;
    }

    final public void fulfill(T value) {
        this.value = value;
        setState(FULFILLED);
    }

    final public void reject(Exception reason) {
        if (listeners.isEmpty()) {
            // This means that there is no one who will handle this exception!
            reason.printStackTrace();
        }

        this.reason = reason;
        setState(REJECTED);
    }

    protected void setState(final State state) {
        // Settling is one-way: a second fulfill or reject, or a move back to PENDING, throws
        // AssertionError.
        if (this.state != PENDING) {
            throw new AssertionError("State can only transition from pending state (current state = " + this.state + ")");
        }
        if (state == PENDING) {
            throw new AssertionError("Cannot transition to pending state");
        }
        this.state = state;

        // Listeners never run inside fulfill or reject; they run in a later main-looper task, in
        // the order they were added.
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    try {
                        listener.stateChanged();
                    } catch (Exception e) {
                        // A listener failed; report it and carry on with the others.
                        Sentry.captureException(e);
                        e.printStackTrace();
                    }
                }
                listeners = null;
            }
        });
    }

    interface Listener {
        void stateChanged();
    }

    public static <T> Promise<List<T>> all(Promise<T>... promises) {
        return all(Arrays.asList(promises));
    }

    public static <T> Promise<List<T>> all(List<Promise<T>> promises) {
        // The list keeps input order. For example, five promises split into indices 0-1 and 2-4,
        // the second half splits into 2 and 3-4, and each pair's lists are joined left then right.
        if (promises.isEmpty()) {
            // Empty array
            return new Promise<>(Collections.<T>emptyList());
        } else if (promises.size() == 1) {
            // Single item array
            return promises.get(0).then(new Function<T, List<T>>() {
                @Override
                public Promise<List<T>> call(T x) {
                    // A single promise needs no combining; its value is wrapped as a one-element
                    // list.
                    return Promise.with(Collections.singletonList(x));
                }
            });
        } else {
            // Split in halves and join the results in order
            return combine(
                    all(promises.subList(0, promises.size() / 2)),
                    all(promises.subList(promises.size() / 2, promises.size())))
                    .then(new Function<Pair<List<T>>, List<T>>() {
                        @Override
                        public Promise<List<T>> call(Pair<List<T>> pair) {
                            List<T> list = new ArrayList<>();
                            list.addAll(pair.first);
                            list.addAll(pair.second);

                            return with(list);
                        }
                    });
        }
    }

    private static class Pair<T> {
        T first;
        T second;

        Pair(T first, T second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Fulfils with both values once both inputs are fulfilled, or rejects with the first rejection
     * it sees, checking p1 before p2 when both have failed.
     */
    private static <T> Promise<Pair<T>> combine(final Promise<T> p1, final Promise<T> p2) {
        final Promise<Pair<T>> combined = new Promise<>();

        Listener listener = new Listener() {
            @Override
            public void stateChanged() {
                // This state check turns later notifications into no-ops once combined has
                // settled, so a second rejection never calls reject again.
                if (combined.state == PENDING) {
                    if (p1.state == REJECTED) {
                        combined.reject(p1.reason);
                    } else if (p2.state == REJECTED) {
                        combined.reject(p2.reason);
                    } else if (p1.state == FULFILLED && p2.state == FULFILLED) {
                        combined.fulfill(new Pair(p1.value, p2.value));
                    }
                }
            }
        };

        // Already resolved promises never notify listeners again
        if (p1.state == PENDING) {
            p1.listeners.add(listener);
        }
        if (p2.state == PENDING) {
            p2.listeners.add(listener);
        }
        // Called once directly to cover inputs that have already settled; e.g. with p1 pending and
        // p2 rejected, combined is rejected now, and p1's later notification does nothing.
        listener.stateChanged();

        return combined;
    }

}
