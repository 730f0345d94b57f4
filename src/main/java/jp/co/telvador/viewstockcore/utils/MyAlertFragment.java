/*
 * Push-notification dialog built on the growthpush AlertFragment, whose buttons lead the user into
 * MainActivity. generateAlertDialog shows the message argument with OK and Cancel when a show
 * argument is present, and Cancel alone otherwise, wiring each button to onClick. On OK, onClick
 * reads genre and name from the show JSON. It then opens the store, records a store URL for later,
 * or opens the coffee-break screen, naming the target in the toActivity extra. The inherited
 * listener hears Cancel, the back key and OK, except in the deferred store case, which reports a
 * negative click.
 */
package jp.co.telvador.viewstockcore.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;

import com.growthpush.view.AlertFragment;

import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.core.epub.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAlertFragment extends AlertFragment {

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Intent intent;
        switch (which) {
            case Dialog.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onClickNegative(dialog);
                }
                break;
            case Dialog.BUTTON_POSITIVE:
                intent = new Intent(getActivity(), MainActivity.class);
                String showGenre = "";
                String showName = "";
                // genre and name stay empty if show is absent or its JSON fails to parse. With
                // {"genre":"store"}, genre is set before getString for name throws, so the store
                // top page opens.
                if (getArguments().getString("show") != null) {
                    String show = getArguments().getString("show");
                    try {
                        JSONObject jsonObject = new JSONObject(show);
                        showGenre = jsonObject.getString("genre");
                        showName = jsonObject.getString("name");
                        Log.d("PUSH", "<genre:>" + showGenre + "<name:>" + showName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (showGenre.equals("store")) {
                    if (showName.isEmpty()) {
                        // urlが無い場合はトップ画面に移動させる
                        intent.putExtra("toActivity", "StoreActivity");
                        // The store top URL is the configured root plus /store/index.php.
                        intent.putExtra("storeUrl", Configuration.KALIB_ROOT_URL_HTTP(getActivity()) + "/store/index.php");
                        startActivity(intent);
                    } else {
                        // popupの状態を取得してin-appstore画面を表示するかを判定する
                        if (PackageResourceLocalizer.getStoreFlag(getActivity()) == true) {
							PackageResourceLocalizer.setPushStoreUrl(showName);

							if (listener != null) {
								listener.onClickNegative(dialog);
							}
							break;
						} else {
							intent.putExtra("toActivity", "StoreActivity");
							intent.putExtra("storeUrl", showName);
							startActivity(intent);
						}
					}
				} else if (showGenre.equals("coffee")){
                    PackageResourceLocalizer.setCoffeeBreakUrl(showName);
                    intent.putExtra("toActivity", "CoffeeBreakActivity");
                    startActivity(intent);

                }
                // Any other genre starts no activity and only reaches this callback.
                if (listener != null) {
                    listener.onClickPositive(dialog);
                }
                break;
        }
    }

    @Override
    protected Dialog generateAlertDialog() {
        PackageManager packageManager = getActivity().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package's own info cannot be found, null is returned and no dialog is built.
            return null;
        }
        int icon = applicationInfo.icon;
        if (applicationInfo.metaData != null) {
            // An icon declared in the manifest meta-data replaces the application icon.
            if (applicationInfo.metaData.containsKey("com.growthpush.notification.icon")) {
                icon = applicationInfo.metaData.getInt("com.growthpush.notification.icon");
            }
        }
        Dialog dialog;
        if (getArguments().getString("show") != null) {
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(icon)
                    .setTitle(packageManager.getApplicationLabel(applicationInfo))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton("OK", this)
                    .setNegativeButton("Cancel", this)
                    .create();
        } else {
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(icon)
                    .setTitle(packageManager.getApplicationLabel(applicationInfo))
                    .setMessage(getArguments().getString("message"))
                    .setNegativeButton("Cancel", this)
                    .create();
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listener != null) {
                        listener.onClickNegative(dialog);
                    }
                }
                // Returning false lets the dialog still handle the back key normally after the
                // listener has been told.
                return false;
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only the buttons or the back key can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }
}
