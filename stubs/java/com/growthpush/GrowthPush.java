/*
 * Stand-in for the GrowthPush SDK entry point com.growthpush.GrowthPush: holds the receive
 * handler. No push service is contacted; receive(...) plays the part of an arriving message.
 */
package com.growthpush;

import android.content.Context;
import android.content.Intent;

import com.growthpush.handler.ReceiveHandler;

public class GrowthPush {

    private static final GrowthPush instance = new GrowthPush();

    private ReceiveHandler receiveHandler;

    private GrowthPush() {
    }

    public static GrowthPush getInstance() {
        return instance;
    }

    public synchronized GrowthPush setReceiveHandler(final ReceiveHandler handler) {
        this.receiveHandler = handler;
        return this;
    }

    public synchronized ReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }

    /**
     * Hands a message to the receive handler as a push would: extras "message" and, if not null,
     * "show" (JSON such as {"genre":"store","name":""}). False when no handler is set.
     */
    public boolean receive(final Context context, final String message, final String show) {
        final Intent intent = new Intent();
        intent.putExtra("message", message);
        if (show != null) {
            intent.putExtra("show", show);
        }
        return receive(context, intent);
    }

    /** Hands the intent to the receive handler; false when no handler is set. */
    public boolean receive(final Context context, final Intent intent) {
        final ReceiveHandler handler = getReceiveHandler();
        if (handler == null) {
            return false;
        }
        handler.onReceive(context, intent);
        return true;
    }
}
