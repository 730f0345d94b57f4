/*
 * Shows an untitled about dialog with the app name and version, a tappable homepage link, a button
 * that opens a licence alert, and an icon that switches proof mode after repeated taps. The tap
 * count lives in the clicked field for the life of the dialog. On the sixth tap the count resets.
 * If proof mode is on, that tap clears the stored credentials and opens LoginActivity; otherwise
 * it shows ProofPassDialog.
 */
package jp.co.telvador.viewstockcore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.telvador.viewstockcore.ui.LoginActivity;

public class AboutDialogs extends Dialog {

	TextView text;
	TextView versionText;
	Button openSourceButton;
	ImageButton kalibButton;
	int clicked = 0;
	Context context;
	
	
	public AboutDialogs(Context context) {
		super(context);
		this.context = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, because Android rejects
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dialog_about);
	    
	    versionText = (TextView)findViewById(R.id.VersionText);
	    String versionName = "";
	    try {
			// If the package cannot be found, versionName stays empty and the text shows the app
			// name followed by a trailing space.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	    versionText.setText(context.getString(R.string.app_name) + " " + versionName);
	    
	    text = (TextView)findViewById(R.id.textView);
	    // Builds an HTML anchor whose visible text is the homepage URL with "/" appended, rendered
	    // through Html.fromHtml below.
	    String link = "学術専門の電子書籍サービス "+PackageResourceLocalizer.getAppNameString(getContext())+"<br/><a href='"+PackageResourceLocalizer.getHomepageUrl(getContext())+
	    		"'>"+PackageResourceLocalizer.getHomepageUrl(getContext())+"/</a>";
	    
	    // Without LinkMovementMethod the anchor would render but would not respond to taps.
	    MovementMethod movementMethod = LinkMovementMethod.getInstance();
	    text.setMovementMethod(movementMethod);
	    
	    Spanned spannedText = Html.fromHtml(link);
		text.setText(spannedText);
	    
		
		openSourceButton = (Button)findViewById(R.id.button1);
		openSourceButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
				dlgBuilder.setTitle("Licence");
				String sampleTxt = "This program is free software: you can redistribute it and/or modify"+
						"it under the terms of the GNU General Public License as published by"+
						"the Free Software Foundation, either version 3 of the License, or"+
						"(at your option) any later version."+
						"This program is distributed in the hope that it will be useful,"+
						"but WITHOUT ANY WARRANTY; without even the implied warranty of"+
						"MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the"+
						"GNU General Public License for more details."+
						"You should have received a copy of the GNU General Public License"+
						"along with this program.  If not, see <http://www.gnu.org/licenses/>."+
						"\n------\n"+
						"This software includes the work that is distributed in the Apache License 2.0."+
						"";
				dlgBuilder.setMessage(sampleTxt);  
				dlgBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {  
                    
					public void onClick(DialogInterface dialog, int whichButton) {
                        // This calls the enclosing AboutDialogs' dismiss, so pressing OK also
                        // closes the about dialog.
                        dismiss();
                      }  
                    }); 
				
				dlgBuilder.create().show();
			}
		});
		
		kalibButton = (ImageButton)findViewById(R.id.KaLibButton);
		kalibButton.setImageResource(R.drawable.ic_launcher);
		kalibButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// clicked starts at 0, and taps one to five raise it to 5. The sixth tap finds
				// clicked > 4, resets it to 0 and acts.
				if(clicked>4)
				{
					clicked = 0;
					if(PackageResourceLocalizer.isProof)
					{
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						// The login, password and proof flag are cleared together and committed,
						// then the in-memory isProof is reset so both stores agree before login
						// opens.
						editor.putString("kalibLogin", ""); 
					    editor.putString("kalibPassword", "");
					    editor.putString("isProof", "false");
						editor.commit();
						PackageResourceLocalizer.isProof = false;
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}
					else
					{
						// Entering proof mode is left to ProofPassDialog; this dialog only opens
						// it.
						new ProofPassDialog(context).show();
					}
					
				}
				else
				{
					clicked++;
				}
				
			}
			
		});
		
	}
}
