/*
 * Stand-in for the GrowthPush SDK class com.growthpush.view.AlertActivity: hosts the alert
 * fragment for a received message. The fragment class is named by the meta-data
 * "com.growthpush.view.AlertFragment" of this activity's manifest entry (default: AlertFragment);
 * it gets the intent extras ("message", "show") as arguments. The fragment acts on OK itself;
 * either button then closes this activity.
 */
package com.growthpush.view;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;


public class AlertActivity extends FragmentActivity implements DialogCallback {

    public static final String FRAGMENT_META_DATA = "com.growthpush.view.AlertFragment";

    private static final String TAG = "growthpush_alert";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return; // the fragment manager restores the dialog
        }
        final Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        final Fragment fragment = Fragment.instantiate(this, fragmentClassName(), args);
        ((DialogFragment) fragment).show(getSupportFragmentManager(), TAG);
    }

    private String fragmentClassName() {
        try {
            final ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(FRAGMENT_META_DATA) != null) {
                return info.metaData.getString(FRAGMENT_META_DATA);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // not in the manifest: use the default fragment
        }
        return AlertFragment.class.getName();
    }

    @Override
    public void onClickPositive(final DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClickNegative(final DialogInterface dialog) {
        finish();
    }
}
