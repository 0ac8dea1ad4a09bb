package com.sylatia.commonlib;

import java.util.LinkedList;

/**
 * Hands queued objects to its handler one at a time: the current object stays current until the
 * handler's caller moves the queue on. Safe to call from any thread; the handler is called outside
 * the lock, on the thread that moved the queue.
 */
public class ConsumableQueue {

    public interface ObjectHandler {
        void handleObject(Object obj);
    }

    private final ObjectHandler handler;
    private final LinkedList<Object> queue = new LinkedList<>();
    private Object current;

    public ConsumableQueue(ObjectHandler handler) {
        this.handler = handler;
    }

    /**
     * Queues the object, and hands on the head of the queue when nothing is current.
     */
    public void add(Object obj) {
        Object next;
        synchronized (this) {
            queue.add(obj);
            if (current != null) {
                // Something is already current, so obj waits until triggerNextEvent.
                return;
            }
            // The head may be an object put back by readdEvent rather than obj; obj then waits its
            // turn.
            next = current = queue.poll();
        }
        // Called outside the lock, so other threads can add while the handler runs. A null passed
        // to add reaches the handler and leaves nothing current.
        handler.handleObject(next);
    }

    /**
     * Drops the current object and hands on the next one, if any.
     */
    public void triggerNextEvent() {
        Object next;
        synchronized (this) {
            // Becomes null on an empty queue, so the next add hands its object on at once.
            next = current = queue.poll();
        }
        if (next != null) {
            handler.handleObject(next);
        }
    }

    /**
     * Hands the current object to the handler again.
     */
    public void triggerCurrentEvent() {
        Object again;
        synchronized (this) {
            again = current;
        }
        if (again != null) {
            handler.handleObject(again);
        }
    }

    /**
     * Moves the current object to the back of the queue; nothing is handed on until the next add.
     */
    public synchronized void readdEvent() {
        if (current != null) {
            queue.add(current);
            current = null;
        }
    }
}
