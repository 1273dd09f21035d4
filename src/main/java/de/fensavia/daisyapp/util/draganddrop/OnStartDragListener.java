package de.fensavia.daisyapp.util.draganddrop;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag for a row, e.g. when its handle is touched.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
