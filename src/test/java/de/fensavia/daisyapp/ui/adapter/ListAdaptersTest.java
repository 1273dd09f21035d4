/*
 * Robolectric tests for the app's list adapters. Each test builds adapters from DataManager
 * fee-schedule entries, history items or paragraphs, changes them through add, remove, addAll and
 * applyFilter, and then checks one of three things: the insert and remove notices an observer
 * recorded, the row titles a real RecyclerView renders, or the Intent a bound row starts when
 * clicked. The helpers entry, entries and history turn identifiers into model objects. The helpers
 * record, rows and openSecondRowAfterRemovingTheFirst inspect an adapter from outside.
 */
package de.fensavia.daisyapp.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.model.HistoryItem;
import de.fensavia.daisyapp.model.Paragraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The helpers handle adapters as raw RecyclerView.Adapter, so createViewHolder, bindViewHolder and
 * observer registration would otherwise warn.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ListAdaptersTest extends AppTestCase {

    // A new bare AppCompatActivity is built before each test; it is the context for every adapter
    // and the source of the next started Intent.
    private Activity activity;

    @Before
    public void openAScreen() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Rule of the entry list, history and favourites/notes lists: under a filter (and after the entry list's paragraph row), add, remove and addAll change the rows shown, keep the full list in the same order and tell the list those rows. */
    @Test
    public void addAndRemoveChangeTheShownRowsUnderAFilter() throws Exception {
        // Passing the BEMA paragraphs makes the entry list show a paragraph row first
        // ("Bestimmungen zum BEMA" below), so its notified positions run one higher than those of
        // the history and sorted lists.
        RecyclerViewAdapter entryList = new RecyclerViewAdapter(activity, entries("bema/01", "goz/0010", "bema/13a"),
                DataManager.getFeeSchedulesByShortName().get("bema").getParagraphs());
        List<String> events = record(entryList);
        entryList.applyFilter(FilterType.GKV);
        entryList.add(entry("bema/107"), 0);
        entryList.add(entry("goae_gkv/1"), -1);
        entryList.remove(1);
        entryList.addAll(entries("goz/1040"));
        // Trace under GKV: the shown rows are the paragraph row, 01 and 13a, and 0010 is not among
        // them, or the appended Ä1 would land at 5. Adding 107 at index 0 lands after the
        // paragraph row at 1. Appending Ä1 with -1 lands at 4. remove(1) drops 01, shown at 2.
        // Appending 1040 lands at 4.
        assertEquals(Arrays.asList("+1,1", "+4,1", "-2,1", "+4,1"), events);
        entryList.applyFilter(FilterType.ALL);
        // remove(1) took 01, the item at index 1 once 107 was put in front, while the hidden 0010
        // kept its place between 107 and 13a.
        assertEquals(Arrays.asList("Bestimmungen zum BEMA", "107 BEMA", "0010 GOZ", "13a BEMA", "Ä1 GOÄ (GKV)", "1040 GOZ"), rows(entryList));

        RecyclerViewHistoryAdapter history = new RecyclerViewHistoryAdapter(activity, history("bema/01", "goz/0010", "bema/13a"));
        events = record(history);
        history.applyFilter(FilterType.GKV);
        history.add(history("bema/107").get(0), 0);
        history.add(history("goae_gkv/1").get(0), -1);
        history.remove(1);
        history.addAll(history("goz/1040"));
        // The same steps without a paragraph row, so each position is one lower than in the entry
        // list.
        assertEquals(Arrays.asList("+0,1", "+3,1", "-1,1", "+3,1"), events);
        history.applyFilter(FilterType.ALL);
        assertEquals(Arrays.asList("107 BEMA", "0010 GOZ", "13a BEMA", "Ä1 GOÄ (GKV)", "1040 GOZ"), rows(history));

        // The first argument receives a holder to drag; it does nothing here because this test
        // never drags.
        RecyclerViewSortedItemsAdapter sorted = new RecyclerViewSortedItemsAdapter(holder -> { }, activity, entries("bema/01", "goz/0010", "bema/13a"));
        events = record(sorted);
        sorted.applyFilter(FilterType.GKV);
        sorted.add(entry("bema/107"), 0);
        sorted.add(entry("goae_gkv/1"), -1);
        sorted.remove(1);
        sorted.addAll(entries("goz/1040"));
        assertEquals(Arrays.asList("+0,1", "+3,1", "-1,1", "+3,1"), events);
        sorted.applyFilter(FilterType.ALL);
        assertEquals(Arrays.asList("107 BEMA", "0010 GOZ", "13a BEMA", "Ä1 GOÄ (GKV)", "1040 GOZ"), rows(sorted));
    }

    /** Rule of the entry, history and paragraph lists: a row moved up by a removal, before it is bound again, opens the item it shows. */
    @Test
    public void rowsMovedUpByARemovalOpenTheirOwnItem() throws Exception {
        RecyclerViewAdapter entryList = new RecyclerViewAdapter(activity, entries("bema/01", "bema/13a", "bema/107"), null);
        assertEquals(entry("bema/13a"), openSecondRowAfterRemovingTheFirst(entryList, () -> entryList.remove(0)).getParcelableExtra("feeScheduleEntry"));

        RecyclerViewHistoryAdapter history = new RecyclerViewHistoryAdapter(activity, history("bema/01", "bema/13a", "bema/107"));
        // The history item was built from a REGULAR page of bema/13a, and its page path reads
        // "entry/bema/13a/l".
        Intent page = openSecondRowAfterRemovingTheFirst(history, () -> history.remove(0));
        assertEquals("entry/bema/13a/l", ((BrowsingItem) page.getParcelableExtra("browsingItem")).getPath());

        List<Paragraph> leaves = new ArrayList<>();
        // Loads paragraphs 1.html to 3.html; after the first is removed, the held row shows
        // 2.html.
        for (int i = 1; i <= 3; i++) leaves.add(DataManager.getParagraph("data/bema/para/" + i + ".html"));
        RecyclerViewParagraphsAdapter paragraphs = new RecyclerViewParagraphsAdapter(activity, leaves);
        page = openSecondRowAfterRemovingTheFirst(paragraphs, () -> paragraphs.remove(0));
        assertEquals("data/bema/para/2.html", ((Paragraph) page.getParcelableExtra("paragraph")).getPath());
    }

    /** Rule of the start tab's wheels: -1 appends after the real items, and a removal past them is ignored. */
    @Test
    public void wheelAppendsAfterItsItemsAndIgnoresRemovalsPastThem() {
        // A growable ArrayList is passed instead of the fixed-size view that Arrays.asList
        // returns.
        WheelAdapter<String> wheel = new WheelAdapter<>(activity, new ArrayList<>(Arrays.asList("a", "b")));
        wheel.add("c", -1);
        wheel.remove(5);
        // Three items: a, b and the appended c. remove(5) lies past them and changed nothing.
        assertEquals(3, wheel.getActualItemCount());
        assertEquals("c", wheel.getItemAtPosition(2));
    }

    private static FeeScheduleEntry entry(String identifier) throws Exception {
        return DataManager.getFeeScheduleEntry(identifier);
    }

    private static List<FeeScheduleEntry> entries(String... identifiers) throws Exception {
        List<FeeScheduleEntry> entries = new ArrayList<>();
        for (String identifier : identifiers) entries.add(entry(identifier));
        return entries;
    }

    // Each entry is wrapped in a REGULAR BrowsingItem, then in a HistoryItem.
    private static List<HistoryItem> history(String... identifiers) throws Exception {
        List<HistoryItem> items = new ArrayList<>();
        for (FeeScheduleEntry entry : entries(identifiers)) items.add(new HistoryItem(new BrowsingItem(entry, BrowsingItem.PageType.REGULAR)));
        return items;
    }

    /** The list's insertions and removals, as "+start,count" and "-start,count". */
    private static List<String> record(RecyclerView.Adapter adapter) {
        List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                events.add("+" + positionStart + "," + itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                events.add("-" + positionStart + "," + itemCount);
            }
        });
        return events;
    }

    // A real RecyclerView with a LinearLayoutManager binds the rows, so rowTitles reads what the
    // user would see.
    private List<String> rows(RecyclerView.Adapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        return TestSupport.rowTitles(list);
    }

    // The holder is bound to the item at position 1. The first item is then removed without
    // binding the holder again, so that holder now shows the item at 0, while the stale index 1
    // points to the third item. The tests expect the click to open the item that is shown.
    private Intent openSecondRowAfterRemovingTheFirst(RecyclerView.Adapter adapter, Runnable removeFirst) {
        // The FrameLayout parent is not part of a RecyclerView, so no layout pass binds the holder
        // again behind the test's back.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(1));
        adapter.bindViewHolder(row, 1);
        removeFirst.run();
        row.itemView.performClick();
        return TestSupport.nextStartedActivity(activity);
    }
}
