/*
 * Keeps a list of listeners of any type for an event producer to notify.
 */
package com.ixnotec.speechanywhere.internal.core;

import java.util.ArrayList;

public class EventSource<ListenerType> {
    public void addListener(ListenerType listener) {
        _listeners.add(listener);
    }

    /**
     * Returns the live list, so adding or removing listeners while iterating it throws
     * ConcurrentModificationException.
     */
    public Iterable<ListenerType> getListeners() {
        return _listeners;
    }

    public void removeListener(ListenerType listener) {
        _listeners.remove(listener);
    }

    public ArrayList<ListenerType> _listeners = new ArrayList<ListenerType>();
}
