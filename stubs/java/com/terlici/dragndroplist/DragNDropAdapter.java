/*
 * Stand-in for DragNDropAdapter of the DragNDropList library (com.terlici.dragndroplist), which no
 * Maven registry serves: the adapter a DragNDropListView shows. It names the id of the drag handle
 * view inside each row and hears where a dragged row started and was dropped.
 */
package com.terlici.dragndroplist;

import android.view.View;
import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter {

    /** The id of the view inside each row that starts a drag when touched. */
    int getDragHandler();

    void onItemDrag(DragNDropListView parent, View view, int position, long id);

    void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
}
