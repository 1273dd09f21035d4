/*
 * Lists history items in a RecyclerView and opens the matching screen when a row is tapped. Each
 * item wraps a browsing item that points at a fee schedule entry, a paragraph or a plain page. The
 * adapter copies the given list into mData and keeps a filtered list in mDisplayedData. add,
 * remove and clear change both lists, while applyFilter rebuilds only the shown one. Adapter
 * positions equal shown-list indexes, since there is no extra row.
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
import de.fensavia.daisyapp.model.HistoryItem;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.activity.ParagraphWebViewActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewHistoryAdapter extends RecyclerView.Adapter<RecyclerViewHistoryAdapter.SimpleViewHolder> {

    private final Context mContext;
    private final List<HistoryItem> mData;
    private List<HistoryItem> mDisplayedData;
    private boolean openNote = false;

    public RecyclerViewHistoryAdapter(Context context, List<HistoryItem> data) {
        mContext = context;
        if (data != null) {
            // Copied, so add, remove and clear never change the caller's list.
            mData = new ArrayList<>(data);
            mDisplayedData = new ArrayList<>(mData);
        } else {
            mData = new ArrayList<>();
            mDisplayedData = new ArrayList<>();
        }
    }

    /**
     * add data in recyclervewadapter. The index counts the shown items, -1 appends; in mData the
     * item goes before the shown item it displaces, or at the end.
     */
    public void add(HistoryItem item, int index) {
        if (index == -1) {
            // getItemCount is the shown size, so -1 appends to the shown list.
            index = getItemCount();
        }
        // Example: with mData [A, B, C], shown [A, C] and index 1, X goes before C, giving mData
        // [A, B, X, C] and shown [A, X, C].
        mData.add(index < getItemCount() ? mData.indexOf(mDisplayedData.get(index)) : mData.size(), item);
        mDisplayedData.add(index, item);
        notifyItemInserted(index);
    }

    public void addAll(List<HistoryItem> items) {
        // Appended to both lists regardless of the active filter.
        mData.addAll(items);
        mDisplayedData.addAll(items);
        notifyItemRangeInserted(getItemCount() - items.size(), items.size());
    }

    /**
     * delete data from recyclerview. The index counts the shown items.
     */
    public void remove(int index) {
        // Past-the-end indexes are ignored; mData then drops its first element equal to the
        // removed item.
        if (index < getItemCount()) {
            mData.remove(mDisplayedData.remove(index));
            notifyItemRemoved(index);
        }
    }

    private void showAll() {
        mDisplayedData = new ArrayList<>(mData);
        notifyDataSetChanged();
    }

    private void showGKVOnly() {
        mDisplayedData = new ArrayList<>();
        for (HistoryItem item : mData) {
            FeeScheduleEntry feeScheduleEntry = item.getBrowsingItem().getEntry();
            Paragraph paragraph = item.getBrowsingItem().getParagraph();
            // An item counts if its entry or its paragraph belongs to a fee schedule of this type.
            // An item with neither, such as a plain page, appears only under the ALL filter.
            if ((feeScheduleEntry != null && feeScheduleEntry.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.GKV)
                    || (paragraph != null && paragraph.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.GKV)) {
                mDisplayedData.add(item);
            }
        }
        notifyDataSetChanged();
    }

    private void showPKVOnly() {
        mDisplayedData = new ArrayList<>();
        for (HistoryItem item : mData) {
            FeeScheduleEntry feeScheduleEntry = item.getBrowsingItem().getEntry();
            Paragraph paragraph = item.getBrowsingItem().getParagraph();
            if ((feeScheduleEntry != null && feeScheduleEntry.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.PKV)
                    || (paragraph != null && paragraph.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.PKV)) {
                mDisplayedData.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void applyFilter(FilterType filter) {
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
     * Returns the live shown list, so changes made to it bypass mData and the notify calls.
     */
    public List<HistoryItem> getDisplayedData() {
        return mDisplayedData;
    }

    /**
     * delete all items from recyclerview.
     */
    public void clear() {
        // Taken before clearing so the removed range covers every row.
        int size = mDisplayedData.size();
        mData.clear();
        mDisplayedData.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int viewId = R.layout.recycler_view_list_item;
        final View view = LayoutInflater.from(mContext).inflate(viewId, parent, false);
        return new SimpleViewHolder(view);
    }

    public void setOpenNote(boolean openNote) {
        this.openNote = openNote;
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        FeeScheduleEntry feeScheduleEntry = mDisplayedData.get(position).getBrowsingItem().getEntry();
        Paragraph paragraph = mDisplayedData.get(position).getBrowsingItem().getParagraph();
        String title;
        String subtitle;
        // Picks the row text. An entry shows its number and schedule name over the entry name, and
        // a paragraph shows its name over its parent's name, or over the schedule name when it has
        // no parent. Anything else shows the page title string over the browsing item's path.
        if (feeScheduleEntry != null) {
            String feeScheduleName = feeScheduleEntry.getFeeSchedule().getName();
            title = feeScheduleEntry.getDisplayNumber() + " " + feeScheduleName;
            subtitle = feeScheduleEntry.getName();
        } else if (paragraph != null) {
            title = paragraph.getName();
            subtitle = paragraph.getParent() != null ? paragraph.getParent().getName() : paragraph.getFeeSchedule().getName();
        } else {
            title = mContext.getString(R.string.title_text_page);
            subtitle = mDisplayedData.get(position).getBrowsingItem().getPath();
        }
        // Taken at bind time, so a row that moves without a rebind still opens its own item.
        HistoryItem item = mDisplayedData.get(position);

        holder.title.setText(title);
        // The subtitle field is null when the layout lacks that view, and taps fall back to the
        // title when there is no row container.
        if (holder.subtitle != null) {
            holder.subtitle.setText(subtitle);
        }
        View target = holder.title;
        if (holder.linearLayout != null) {
            target = holder.linearLayout;
        }

        // The entry and paragraph were read at bind time, so the chosen activity matches what the
        // row shows.
        target.setOnClickListener(view -> {
            Intent intent;
            // Entries and plain pages open WebViewActivity, and paragraphs open
            // ParagraphWebViewActivity; each receives the whole browsing item.
            if (feeScheduleEntry != null) {
                intent = new Intent(mContext, WebViewActivity.class);
            } else if (paragraph != null) {
                intent = new Intent(mContext, ParagraphWebViewActivity.class);
            } else {
                intent = new Intent(mContext, WebViewActivity.class);
            }
            intent.putExtra("browsingItem", item.getBrowsingItem());
            // openNote is read on the tap, so setOpenNote also affects rows already bound.
            if (openNote) {
                intent.putExtra("shouldOpenNote", true);
            }
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mDisplayedData.size();
    }

    /**
     * A field is null when the inflated layout lacks its id; the bind checks subtitle and the row
     * container for that.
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
