/*
 * Stand-in for DragNDropAdapter of the DragNDropList library (com.terlici.dragndroplist), which no
 * Maven registry serves: the adapter a DragNDropListView shows. It names the id of the drag handle
 * view inside each row and hears where a dragged row started and was dropped.
 */
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {

    /** The id of the view inside each row that starts a drag when touched. */
    int getDragHandler();
}
