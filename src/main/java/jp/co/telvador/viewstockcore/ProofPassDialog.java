package jp.co.telvador.viewstockcore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.telvador.viewstockcore.ui.LoginActivity;

/**
 * Asks for the proof password (the string resource proof_password). The right answer switches
 * proof mode on the way AboutDialogs switches it off: the stored login and password are cleared,
 * "isProof" is stored as "true", and the login screen opens. A wrong answer only shows a toast.
 */
public class ProofPassDialog extends AlertDialog {

	private final Context context;
	private final EditText passwordText;

	public ProofPassDialog(Context context) {
		super(context);
		this.context = context;

		passwordText = new EditText(context);
		passwordText.setSingleLine(true);
		passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		setTitle(context.getString(R.string.proof_title));
		setMessage(context.getString(R.string.proof_message));
		setView(passwordText);
		setButton(BUTTON_POSITIVE, context.getString(R.string.proof_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				checkPassword(passwordText.getText().toString());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.proof_cancel), (DialogInterface.OnClickListener) null);
	}

	private void checkPassword(String password) {
		if (!context.getString(R.string.proof_password).equals(password)) {
			Toast.makeText(context, R.string.proof_wrong_password, Toast.LENGTH_SHORT).show();
			return;
		}
		// The same keys AboutDialogs clears when it leaves proof mode; MainActivity reads
		// "isProof" at every start.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("kalibLogin", "");
		editor.putString("kalibPassword", "");
		editor.putString("isProof", "true");
		editor.commit();
		PackageResourceLocalizer.isProof = true;
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}
}
