/*
 * Builds a fixed eight-row info screen: a header with app and data versions, six tappable rows,
 * and a final row with its own layout. onBindViewHolder chooses row content and click actions
 * purely by position, and getItemViewType maps the same positions to the three layouts. Adding or
 * moving a row therefore means changing getItemCount, getItemViewType and onBindViewHolder
 * together. Some rows open activities of the app, others open web URLs read from DataManager.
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

import de.fensavia.daisyapp.BuildConfig;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.ui.activity.ImprintActivity;
import de.fensavia.daisyapp.ui.activity.InfoWebViewActivity;
import de.fensavia.daisyapp.ui.activity.SubscriptionInfoActivity;
import de.fensavia.daisyapp.ui.activity.TextSizeSettingActivity;

public class RecyclerViewInfoAdapter extends RecyclerView.Adapter<RecyclerViewInfoAdapter.SimpleViewHolder> {

    /**
     * TYPE_HEADER also equals the base class default, which is returned for positions past 7.
     */
    private final int TYPE_HEADER = 0;
    private final int TYPE_LIST_ITEM = 1;
    private final int TYPE_FACEBOOK = 2;
    private final Context mContext;

    public RecyclerViewInfoAdapter(Context context) {
        mContext = context;
        // Loads DataManager's data up front, since binding reads its version and URLs.
        DataManager.loadDataIfNeeded(mContext);
    }


    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int viewId;
        // Any type other than list item and the final row falls back to the header layout.
        if (viewType == TYPE_LIST_ITEM) {
            viewId = R.layout.info_list_item;
        } else if (viewType == TYPE_FACEBOOK) {
            viewId = R.layout.info_facebook_item;
        } else {
            viewId = R.layout.info_header_view;
        }

        final View view = LayoutInflater.from(mContext).inflate(viewId, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header, 1 to 6 are list items, and 7 is the last row.
        if (position == 0) {
            return TYPE_HEADER;
        } else if (position < 7) {
            return TYPE_LIST_ITEM;
        } else if (position == 7) {
            return TYPE_FACEBOOK;
        }

        // Not reached while getItemCount stays at 8.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        // Taps go to the row container when the layout has one, else to the title.
        View target = holder.title;
        if (holder.linearLayout != null) {
            target = holder.linearLayout;
        }
        if (position == 0) {
            // Shows the version name followed by the version code in parentheses.
            holder.appVersionTextView.setText("Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
            // Shows the long version of the data loaded in the constructor.
            holder.daisyVersionTextView.setText("Stand " + DataManager.getDaisyVersion().longVersion);
        } else if (position == 1) {
            holder.title.setText(mContext.getString(R.string.info_imprint));
            target.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, ImprintActivity.class);
                mContext.startActivity(intent);
            });
        } else if (position == 2) {
            holder.title.setText(mContext.getString(R.string.info_why_daisy));
            target.setOnClickListener(view -> {

                Intent intent = new Intent(mContext, InfoWebViewActivity.class);
                intent.putExtra("title", mContext.getString(R.string.info_why_daisy));
                // Names the HTML page InfoWebViewActivity loads and shows under the given title.
                intent.putExtra("path", "data/app/info/warum.html");
                mContext.startActivity(intent);
            });
        } else if (position == 3) {
            holder.title.setText(mContext.getString(R.string.info_how_it_works));
            target.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, InfoWebViewActivity.class);
                intent.putExtra("title", mContext.getString(R.string.info_how_it_works));
                intent.putExtra("path", "data/app/info/wiefunktioniert.html");
                mContext.startActivity(intent);
            });
        } else if (position == 4) {
            holder.title.setText(mContext.getString(R.string.info_text_size));
            target.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, TextSizeSettingActivity.class);
                mContext.startActivity(intent);
            });
        } else if (position == 5) {
            holder.title.setText(mContext.getString(R.string.subscription_info_agb));
            target.setOnClickListener(view -> {
                // ACTION_VIEW with the URL hands the link to whatever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, DataManager.getDaisyWebURLs().terms);
                mContext.startActivity(intent);
            });
        } else if (position == 6) {
            holder.title.setText(mContext.getString(R.string.subscription_info_privacy));
            target.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, DataManager.getDaisyWebURLs().privacy);
                mContext.startActivity(intent);
            });
        } else if (position == 7) {
            // This row sets no text; what it shows comes from its layout.
            target.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, DataManager.getDaisyWebURLs().facebook);
                mContext.startActivity(intent);
            });
        }
    }

    /**
     * Starts SubscriptionInfoActivity; the View parameter gives it the shape of a click listener.
     */
    private void openSubscriptionInfo(View view) {
        Intent intent = new Intent(mContext, SubscriptionInfoActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Fixed count matching the eight positions handled above.
        return 8;
    }

    /**
     * A field is null when the inflated layout lacks its id. The bind uses the version views only
     * in the header and the title only in the list rows.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final LinearLayout linearLayout;
        public final TextView appVersionTextView;
        public final TextView daisyVersionTextView;

        public SimpleViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.list_item_title);
            linearLayout = view.findViewById(R.id.list_item_linear_layout);

            appVersionTextView = view.findViewById(R.id.app_version);
            daisyVersionTextView = view.findViewById(R.id.daisy_version);
        }

    }
}
