/*
 * An input connection that turns a request to delete one character before the cursor into a DEL
 * key press and release. Every other delete request goes to BaseInputConnection.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class MyCustomInputConnection extends BaseInputConnection {

    public MyCustomInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // deleteSurroundingText(1, 0) is handled as a backspace key press
    	Log.e("sd", "sadfsdajkfjasldfjasjf;sadklfjksadfjsa;dklf" + beforeLength + "sadfsadf" + afterLength);
        if (beforeLength == 1 && afterLength == 0) {
            // backspace
            boolean returnflag = false;
            // The && stops at the first false, so no release is sent if the press is not accepted;
            // the result is true only when both are accepted.
            if(super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
               super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))){
            	returnflag = true;
            }
            return returnflag;

        }

        // Any other lengths, including deletions after the cursor, use the default text deletion.
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

}
