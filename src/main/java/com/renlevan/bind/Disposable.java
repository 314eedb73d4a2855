/*
 * Holds one subscription; dispose removes that subscriber from the source it was added to.
 */
package com.renlevan.bind;

public class Disposable {
    private Subscribable obs;
    private Subscriber sub;

    public Disposable(Subscribable obs, Subscriber sub) {
        this.obs = obs;
        this.sub = sub;
    }

    public void dispose() {
        obs.unsubscribe(sub);
    }
}
