/*
 * An array adapter that inflates the row layout given at construction and fills each row's title
 * text and cover image.
 */
package jp.co.telvador.viewstockcore.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.telvador.viewstockcore.R;

public class ContentsAdapter extends ArrayAdapter<ContentStruct> {


	/**
	 * The layout resource inflated for every row; the same id is also passed to ArrayAdapter.
	 */
	int resourceId;

	public ContentsAdapter(Context context, int resId) {
		super(context, resId);
		resourceId = resId;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		//特定の行のデータを取得
        if (convertView == null) {//1行分のviewがなければ新しく読み込む
            // A recycled row is reused as it is. A new row is inflated without a parent.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, null);
        }
        // Row content depends only on pos. Position 0 gets the first fixed title and the temp1
        // cover, and every later position gets the second title and temp2.
        ContentStruct item = getItem(pos);

        //該当行のテキストビューに項目名をセット
        if(pos==0){
	        ((TextView)convertView.findViewById(R.id.bookTitle)).setText("日本検査血液学会雑誌14巻1号");
	        ((ImageView)convertView.findViewById(R.id.bookCover)).setImageResource(R.drawable.temp1);
        } else {
	        ((TextView)convertView.findViewById(R.id.bookTitle)).setText("あんずジャーナル");
	        ((ImageView)convertView.findViewById(R.id.bookCover)).setImageResource(R.drawable.temp2);
        }
        return convertView;
	}


}
