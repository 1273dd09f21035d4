/*
 * Lists paragraphs by name and opens ParagraphWebViewActivity when one is tapped. The adapter
 * keeps the caller's list itself, so add and remove change that list, and adapter positions equal
 * list indexes.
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
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.activity.ParagraphWebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewParagraphsAdapter extends RecyclerView.Adapter<RecyclerViewParagraphsAdapter.SimpleViewHolder> {


    private final Context mContext;
    private final List<Paragraph> mParagraphData;

    public void add(Paragraph item, int index) {
        if (index == -1) {
            // -1 appends at the end.
            index = getItemCount();
        }
        mParagraphData.add(index, item);
        notifyItemInserted(index);
    }

    public void remove(int index) {
        // Past-the-end indexes are ignored; a negative index throws from List.remove.
        if (index < getItemCount()) {
            mParagraphData.remove(index);
            notifyItemRemoved(index);
        }
    }

    public RecyclerViewParagraphsAdapter(Context context, List<Paragraph> paragraphData) {
        mContext = context;
        if (paragraphData != null) {
            // No copy is made.
            mParagraphData = paragraphData;
        } else {
            mParagraphData = new ArrayList<Paragraph>();
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.paragraph_list_item, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        // The title is the paragraph's name only, with no subtitle.
        String title = mParagraphData.get(position).getName();
        holder.title.setText(title);
        // Taken at bind time, so a row that shifts without a rebind still opens its own paragraph.
        Paragraph paragraph = mParagraphData.get(position);
        holder.linearLayout.setOnClickListener(view -> {

            // Both branches use the same extra key but different values. A paragraph with content
            // passes its URL, while one without content passes the paragraph object itself.
            if (paragraph.getContent() != null && paragraph.getContent().size() > 0) {
                Intent intent = new Intent(mContext, ParagraphWebViewActivity.class);
                intent.putExtra("paragraph", paragraph.getURL());
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, ParagraphWebViewActivity.class);
                intent.putExtra("paragraph", paragraph);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mParagraphData.size();
    }

    /**
     * Fields are null if the layout lacks the ids; the bind uses both without checks, so the
     * paragraph_list_item layout must contain them.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final LinearLayout linearLayout;

        public SimpleViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.list_item_title);
            linearLayout = view.findViewById(R.id.list_item_linear_layout);
        }
    }
}
