/*
 * Shows bookmark records in a list, each row a label reading "page:title" beside an edit button.
 * getView inflates a row once, caches its two views in a ViewHolder kept as the row's tag, and
 * tags both views with the row position. The click listeners registered through
 * setOnItemClickListener and setEditOnItemClickListener use that tag to tell which bookmark was
 * hit. The last row bound is held in shared fields, which setTitle writes to.
 */
package jp.co.telvador.viewstockcore.core;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.db.PdfDatabaseHelper;

public class SBBBookmarkAdapter extends ArrayAdapter<PdfDatabaseHelper.BookmarkData> {

    static class ViewHolder {
        TextView text;
        Button btn;
    }

    private ArrayList<PdfDatabaseHelper.BookmarkData> mDatas;
    /**
     * Overwritten on every getView call, so it holds only the item of the row bound last.
     */
    private PdfDatabaseHelper.BookmarkData mData;
    /**
     * Points at the holder of the row bound last, so setTitle changes only that row.
     */
    private ViewHolder vh;

    public SBBBookmarkAdapter(Context context, int textViewResourceId, ArrayList<PdfDatabaseHelper.BookmarkData> objects) {
        super(context, textViewResourceId, objects);
        mDatas = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        mData = this.getItem(position);

        if (convertView == null) {
            // Requires the adapter's context to be an Activity, or the cast below fails.
            LayoutInflater layoutInflater =
                    ((Activity) getContext()).getLayoutInflater();
            convertView = layoutInflater.inflate(
                    R.layout.bookmark_list_item,
                    parent, false);

            // ViewHolder 生成
            vh = new ViewHolder();

            vh.text = (TextView) convertView.findViewById(R.id.bookmark_label);
            vh.btn = (Button) convertView.findViewById(R.id.editBtn);

            convertView.setTag(vh);
        }

        // ViewHolder 取得
        vh = (ViewHolder) convertView.getTag();
        // Positions are re-tagged on every bind because a recycled row may now show another item.
        vh.text.setTag(Integer.valueOf(position));
        vh.btn.setTag(Integer.valueOf(position));

        String text = "";
        String title = "";
        // A null or empty title falls back to the fixed label "しおり".
        if (mData.updateUdId != null && !mData.updateUdId.equals(""))
        {
            title = mData.updateUdId;
        } else {
            title = "しおり";
        }
        // The addition runs before the string join, so a numeric page index 0 shows as "1:しおり".
        text = mData.pageNumber+1 + ":" + title;
        vh.text.setText(text);

        // Both listeners are read only when a click happens, so they must be set before any row is
        // clicked.
        vh.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });

        vh.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_listener.onClick(v);
            }
        });


        return convertView;
    }

    private View.OnClickListener listener, edit_listener;

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setEditOnItemClickListener(View.OnClickListener listener) {
        this.edit_listener = listener;
    }

    public ArrayList<PdfDatabaseHelper.BookmarkData> getmDatas() {
        return mDatas;
    }

    public void setTitle(String title) {
        vh.text.setText(title);
    }
}
