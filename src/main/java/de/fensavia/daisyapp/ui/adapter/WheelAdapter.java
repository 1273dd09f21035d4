package de.fensavia.daisyapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a short list as an endless wheel: many virtual positions map onto the real items by
 * modulo.
 */
public class WheelAdapter<T> extends RecyclerView.Adapter<WheelAdapter.SimpleViewHolder> {

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final LinearLayout linearLayout;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_item_title);
            linearLayout = itemView.findViewById(R.id.list_item_linear_layout);
        }
    }

    /**
     * Holds the caller's own list, not a copy, so changes made outside show up here without a
     * notify call.
     */
    private final List<T> mData;

    private final Context mContext;

    public void add(T object, int index) {
        // Index -1 means the end of the real list, not of the virtual count.
        if (index == -1) {
            index = getActualItemCount();
        }
        mData.add(index, object);
        notifyItemInserted(index);
    }

    public void addAll(List<T> objects) {
        mData.addAll(objects);
        notifyItemRangeInserted(0, mData.size());
    }

    public void remove(int index) {
        if (index < getActualItemCount()) {
            mData.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Adapter has size 10'000 to allow continuous scrolling when calculating new item positions
     * so we take the position modulo the size of the actual data
     *
     */
    public T getItemAtPosition(int position) {
        // With 3 items, position 7 gives 7 % 3 = 1, the second item. An empty list throws
        // ArithmeticException on the modulo by zero.
        return mData.get(position % mData.size());
    }

    public int getActualItemCount() {
        return mData.size();
    }

    public WheelAdapter(Context context, List<T> data) {
        mContext = context;
        if (data != null) {
            mData = data;
        } else {
            mData = new ArrayList<>();
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.wheel_item_layout, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        // Same modulo as getItemAtPosition; an empty list throws here as well.
        holder.title.setText(mData.get(position % mData.size()).toString());

        // The empty listener still makes the row clickable.
        holder.linearLayout.setOnClickListener(v -> {
            // do nothing on click
        });
    }

    @Override
    public int getItemCount() {
        // make item count big so the user can have continuous scrolling
        return 10000;
    }
}
