package com.solrafen.snappii.ui.view.draganddrop;

import android.view.View;
import android.widget.ListView;

/**
 * Told when a list item is lifted, on each move while it is dragged, and when it is dropped.
 */
public interface DragListener {

    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
