/*
 * Stand-in for the GrowthPush SDK class com.growthpush.handler.DefaultReceiveHandler:
 * shows every received message in an alert (com.growthpush.view.AlertActivity).
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

import com.growthpush.view.AlertActivity;

public class DefaultReceiveHandler extends BaseReceiveHandler {

    public DefaultReceiveHandler() {
        super();
    }

    public DefaultReceiveHandler(final Callback callback) {
        super(callback);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Intent alert = new Intent(context, AlertActivity.class);
        if (intent.getExtras() != null) {
            alert.putExtras(intent.getExtras());
        }
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alert);
    }
}
