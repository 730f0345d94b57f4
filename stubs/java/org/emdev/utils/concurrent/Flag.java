/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.utils.concurrent.Flag:
 * a boolean latch that threads can set, read and wait for, written afresh.
 */
package org.emdev.utils.concurrent;

public class Flag {

    private boolean value;

    public Flag() {
    }

    public synchronized void set() {
        value = true;
        notifyAll();
    }

    public synchronized void clear() {
        value = false;
    }

    public synchronized boolean get() {
        return value;
    }

    /** Waits up to timeoutMillis (0 = no wait) for the flag; returns its value then. */
    public synchronized boolean waitFor(final long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (!value && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        return value;
    }
}
