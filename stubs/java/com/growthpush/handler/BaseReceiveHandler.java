/*
 * Stand-in for the GrowthPush SDK class com.growthpush.handler.BaseReceiveHandler:
 * a receive handler with a Callback that is told when the user opens a message.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiveHandler implements ReceiveHandler {

    /** Told when the user opens a message; by default it starts the app's launcher activity. */
    public static class Callback {

        public void onOpen(final Context context, final Intent intent) {
            final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }

    private final Callback callback;

    public BaseReceiveHandler() {
        this(new Callback());
    }

    public BaseReceiveHandler(final Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }
}
