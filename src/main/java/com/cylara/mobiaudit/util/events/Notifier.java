/*
 * Keeps the listener list and hands its Subscription the same list, so subscriptions take effect
 * on the next post.
 */
package com.cylara.mobiaudit.util.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts events to the listeners subscribed through its Subscription, in the poster's thread.
 */
public class Notifier<T> {
    /**
     * Copy-on-write, so a listener may subscribe or unsubscribe while post runs: the loop carries
     * on over the list as it stood when post began.
     */
    private final List<Subscription.Listener<T>> listeners = new CopyOnWriteArrayList<Subscription.Listener<T>>();
    private final Subscription<T> subscription = new Subscription<T>(listeners);

    public void post(T event) {
        for (Subscription.Listener<T> listener : listeners) {
            listener.onEvent(event);
        }
    }

    public Subscription<T> getSubscription() {
        return subscription;
    }
}
