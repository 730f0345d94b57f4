/*
 * Renders each IryoJohoStruct as a row whose text is its title parsed as HTML, and acts as the
 * click listener for every row. getView tags both the text view and its enclosing layout with the
 * row's item. onClick reads the item back from that tag and opens AdActivity with the URL for
 * TYPE_URL items, or WICActivity for TYPE_WIC items, passing trackingName to both.
 */
package jp.co.telvador.viewstockcore.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.telvador.viewstockcore.R;

public class IryoJohoAdapter extends ArrayAdapter<IryoJohoStruct> implements OnClickListener {
	int resourceId;
	Context context;
	
	public IryoJohoAdapter(Context context, int textViewResourceId){
		super(context, textViewResourceId);
		this.resourceId = textViewResourceId;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		View view;
		// Recycled rows are reused as they are, and only new rows are inflated from the layout
		// given to the constructor.
		if( convertView != null ){
			view = convertView;
		} else {
			Context context;
			context = this.getContext();
			LayoutInflater inflator;
			inflator = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			view = inflator.inflate( resourceId, null );
		}
		
		IryoJohoStruct item = this.getItem( position );
		
		TextView textView;
		textView = ( TextView )view.findViewById( R.id.info_text);
		textView.setOnClickListener(this);
		// The tag is reset on every bind, so a recycled row always points at its current item.
		textView.setTag(item);

		LinearLayout layout;
		layout = ( LinearLayout )view.findViewById( R.id.info_LinerLayout);
		layout.setOnClickListener(this);
		layout.setTag(item);

		// LinkMovementMethod lets anchors inside the HTML title receive taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml( item.abst ) );
		
		return view;
	}

	@Override
	public void onClick(View v) {
		IryoJohoStruct iryoJohoStruct = (IryoJohoStruct)v.getTag();
		
		// Any other type value matches no case and the click does nothing.
		switch (iryoJohoStruct.type){
		case IryoJohoStruct.TYPE_URL:
			Intent browser = new Intent(v.getContext() , AdActivity.class);
			browser.putExtra("url", iryoJohoStruct.url);
			browser.putExtra("trackingName", iryoJohoStruct.trackingName);
			v.getContext().startActivity(browser);
			break;
		case IryoJohoStruct.TYPE_WIC:
			Intent wic_list = new Intent(v.getContext() , WICActivity.class);
			wic_list.putExtra("trackingName", iryoJohoStruct.trackingName);
			v.getContext().startActivity(wic_list);
			break;
		}
	}
}
