/*
 * Gives listeners access to subscribe and unsubscribe without letting them post.
 */
package com.cylara.mobiaudit.util.events;

import java.util.List;

/**
 * The side of a Notifier that listeners see: they subscribe to its posts here.
 */
public class Subscription<T> {
    public interface Listener<T> {
        void onEvent(T event);
    }

    private final List<Listener<T>> listeners;

    /**
     * Package-private, so only Notifier creates one, always on its own list.
     */
    Subscription(List<Listener<T>> listeners) {
        this.listeners = listeners;
    }

    public void subscribe(Listener<T> listener) {
        // There is no duplicate check: a listener added twice is called twice per post, and
        // unsubscribe removes only one copy.
        listeners.add(listener);
    }

    public void unsubscribe(Listener<T> listener) {
        listeners.remove(listener);
    }
}
