/*
 * Callback that receives a tapped index row whose tag holds its Index.
 */
package jp.co.telvador.viewstockcore.ui.reading.index;

import android.view.View;

public interface OnIndexItemClickListener {
    public void onItemClick(View view);
}
