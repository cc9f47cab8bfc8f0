/*
 * Holds up to a fixed number of items in a thread-safe first-in, first-out deque. Producers call
 * offer and consumers poll from the head, either at once or with a timed wait. When the deque is
 * full, offer hands the rejected item and the deque to a pluggable overflow handler, which drops
 * it, blocks until space frees, or evicts from the head.
 */
package org.galletia.util;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class BoundedBuffer<T> {

    private final BlockingDeque<T> deque;
    private final OverflowHandler<T> overflowHandler;

    public interface OverflowHandler<T> {

        public void handleOverflow(T message, BlockingDeque<T> deque);
    }

    public BoundedBuffer() {
        this(5);
    }

    public BoundedBuffer(int queueSize) {
        this(queueSize, null);
    }

    public BoundedBuffer(int queueSize, OverflowHandler<T> overflowHandler) {
        // A capacity below one is refused here because LinkedBlockingDeque also requires a
        // positive capacity.
        if (queueSize < 1) {
            throw new IllegalArgumentException("max size can not be less than one.");
        }
        // Without a handler, a full buffer silently drops the new item.
        if (overflowHandler == null) {
            overflowHandler = new IgnoreNewestOverflowHandler<T>();
        }
        this.overflowHandler = overflowHandler;
        deque = new LinkedBlockingDeque<T>(queueSize);
    }

    final public synchronized void offer(T message) {
        if (message == null) {
            // Nulls are skipped because the deque rejects null elements.
            return;
        }
        if (!deque.offerLast(message)) {
            overflowHandler.handleOverflow(message, deque);
        }
    }

    public T poll() {
        return deque.pollFirst();
    }

    /**
     * Returns null if nothing arrives within millis.
     */
    public T poll(int millis) throws InterruptedException {
        return deque.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void clear() {
        deque.clear();
    }

    public static class IgnoreNewestOverflowHandler<T> implements OverflowHandler<T> {

        public IgnoreNewestOverflowHandler() {
        }

        public void handleOverflow(T message, BlockingDeque<T> deque) {
            // ignore newest message.
        }
    }

    public static class BlockCallerOverflowHandler<T> implements OverflowHandler<T> {

        public BlockCallerOverflowHandler() {
        }

        public void handleOverflow(T message, BlockingDeque<T> deque) {
            try {
                // The wait is effectively unbounded, and the boolean result is ignored.
                deque.offerLast(message, Integer.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for buffer space", ex);
            }
        }
    }

    public static class DeleteOldestOverflowHandler<T> implements OverflowHandler<T> {

        @Override
        public void handleOverflow(T message, BlockingDeque<T> deque) {
            // Evicts from the head until the new item fits: with capacity 2 holding [a,b],
            // offering c removes a, leaving [b,c].
            while (!deque.offerLast(message)) {
                deque.pollFirst();
            }
        }

    }
}
