/*
 * Adapter that shows each Index of a list as one row whose text is the item's title in white.
 * getView inflates index_list_item only when no recycled view is offered, and caches the row's
 * title TextView in a ViewHolder stored as the view's tag. Recycled views reuse that holder
 * instead of looking the TextView up again.
 */
package jp.co.telvador.viewstockcore.ui.reading.index;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telvador.viewstockcore.R;

/**
 * Listviewに表示するデータのList
 */
public class IndexListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Index> mIndexList;
    private LayoutInflater mLayoutInflater;


    public IndexListAdapter(Context context, ArrayList<Index> indexList) {
        mContext = context;
        mIndexList = indexList;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Count and getItem read the list directly, so valid positions run from zero to size minus
        // one.
        return mIndexList.size();
    }

    @Override
    public Index getItem(int position) {
        return mIndexList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so ids follow list order rather than the Index
        // itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        // convertViewは使いまわされている可能性があるのでnullの時だけ新しく作る
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.index_list_item, parent, false);
            // ViewHolderを生成
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.title);
            // convertViewにHolderをタグ付けする
            convertView.setTag(holder);
        } else {
            // convertViewは使いまわしされているので
            // すでにタグ付けされたviewHolderを取得する
            holder = (ViewHolder) convertView.getTag();
        }
        
        // 特定の行(position)のデータを得る
        Index item = getItem( position );

        // テキストをlistitemにセットしてあげる
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(Color.WHITE);
        
        return convertView;
    }

    // ViewHolder
    // 表示データを保持するだけのクラス staticなインナークラスで良い
    private static class ViewHolder {
        /**
         * Set once when the row is inflated and reused for every later bind of the same row view.
         */
        TextView title;
    }
}
