/*
 * Stand-in for the GrowthPush SDK interface com.growthpush.handler.ReceiveHandler:
 * what GrowthPush hands a received push message to.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public interface ReceiveHandler {

    /** intent extras: "message" (the text) and "show" (JSON, may be absent). */
    void onReceive(Context context, Intent intent);
}
