/*
 * Vertical panel, hidden at first, holding a "目次" title above a list of Index titles. init builds
 * both children and wires the list to IndexListAdapter. A tap looks up the tapped Index, stores it
 * as the row view's tag, and forwards the view to the listener set through
 * setOnIndexItemClickListener. show and hide switch visibility between VISIBLE and GONE.
 */
package jp.co.telvador.viewstockcore.ui.reading.index;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telvador.viewstockcore.R;

@SuppressLint("ResourceAsColor")
public class IndexListView extends LinearLayout {
    private Context mContext;
    private ArrayList<Index> mIndexList;
    private OnIndexItemClickListener mListener;

    public IndexListView(Context context, ArrayList<Index> indexList) {
        super(context);
        mContext = context;
        mIndexList = indexList;
        init();
    }

    private void init() {
        // 初期化は非表示で
        setVisibility(GONE);
        // Padding is given in raw pixels, not density-independent units.
        setPadding(32,32,32,32);
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
       
        // メニューのタイトル
        TextView title = new TextView(mContext);
        title.setText("目次");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setBackgroundResource(R.color.black);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(title);
        
        // メニューの一覧
        ListView listView = new ListView(mContext);
        listView.setBackgroundResource(R.color.black);

        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(new IndexListAdapter(mContext, mIndexList));
        // mOnItemClickListener is a field initializer, which runs before the constructor body
        // calls init, so it is already set here.
        listView.setOnItemClickListener(mOnItemClickListener);
        // Weight 1 lets the list take the height left under the title, while the title keeps its
        // wrap-content height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        listView.setLayoutParams(lp);
        addView(listView);
    }

    public void setOnIndexItemClickListener(OnIndexItemClickListener listener) {
        mListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isShow() {
        return false;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			 ListView listView = ( ListView ) parent;
			 Index index = (Index)listView.getItemAtPosition(position);
			 // The listener is passed only the view, so receivers read the chosen Index from the
			 // view's tag.
			 view.setTag(index);
			 mListener.onItemClick(view);
		}
    	
    	
    };
}
