/*
 * Callback through which a list item hands over its view holder to start a drag.
 */
package com.jalvitix.app.ui;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
