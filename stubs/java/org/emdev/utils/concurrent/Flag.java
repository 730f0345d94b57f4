/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.utils.concurrent.Flag:
 * a boolean latch that is set once and read from any thread.
 */
package org.emdev.utils.concurrent;

public class Flag {

    private volatile boolean value;

    public void set() {
        value = true;
    }

    public boolean get() {
        return value;
    }
}
