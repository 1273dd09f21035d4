/*
 * Shows either a fee schedule's entries or a paragraph's content, chosen by the parcelable
 * arguments, inside a sectioned list. With a fee schedule, one header is placed over the entries.
 * With a paragraph, nested sub-paragraphs are flattened into one list, and each one that has
 * content gets a header over its children. Without either argument an empty entry list is shown,
 * and updateData can later replace the entries.
 */
package de.fensavia.daisyapp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewAdapter;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewParagraphsAdapter;
import de.fensavia.daisyapp.ui.adapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display a list of fee schedule entries or paragraphs.
 */
public class ListFragment extends Fragment {

    private FeeSchedule mFeeSchedule;
    private Paragraph mParagraph;
    /**
     * Holds either a RecyclerViewAdapter or a RecyclerViewParagraphsAdapter. updateData casts it
     * to the former, so in paragraph mode that call throws ClassCastException, and before
     * onCreateView it throws NullPointerException.
     */
    private RecyclerView.Adapter<? extends RecyclerView.ViewHolder> mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If both keys are present, the fee schedule wins because it is checked first below.
        if (getArguments() != null) {
            mFeeSchedule = getArguments().getParcelable("feeSchedule");
            mParagraph = getArguments().getParcelable("paragraph");
        }

        View rootView = inflater.inflate(R.layout.list_fragment_layout, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if(getActivity() != null) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }

        List<SectionedRecyclerViewAdapter.Section> sections = new ArrayList<>();

        if (mFeeSchedule != null) {
            mAdapter = new RecyclerViewAdapter(getActivity(), mFeeSchedule.getEntries(), mFeeSchedule.getParagraphs());
            // The entries header goes at position 1 when getParagraphs() is non-null, and at 0
            // otherwise.
            sections.add(new SectionedRecyclerViewAdapter.Section(mFeeSchedule.getParagraphs() != null ? 1 : 0,
                    mFeeSchedule.getEntriesTitle()));
        } else if (mParagraph != null) {
            List<Paragraph> items = new ArrayList<>();
            int sectionIndex = 0;
            // Sub-paragraphs with content add a header plus their children, while leaf ones become
            // plain rows without a header. For A with 3 children, leaf B and C with 2 children,
            // the items are A1 A2 A3 B C1 C2, with headers at 0 for A and 4 for C.
            for(Paragraph pgr : mParagraph.getContent()) {
                if(pgr.getContent() != null && pgr.getContent().size() > 0) {
                    sections.add(new SectionedRecyclerViewAdapter.Section(sectionIndex, pgr.getName()));
                    items.addAll(pgr.getContent());
                    sectionIndex += pgr.getContent().size();
                } else {
                    items.add(pgr);
                    sectionIndex++;
                }
            }

            mAdapter = new RecyclerViewParagraphsAdapter(getActivity(), items);
        } else {
            // An empty list rather than null, so the sectioned adapter always wraps an inner
            // adapter and updateData has a list to fill.
            mAdapter = new RecyclerViewAdapter(getActivity(), new ArrayList<>(), null);
        }

        SectionedRecyclerViewAdapter.Section[] dummy = new SectionedRecyclerViewAdapter.Section[sections.size()];
        SectionedRecyclerViewAdapter mSectionedAdapter = new SectionedRecyclerViewAdapter(getActivity(),
                R.layout.recycler_view_section_header, R.id.section_header_text, mAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        recyclerView.setAdapter(mSectionedAdapter);

        return rootView;
    }

    /**
     * Replaces the entries shown in the adapter with the given list.
     * @param items list of fee schedule entries that are going to be shown in the adapter
     */
    public void updateData(@NonNull List<FeeScheduleEntry> items) {
        ((RecyclerViewAdapter)mAdapter).clear();
        ((RecyclerViewAdapter)mAdapter).addAll(items);
    }
}
