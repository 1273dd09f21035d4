/*
 * Lists history items grouped into sections for today, yesterday, the last week and older. The
 * history adapter holds and filters the items, and a SectionedRecyclerViewAdapter wraps it to
 * insert header rows. The recycler view gets an adapter only through updateSections, which every
 * filterList call runs. HistoryManager changes arrive through onHistoryChanged, which reloads the
 * items and filters again, so the sections are recomputed after each change. The two date helpers
 * place each item relative to the device's current day.
 */
package de.fensavia.daisyapp.ui.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.model.HistoryItem;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewHistoryAdapter;
import de.fensavia.daisyapp.ui.adapter.SectionedRecyclerViewAdapter;
import de.fensavia.daisyapp.ui.view.EmptyRecyclerView;
import de.fensavia.daisyapp.util.HistoryManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Fragment to display history items.
 */
public class HistoryFragment extends Fragment implements HistoryManager.OnHistoryChangedListener{

    /**
     * Holds and filters the history items; it is shown only through the sectioned adapter that
     * updateSections wraps around it.
     */
    private RecyclerViewHistoryAdapter mAdapter;
    /**
     * Kept as a field because updateSections replaces its adapter on every call.
     */
    private EmptyRecyclerView mRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.history_fragment_layout, container, false);

        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        if(getActivity() != null) {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }

        TextView emptyView = rootView.findViewById(R.id.no_items_message);
        emptyView.setText(getString(R.string.no_history_message));
        mRecyclerView.setEmptyView(emptyView);

        ((MainActivity)getActivity()).registerOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int pos, long id) {
                // Spinner positions map 0 to ALL, 1 to GKV and 2 to PKV; any other position leaves
                // the filter and sections unchanged.
                switch (pos) {
                    case 0:
                        filterList(FilterType.ALL);
                        break;
                    case 1:
                        filterList(FilterType.GKV);
                        break;
                    case 2:
                        filterList(FilterType.PKV);
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        List<HistoryItem> items = HistoryManager.getHistory();
        // Not attached to the recycler view here; the filterList call below runs updateSections,
        // which wraps this adapter and sets it.
        mAdapter = new RecyclerViewHistoryAdapter(getActivity(), items);

        // Paired with the removal in onDestroyView; each history change reloads the items and
        // rebuilds the sections.
        HistoryManager.registerOnHistoryChangedListener(this);

        // Apply the current filter selection
        filterList(((MainActivity)getActivity()).getCurrentFilterSelection());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        HistoryManager.removeOnHistoryChangedListener(this);
    }

    /**
     * Refresh the list, when the history has been changed
     */
    private void refreshList() {
        mAdapter.clear();
        mAdapter.addAll(HistoryManager.getHistory());

        if (getActivity() != null) {
            // filterList also rebuilds the sections, so both the filter and the headers are
            // refreshed only while the fragment is attached.
            filterList(((MainActivity) getActivity()).getCurrentFilterSelection());
        }
    }

    /**
     * Check if a given Date object is last week, without including today or yesterday.
     * @param checkDate date to check
     * @return true if the given date is last week, false otherwise
     */
    private boolean isLastWeek(Date checkDate) {
        // The cutoff is midnight at the start of the day seven days back: on a Wednesday at 15:00
        // it is the previous Wednesday at 00:00. An item must fall strictly after that cutoff and
        // be neither today nor yesterday.
        Calendar historyDate = new GregorianCalendar();
        historyDate.setTime(checkDate);

        Calendar lastWeek = Calendar.getInstance();
        lastWeek.set(Calendar.HOUR_OF_DAY, 0);
        lastWeek.set(Calendar.MINUTE, 0);
        lastWeek.set(Calendar.SECOND, 0);
        lastWeek.set(Calendar.MILLISECOND, 0);
        lastWeek.add(Calendar.DATE, -7);

        // If historyDate is after the beginning of the day seven days ago, it lies within the last week
        return historyDate.after(lastWeek) && !isYesterday(checkDate) && !DateUtils.isToday(checkDate.getTime());
    }

    /**
     * Check if a given Date object is yesterday, without including today.
     * @param checkDate date to check
     * @return true if the given date is yesterday, false otherwise
     */
    private boolean isYesterday(Date checkDate) {
        // The cutoff is midnight at the start of yesterday, so on Wednesday it is Tuesday at
        // 00:00. Because after() is strict, an item stamped exactly at Tuesday 00:00:00.000 is not
        // yesterday and falls through to the last-week group.
        Calendar historyDate = new GregorianCalendar();
        historyDate.setTime(checkDate);

        // Set current day, and remove the hours, minutes and seconds: this will be the beginning of the day
        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        yesterday.add(Calendar.DATE, -1);

        // If checkDate is after the beginning of yesterday, then it's today or yesterday
        return historyDate.after(yesterday) && !DateUtils.isToday(checkDate.getTime());
    }

    /**
     * Applies the given filter to the list and updates the sections.
     * @param filter filter type
     */
    public void filterList(FilterType filter) {
        mAdapter.applyFilter(filter);
        updateSections();
    }

    /**
     * Update the list sections in the Recycler View
     */
    private void updateSections() {
        // Items are grouped in displayed order, and each goes to the first group that matches:
        // today, then yesterday, then the last week, and otherwise older.
        List<HistoryItem> displayedData = mAdapter.getDisplayedData();
        List<SectionedRecyclerViewAdapter.Section> sections = new ArrayList<>();

        List<HistoryItem> todayItems = new ArrayList<>();
        List<HistoryItem> yesterdayItems = new ArrayList<>();

        List<HistoryItem> lastWeekItems = new ArrayList<>();
        List<HistoryItem> olderItems = new ArrayList<>();

        for(HistoryItem item : displayedData) {
            if(DateUtils.isToday(item.getDate().getTime())) {
                todayItems.add(item);
            } else if(isYesterday(item.getDate())) {
                yesterdayItems.add(item);
            } else if(isLastWeek(item.getDate())) {
                lastWeekItems.add(item);
            } else {
                olderItems.add(item);
            }
        }

        // Position of the first item of the next section
        int sectionIndex = 0;

        // Header offsets come from the group counts alone, so the headers line up only when the
        // displayed data is already ordered newest first. With 2 today, 3 yesterday, none last
        // week and 4 older, headers sit at positions 0, 2 and 5, and an empty group gets no
        // header.
        if(todayItems.size() > 0) {
            sections.add(new SectionedRecyclerViewAdapter.Section(sectionIndex,
                    getString(R.string.history_section_title_today)));
            sectionIndex += todayItems.size();
        }

        if(yesterdayItems.size() > 0) {
            sections.add(new SectionedRecyclerViewAdapter.Section(sectionIndex,
                    getString(R.string.history_section_title_yesterday)));
            sectionIndex += yesterdayItems.size();
        }

        if(lastWeekItems.size() > 0) {
            sections.add(new SectionedRecyclerViewAdapter.Section(sectionIndex,
                    getString(R.string.history_section_title_last_week)));
            sectionIndex += lastWeekItems.size();
        }

        // No offset is added after this group because no section follows it.
        if(olderItems.size() > 0) {
            sections.add(new SectionedRecyclerViewAdapter.Section(sectionIndex,
                    getString(R.string.history_section_title_older)));
        }

        if (getActivity() != null) {
            // Sized to the list, so toArray fills this array instead of allocating another.
            SectionedRecyclerViewAdapter.Section[] dummy = new SectionedRecyclerViewAdapter.Section[sections.size()];
            // A new sectioned adapter is built on every call and replaces the previous one on the
            // recycler view. Without an activity nothing is set and the old adapter stays in
            // place.
            SectionedRecyclerViewAdapter mSectionedAdapter = new SectionedRecyclerViewAdapter(getActivity(),
                    R.layout.recycler_view_section_header, R.id.section_header_text, mAdapter);
            mSectionedAdapter.setSections(sections.toArray(dummy));
            mRecyclerView.setAdapter(mSectionedAdapter);
        }
    }

    @Override
    public void onHistoryChanged() {
        refreshList();
    }
}
