package de.fensavia.daisyapp.util.draganddrop;

/**
 * An adapter whose rows can be moved by dragging and dismissed by swiping.
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
