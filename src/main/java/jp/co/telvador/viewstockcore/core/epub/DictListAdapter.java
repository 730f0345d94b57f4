/*
 * Adapts DictListData items to list rows, each row a TextView showing the item's fullentry as
 * HTML. The adapter is its own click listener. getView stores the item in the TextView's tag, and
 * onClick reads it back to start DictEntryActivity with the item's fields as extras.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.telvador.viewstockcore.R;

public class DictListAdapter extends ArrayAdapter<DictListData> implements OnClickListener
{
	/**
	 * This is the row layout inflated for each new row; it is also passed to ArrayAdapter as its
	 * resource.
	 */
	int resourceId;
	public DictListAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		resourceId = textViewResourceId;
	}
    
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are reused, and only a null convertView is inflated.
		if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, null);
        }

		final DictListData data = getItem(position);
		
		// タイトル部分のセット
        TextView textView = (TextView) convertView.findViewById(R.id.textView1);
        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        // LinkMovementMethod lets links inside the HTML text respond to taps.
        textView.setMovementMethod(movementMethod);
        textView.setText(Html.fromHtml(data.fullentry));
        // Rows are recycled, so the tag is reset on every getView; a click then opens the row's
        // current item, not one it showed earlier.
        textView.setTag(data);
        textView.setOnClickListener(this);

		return convertView;
	}

	@Override
	public void onClick(View view) 
	{
		final DictListData data = (DictListData)view.getTag();
		// Views without a tag are ignored.
		if(data == null) return;

		// The entry field is not passed on; only these five keys are read on the other side.
		Intent i = new Intent(view.getContext(), DictEntryActivity.class);
        i.putExtra("fullentry", data.fullentry);
        i.putExtra("yomi", data.yomi);
        i.putExtra("explanation", data.explanation);
        i.putExtra("jp_EUR", data.jp_EUR);
        i.putExtra("abbreviation", data.abbreviation);
        
        view.getContext().startActivity(i);
	}
}
