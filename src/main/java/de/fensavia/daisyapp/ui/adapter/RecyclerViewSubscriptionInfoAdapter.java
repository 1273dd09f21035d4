/*
 * Shows a fixed list of five subscription links: terms and privacy pages whose URLs come from
 * DataManager, two Google Play help rows on ending a trial or a subscription, and the Play Store
 * account page. The constructor asks DataManager to load its data before any row can be tapped.
 * Each position gets its own title and a click listener that starts an ACTION_VIEW intent for its
 * address.
 */
package de.fensavia.daisyapp.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.DataManager;

public class RecyclerViewSubscriptionInfoAdapter extends RecyclerView.Adapter<RecyclerViewSubscriptionInfoAdapter.SimpleViewHolder> {

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final LinearLayout linearLayout;
        public final TextView appVersionTextView;
        public final TextView daisyVersionTextView;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_item_title);
            linearLayout = itemView.findViewById(R.id.list_item_linear_layout);
            appVersionTextView = itemView.findViewById(R.id.app_version);
            daisyVersionTextView = itemView.findViewById(R.id.daisy_version);
        }
    }

    private final Context mContext;

    /**
     * The only type getItemViewType returns, so every row uses the same layout.
     */
    final private int TYPE_LIST_ITEM = 1;

    public RecyclerViewSubscriptionInfoAdapter(Context context) {
        mContext = context;
        // Rows 0 and 1 read DataManager's web URLs when tapped, so its data is loaded here first.
        DataManager.loadDataIfNeeded(context);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.subscription_info_list_item, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        // The row container takes clicks when the layout has one, otherwise only the title.
        View touchView = holder.title;
        if (holder.linearLayout != null) {
            touchView = holder.linearLayout;
        }

        // The position picks both title and target; positions 0 to 4 match the fixed count of
        // five.
        if (position == 0) {
            holder.title.setText(mContext.getString(R.string.subscription_info_agb));

            touchView.setOnClickListener(v -> {
                // The URL is read from DataManager at tap time, not when the row is bound.
                Intent intent = new Intent(Intent.ACTION_VIEW, DataManager.getDaisyWebURLs().terms);
                mContext.startActivity(intent);
            });
        } else if (position == 1) {
            holder.title.setText(mContext.getString(R.string.subscription_info_privacy));

            touchView.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, DataManager.getDaisyWebURLs().privacy);
                mContext.startActivity(intent);
            });
        } else if (position == 2) {
            // Positions 2 and 3 open the same help page and differ only in their title.
            holder.title.setText(mContext.getString(R.string.subscription_info_end_test_phase));

            touchView.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481"));
                mContext.startActivity(intent);
            });
        } else if (position == 3) {
            holder.title.setText(mContext.getString(R.string.subscription_info_end_subscription));

            touchView.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481"));
                mContext.startActivity(intent);
            });
        } else if (position == 4) {
            holder.title.setText(mContext.getString(R.string.subscription_info_manage_subscription));

            touchView.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account"));
                mContext.startActivity(intent);
            });
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at five to match the branches in onBindViewHolder; a row outside them would keep
        // whatever title and listener its recycled holder had.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {

        return TYPE_LIST_ITEM;

    }
}
