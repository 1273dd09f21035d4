/*
 * Shows a list of fee schedule entries in a RecyclerView, optionally preceded by one paragraph
 * row, and opens the matching screen when a row is tapped. mData holds every entry, and
 * mDisplayedData holds the subset the current filter shows. add, remove and clear change both
 * lists so they stay in step, while applyFilter rebuilds only the shown list from mData. Adapter
 * positions are shown-list indexes shifted by paragraphRowCount, so each notify call and each bind
 * adds or subtracts that one row.
 */
package de.fensavia.daisyapp.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.activity.ListActivity;
import de.fensavia.daisyapp.ui.activity.ParagraphWebViewActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.SimpleViewHolder> {

    /**
     * View type returned for the paragraph row; all other rows use the default type from the base
     * class.
     */
    private static final int PARAGRAPH_TYPE = 1;
    private final Context mContext;
    /**
     * Holds the caller's list itself, not a copy, so add, remove and clear also change that list.
     */
    private final List<FeeScheduleEntry> mData;
    /**
     * Replaced by a new list on each filter change; its order always follows mData.
     */
    private List<FeeScheduleEntry> mDisplayedData;

    private Paragraph mParagraph; //shown as the first row when set
    /**
     * Read when a row is tapped, not when it is bound, so setOpenNote also takes effect for rows
     * already on screen.
     */
    private boolean openNote = false;

    public RecyclerViewAdapter(Context context, List<FeeScheduleEntry> data, Paragraph paragraph) {
        mContext = context;
        if (data != null) {
            mData = data;
            mDisplayedData = new ArrayList<>(mData);
            // The paragraph is kept only when data is non-null; with null data the list has no
            // paragraph row at all.
            mParagraph = paragraph;
        } else {
            mData = new ArrayList<FeeScheduleEntry>();
            mDisplayedData = new ArrayList<FeeScheduleEntry>();
        }
    }

    /**
     * add data in recyclervewadapter. The index counts the shown entries, -1 appends; in mData the
     * item goes before the shown entry it displaces, or at the end.
     */
    public void add(FeeScheduleEntry item, int index) {
        if (index == -1) {
            index = mDisplayedData.size();
        }
        // Example: with mData [A, B, C], shown [A, C] and index 1, C sits at 2 in mData, so X goes
        // there, giving mData [A, B, X, C] and shown [A, X, C]. indexOf finds the first equal
        // element.
        mData.add(index < mDisplayedData.size() ? mData.indexOf(mDisplayedData.get(index)) : mData.size(), item);
        mDisplayedData.add(index, item);
        // With a paragraph row, shown index 1 is adapter position 2.
        notifyItemInserted(index + paragraphRowCount());
    }

    public void addAll(List<FeeScheduleEntry> items) {
        // New items go to the end of both lists, whatever filter is active.
        mData.addAll(items);
        mDisplayedData.addAll(items);
        // The start is the old shown size plus the paragraph row; e.g. 3 shown, 2 added and a
        // paragraph row give a range of length 2 starting at position 4.
        notifyItemRangeInserted(mDisplayedData.size() - items.size() + paragraphRowCount(), items.size());
    }

    /**
     * delete data from recyclerview. The index counts the shown entries, as in add.
     */
    public void remove(int index) {
        // An index past the end is ignored; a negative index throws from List.remove.
        if (index < mDisplayedData.size()) {
            // The shown list returns the removed entry, and mData then drops its first element
            // equal to it.
            mData.remove(mDisplayedData.remove(index));
            notifyItemRemoved(index + paragraphRowCount());
        }
    }

    /**
     * The paragraph row stands before the entries' rows.
     */
    private int paragraphRowCount() {
        return mParagraph != null ? 1 : 0;
    }

    private void showAll() {
        mDisplayedData = new ArrayList<>(mData);
        notifyDataSetChanged();
    }

    private void showGKVOnly() {
        mDisplayedData = new ArrayList<>();
        for (FeeScheduleEntry feeScheduleEntry : mData) {
            // Matching is by the type of the entry's fee schedule; entries of any other type are
            // left out.
            if (feeScheduleEntry.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.GKV) {
                mDisplayedData.add(feeScheduleEntry);
            }
        }
        notifyDataSetChanged();
    }

    private void showPKVOnly() {
        mDisplayedData = new ArrayList<>();
        for (FeeScheduleEntry feeScheduleEntry : mData) {
            if (feeScheduleEntry.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.PKV) {
                mDisplayedData.add(feeScheduleEntry);
            }
        }
        notifyDataSetChanged();
    }

    public void applyFilter(FilterType filter) {
        // A filter value not handled here leaves the shown list unchanged.
        switch (filter) {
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
     * delete all items from recyclerview.
     */
    public void clear() {
        // The size is taken before clearing so the removed range covers every shown row; the
        // paragraph row stays at position 0.
        int size = mDisplayedData.size();
        mData.clear();
        mDisplayedData.clear();
        notifyItemRangeRemoved(paragraphRowCount(), size);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int viewId = R.layout.recycler_view_list_item;
        // The paragraph row gets its own layout; every other row shares the list item layout.
        if (viewType == PARAGRAPH_TYPE) {
            viewId = R.layout.paragraph_list_item_in_main_list;
        }
        final View view = LayoutInflater.from(mContext).inflate(viewId, parent, false);
        return new SimpleViewHolder(view);
    }

    public void setOpenNote(boolean openNote) {
        this.openNote = openNote;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && mParagraph != null) {
            return PARAGRAPH_TYPE;
        }

        // The base class returns 0 here, which differs from PARAGRAPH_TYPE.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {

        if (position == 0 && mParagraph != null) {
            holder.title.setText(mParagraph.getName());
            // A paragraph with child content opens a list of that content on a tap anywhere in the
            // row. One without content opens its text, and only a tap on the title reacts.
            if (mParagraph.getContent() != null && mParagraph.getContent().size() > 0) {
                holder.linearLayout.setOnClickListener(view -> {
                    Intent intent = new Intent(mContext, ListActivity.class);
                    intent.putExtra("paragraph", mParagraph);
                    mContext.startActivity(intent);
                });
            } else {
                holder.title.setOnClickListener(view -> {
                    Intent intent = new Intent(mContext, ParagraphWebViewActivity.class);
                    if (mParagraph == null) {
                        throw new RuntimeException("Paragraph shouldn't be null for title " + holder.title.getText());
                    }

                    intent.putExtra("paragraph", mParagraph);
                    mContext.startActivity(intent);
                });
            }
            return;
        }

        // Turns the adapter position back into a shown-list index.
        if (mParagraph != null) {
            position -= 1;
        }
        String title = mDisplayedData.get(position).getFeeSchedule().getName();
        holder.title.setText(mDisplayedData.get(position).getDisplayNumber() + " " + title);
        // The subtitle field is null when the inflated layout lacks that view, so it is only
        // filled when present.
        if (holder.subtitle != null) {
            String subtitle = mDisplayedData.get(position).getName();
            holder.subtitle.setText(subtitle);
        }
        // Taps go to the row container when the layout has one, else to the title.
        View target = holder.title;
        if (holder.linearLayout != null) {
            target = holder.linearLayout;
        }
        // The entry is taken at bind time, so a row that moves without a rebind still opens it.
        FeeScheduleEntry entry = mDisplayedData.get(position);
        target.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("feeScheduleEntry", entry);
            if (openNote) {
                intent.putExtra("shouldOpenNote", true);
            }
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        if (mParagraph == null) {
            return mDisplayedData.size();
        }
        // One extra row for the paragraph.
        return mDisplayedData.size() + 1;
    }

    /**
     * Looks up the row views once per holder; a field is null when the inflated layout lacks that
     * id.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subtitle;
        public final LinearLayout linearLayout;

        public SimpleViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.list_item_title);

            subtitle = view.findViewById(R.id.list_item_subtitle);
            linearLayout = view.findViewById(R.id.list_item_linear_layout);
        }
    }
}
