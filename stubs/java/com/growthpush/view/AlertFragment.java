/*
 * Stand-in for the GrowthPush SDK class com.growthpush.view.AlertFragment: a support-v4
 * DialogFragment showing the push message (argument "message"); its buttons go to the host
 * activity's DialogCallback (field listener). Apps subclass it (generateAlertDialog, onClick).
 */
package com.growthpush.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertFragment extends DialogFragment implements DialogInterface.OnClickListener {

    protected DialogCallback listener;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DialogCallback) {
            listener = (DialogCallback) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return generateAlertDialog();
    }

    protected Dialog generateAlertDialog() {
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage(getArguments() != null ? getArguments().getString("message") : null)
                .setPositiveButton("OK", this)
                .setNegativeButton("Cancel", this)
                .create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (listener == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onClickPositive(dialog);
        } else {
            listener.onClickNegative(dialog);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onClickNegative(dialog);
        }
    }
}
