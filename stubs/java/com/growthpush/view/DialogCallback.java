/*
 * Stand-in for the GrowthPush SDK interface com.growthpush.view.DialogCallback:
 * how the alert fragment reports its buttons to its host.
 */
package com.growthpush.view;

import android.content.DialogInterface;

public interface DialogCallback {

    void onClickPositive(DialogInterface dialog);

    void onClickNegative(DialogInterface dialog);
}
