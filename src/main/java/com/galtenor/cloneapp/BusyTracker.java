package com.galtenor.cloneapp;

/**
 * Keeps a service alive while the objects handed in are at work.
 */
public interface BusyTracker {
    /**
     * Pair each call with removeBusyObject once that object's work is done.
     */
    void addBusyObject(Object obj);

    void removeBusyObject(Object obj);
}
