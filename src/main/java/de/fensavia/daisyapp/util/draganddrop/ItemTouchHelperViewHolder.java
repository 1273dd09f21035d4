package de.fensavia.daisyapp.util.draganddrop;

/**
 * A view holder that is told when its row is picked up and let go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
