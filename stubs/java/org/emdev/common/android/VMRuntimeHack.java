/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.common.android.VMRuntimeHack:
 * the heap pre-allocation is a no-op here (no reflection into the VM runtime).
 */
package org.emdev.common.android;

public final class VMRuntimeHack {

    private VMRuntimeHack() {
    }

    /** Does nothing; the JVM and current Android manage the heap themselves. */
    public static void preallocateHeap(final int sizeMb) {
    }
}
