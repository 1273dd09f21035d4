/*
 * Tests the notes tab. Its list is a RecyclerView backed by RecyclerViewSortedItemsAdapter and
 * filled from notes set on DataManager items before MainActivity starts. Rows are read with
 * TestSupport.rowTitles and narrowed with TestSupport.selectFilter. Drags and swipes go straight
 * to a SimpleItemTouchHelperCallback wrapped around the list's adapter, not through touch events.
 * Each change is followed by TestSupport.idle, so the adapter and NoteManager have settled before
 * a row or a note is read.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.activity.NotesActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewSortedItemsAdapter;
import de.fensavia.daisyapp.ui.fragment.NotesFragment;
import de.fensavia.daisyapp.util.draganddrop.SimpleItemTouchHelperCallback;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NotesFragmentTest extends AppTestCase {

    /** The notes tab lists notes newest first, filters GKV/PKV and opens a note's entry page with its editor. */
    @Test
    public void listsFiltersAndOpensNotes() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        // Notes are set in the order a, b, c, and the list shows them newest first, which reverses
        // that order.
        DataManager.getFeeScheduleEntry("entry/bema/01").setNote("a");
        DataManager.getFeeScheduleEntry("entry/goz/0010").setNote("b");
        DataManager.getParagraph("data/bema/para/1.html").setNote("c");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = TestSupport.openTab(main, R.id.tab_notes, NotesFragment.class);

        assertEquals(Arrays.asList("1. Abrechnungsgrundsätze", "0010 GOZ", "01 BEMA"), TestSupport.rowTitles(list));
        // GKV keeps the BEMA entry and the BEMA paragraph. PKV then keeps only the GOZ entry.
        TestSupport.selectFilter(main, FilterType.GKV);
        assertEquals(Arrays.asList("1. Abrechnungsgrundsätze", "01 BEMA"), TestSupport.rowTitles(list));
        TestSupport.selectFilter(main, FilterType.PKV);
        assertEquals(Arrays.asList("0010 GOZ"), TestSupport.rowTitles(list));

        ((RecyclerViewSortedItemsAdapter.SimpleViewHolder) list.findViewHolderForAdapterPosition(0)).linearLayout.performClick();
        // The tap starts an entry page with shouldOpenNote set, and building that page starts the
        // editor in turn. The editor intent is taken before the page is torn down.
        Intent page = TestSupport.nextStartedActivity(main);
        assertTrue(page.getBooleanExtra("shouldOpenNote", false));
        ActivityController<WebViewActivity> pageController = Robolectric.buildActivity(WebViewActivity.class, page).setup();
        Intent editor = TestSupport.nextStartedActivity(pageController.get());
        pageController.pause().stop().destroy();
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, editor).setup().get();
        assertEquals("b", ((EditText) notes.findViewById(R.id.note_text)).getText().toString());
    }

    /** A drag reaches NoteManager, so the order outlasts a rebuilt list and a restart; a swipe clears the note. */
    @Test
    public void dragKeepsTheOrderAndSwipeClearsTheNote() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        DataManager.getFeeScheduleEntry("entry/bema/01").setNote("a");
        DataManager.getFeeScheduleEntry("entry/goz/0010").setNote("b");
        DataManager.getFeeScheduleEntry("entry/goae_pkv/3").setNote("c");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        RecyclerView list = TestSupport.openTab(main.get(), R.id.tab_notes, NotesFragment.class);
        // The callback is built here around the list's adapter, so onMove and onSwiped reach the
        // adapter without an ItemTouchHelper attached.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback((RecyclerViewSortedItemsAdapter) list.getAdapter());

        // The starting order is Ä3, 0010, 01. Moving row 0 to 1 gives 0010, Ä3, 01, and swiping
        // row 2 then clears the 01 note, leaving 0010, Ä3.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        TestSupport.idle();
        callback.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);
        TestSupport.idle();
        // Editing a remaining note after the drag must not change the dragged order.
        DataManager.getFeeScheduleEntry("entry/goae_pkv/3").setNote("c2");
        assertEquals(Arrays.asList("0010 GOZ", "Ä3 GOÄ (PKV)"), TestSupport.rowTitles(list));

        // The activity is torn down and app state reset, so the order seen after the restart
        // cannot come from the old adapter.
        main.pause().stop().destroy();
        TestSupport.resetAppState();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        list = TestSupport.openTab(restarted, R.id.tab_notes, NotesFragment.class);
        assertEquals(Arrays.asList("0010 GOZ", "Ä3 GOÄ (PKV)"), TestSupport.rowTitles(list));
        assertEquals("b", DataManager.getFeeScheduleEntry("entry/goz/0010").getNote());
    }

    /** Faults: after a drag past two rows the list showed another order than NoteManager kept, so a swipe cleared another note; a row removed under a filter cleared another note too. */
    @Test
    public void removedRowsClearTheirOwnNote() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        DataManager.getFeeScheduleEntry("entry/bema/01").setNote("a");
        DataManager.getFeeScheduleEntry("entry/goz/0010").setNote("b");
        DataManager.getFeeScheduleEntry("entry/goae_pkv/3").setNote("c");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = TestSupport.openTab(main, R.id.tab_notes, NotesFragment.class);
        RecyclerViewSortedItemsAdapter adapter = (RecyclerViewSortedItemsAdapter) list.getAdapter();
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);

        // Moving row 0 to 2 from Ä3, 0010, 01 gives 0010, 01, Ä3, a move across two rows. The
        // swipe on row 0 must then clear the 0010 note.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        TestSupport.idle();
        assertEquals(Arrays.asList("0010 GOZ", "01 BEMA", "Ä3 GOÄ (PKV)"), TestSupport.rowTitles(list));
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        TestSupport.idle();
        assertNull(DataManager.getFeeScheduleEntry("entry/goz/0010").getNote());

        // Under GKV only the 01 entry is listed, at row 0. remove(0) must clear that note and
        // leave the PKV note c untouched.
        TestSupport.selectFilter(main, FilterType.GKV);
        adapter.remove(0);
        TestSupport.idle();
        assertNull(DataManager.getFeeScheduleEntry("entry/bema/01").getNote());
        assertEquals("c", DataManager.getFeeScheduleEntry("entry/goae_pkv/3").getNote());
    }
}
