/*
 * Backs a reorderable, filterable RecyclerView list of fee schedule entries and paragraphs. mData
 * keeps every item in user order, while mDisplayedData is the filtered view that adapter
 * positions, binding and getItemCount refer to. add and remove translate shown positions back into
 * mData, and applyFilter rebuilds the shown list from mData. Drag handles appear only under the
 * ALL filter, and moves and dismissals apply only while both lists have the same size. Tapping a
 * row opens a web view activity for its item, optionally asking it to open the note.
 */
package de.fensavia.daisyapp.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.model.UserSettableItem;
import de.fensavia.daisyapp.ui.activity.ParagraphWebViewActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;
import de.fensavia.daisyapp.util.draganddrop.ItemTouchHelperAdapter;
import de.fensavia.daisyapp.util.draganddrop.ItemTouchHelperViewHolder;
import de.fensavia.daisyapp.util.draganddrop.OnStartDragListener;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewSortedItemsAdapter extends RecyclerView.Adapter<RecyclerViewSortedItemsAdapter.SimpleViewHolder> implements ItemTouchHelperAdapter {

    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final TextView title;
        public final TextView subtitle;
        public final LinearLayout linearLayout;
        public final ImageView handleView;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_item_title);
            subtitle = itemView.findViewById(R.id.list_item_subtitle);
            linearLayout = itemView.findViewById(R.id.list_item_linear_layout);
            handleView = itemView.findViewById(R.id.list_item_handle);
        }

        /**
         * Grey marks the row while it is selected; onItemClear restores a transparent background.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * mDisplayedData holds the same item objects as this list, so a shown item can be found or
     * removed in mData by object.
     */
    private final List<UserSettableItem> mData;
    private List<UserSettableItem> mDisplayedData;

    private final OnStartDragListener mDragStartListener;
    private final Context mContext;
    private boolean openNote = false;
    /**
     * Starts at ALL, matching the constructor's copy of every item into mDisplayedData.
     */
    private FilterType mFilterType = FilterType.ALL;

    /**
     * Both lists are new copies, so later changes to the caller's list don't reach the adapter;
     * null gives two empty lists.
     */
    public RecyclerViewSortedItemsAdapter(OnStartDragListener dragListener, Context context, List<? extends UserSettableItem> data) {
        mContext = context;
        mDragStartListener = dragListener;
        if (data != null) {
            mData = new ArrayList<>(data);
            mDisplayedData = new ArrayList<>(mData);
        } else {
            mData = new ArrayList<>();
            mDisplayedData = new ArrayList<>();
        }
    }

    /**
     * The index counts the shown items, -1 appends; in mData the item goes before the shown item it
     * displaces, or at the end.
     */
    public void add(UserSettableItem object, int index) {
        if (index == -1) {
            index = getItemCount();
        }
        // Example: with data [A, B, C] and shown items [A, C], index 1 finds C at position 2 in
        // mData and inserts X there, giving [A, B, X, C]; index 2 equals the shown count, so X
        // goes to the end of mData.
        mData.add(index < getItemCount() ? mData.indexOf(mDisplayedData.get(index)) : mData.size(), object);
        // Added even when a filter would hide it, until the next applyFilter.
        mDisplayedData.add(index, object);
        notifyItemInserted(index);
    }

    /**
     * Appends to both lists whatever the filter, and the range is computed after adding: with 3
     * shown and 2 added, positions 3 and 4 are reported.
     */
    public void addAll(List<? extends UserSettableItem> objects) {
        mData.addAll(objects);
        mDisplayedData.addAll(objects);
        notifyItemRangeInserted(getItemCount() - objects.size(), objects.size());
    }

    /**
     * The index counts the shown items.
     */
    public void remove(int index) {
        if (index < getItemCount()) {
            // The shown item is removed from mData by equals, so among equal duplicates the first
            // one in mData goes.
            mData.remove(mDisplayedData.remove(index));
            notifyItemRemoved(index);
        }
    }

    /**
     * All items in user order, whatever the filter shows.
     */
    public List<UserSettableItem> getData() {
        return mData;
    }

    private void showAll() {
        mDisplayedData = new ArrayList<>(mData);
        notifyDataSetChanged();
    }

    /**
     * Keeps mData order; items whose schedule type is anything other than GKV are left out.
     */
    private void showGKVOnly() {
        mDisplayedData = new ArrayList<>();
        for (UserSettableItem item : mData) {
            if (item.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.GKV) {
                mDisplayedData.add(item);
            }
        }
        notifyDataSetChanged();
    }

    private void showPKVOnly() {
        mDisplayedData = new ArrayList<>();
        for (UserSettableItem item : mData) {
            if (item.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.PKV) {
                mDisplayedData.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * mFilterType is kept for onBindViewHolder, which shows drag handles only under ALL; any other
     * value changes only mFilterType and leaves the shown list as it is.
     */
    public void applyFilter(FilterType filterType) {
        mFilterType = filterType;
        switch (filterType) {
            case ALL:
                showAll();
                break;
            case GKV:
                showGKVOnly();
                break;
            case PKV:
                showPKVOnly();
                break;
        }
    }

    /**
     * No change is reported to the RecyclerView here.
     */
    public void clear() {
        mData.clear();
        mDisplayedData.clear();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Equal sizes mean no filter has removed anything, so positions match in both lists.
        // Otherwise the move is dropped, since a filtered position would move the wrong items in
        // mData.
        if (mData.size() == mDisplayedData.size()) {
            // A move, as notifyItemMoved tells it, also where the rows are not neighbours.
            mData.add(toPosition, mData.remove(fromPosition));
            mDisplayedData.add(toPosition, mDisplayedData.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Same guard as onItemMove: while a filter hides items, the swiped position may not match
        // mData, so nothing is removed.
        if (mData.size() == mDisplayedData.size()) {
            mData.remove(position);
            mDisplayedData.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_view_sortable_list_item, parent, false);
        return new SimpleViewHolder(view);
    }

    /**
     * Read when a row is tapped, so a change also applies to rows already bound.
     */
    public void setOpenNote(boolean openNote) {
        this.openNote = openNote;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        final UserSettableItem item = mDisplayedData.get(position);

        // Entries show their display number and schedule name; any other item is cast to Paragraph
        // and shows its name.
        if (item instanceof FeeScheduleEntry) {
            String feeScheduleName = mDisplayedData.get(position).getFeeSchedule().getName();
            holder.title.setText(((FeeScheduleEntry) item).getDisplayNumber() + " " + feeScheduleName);
        } else {
            holder.title.setText(((Paragraph) item).getName());
        }

        // The subtitle view may be absent from the layout, so it is set only when found.
        if (holder.subtitle != null) {
            holder.subtitle.setText(item.getFeeSchedule().getName());
        }

        // The row container takes clicks when the layout has one, otherwise only the title.
        View touchView = holder.title;
        if (holder.linearLayout != null) {
            touchView = holder.linearLayout;
        }
        // Each bind sets a new listener capturing this item, replacing the one from the holder's
        // previous item.
        touchView.setOnClickListener(v -> {
            Intent intent = null;
            if (item instanceof FeeScheduleEntry) {
                intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("feeScheduleEntry", item);
            } else if (item instanceof Paragraph) {
                intent = new Intent(mContext, ParagraphWebViewActivity.class);
                intent.putExtra("paragraph", item);
            }
            if (openNote) {
                intent.putExtra("shouldOpenNote", true);
            }
            mContext.startActivity(intent);
        });

        // Touching down on the handle starts a drag at once; returning false lets the touch go on
        // to other handlers.
        if (mFilterType == FilterType.ALL) {
            holder.handleView.setVisibility(View.VISIBLE);
            holder.handleView.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            });
        } else {
            // GONE also removes the handle's space from the row while filtered.
            holder.handleView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts shown items, so every adapter position is a position in mDisplayedData.
        return mDisplayedData.size();
    }
}
