/*
 * Tests ListActivity as it lists fee schedules. Given a schedule, it shows one paragraph row
 * first, then a header and the entries. An entry starts WebViewActivity, while the paragraph row
 * starts another ListActivity whose rows, grouped under section headers, open
 * ParagraphWebViewActivity. The last test starts with no schedule, gets an empty list and fills it
 * through ListFragment.updateData.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.activity.ListActivity;
import de.fensavia.daisyapp.ui.activity.ParagraphWebViewActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;
import de.fensavia.daisyapp.ui.fragment.ListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListActivityTest extends AppTestCase {

    /** BEMA lists its paragraph row, the entries header and the entries; rows open entry and paragraph list. */
    @Test
    public void scheduleListOpensEntriesAndParagraphSections() {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        ListActivity list = open(new Intent().putExtra("feeSchedule", DataManager.getFeeSchedule("bema")));

        // The toolbar carries the schedule's name.
        assertEquals("BEMA", toolbarTitle(list));
        assertEquals("Bestimmungen zum BEMA", titleAt(list, 0));
        assertEquals("BEMA-Leistungen", titleAt(list, 1));
        assertEquals("01 BEMA", titleAt(list, 2));
        // Six rows in all; row 3 is the Ä1 entry clicked next.
        assertEquals(6, recyclerView(list).getAdapter().getItemCount());

        rowAt(list, 3).performClick();
        Intent entryIntent = TestSupport.nextStartedActivity(list);
        assertEquals(WebViewActivity.class.getName(), entryIntent.getComponent().getClassName());
        // The entry travels as a Parcelable extra named feeScheduleEntry.
        assertEquals("entry/bema/Ä1", ((FeeScheduleEntry) entryIntent.getParcelableExtra("feeScheduleEntry")).getIdentifier());

        // The paragraph row opens a ListActivity titled like the row itself.
        rowAt(list, 0).performClick();
        Intent paragraphIntent = TestSupport.nextStartedActivity(list);
        assertEquals(ListActivity.class.getName(), paragraphIntent.getComponent().getClassName());
        ListActivity paragraphs = open(paragraphIntent);

        assertEquals("Bestimmungen zum BEMA", toolbarTitle(paragraphs));
        // Section headers and paragraphs share one sequence, so position 4 is "3. Füllungen", the
        // paragraph clicked next.
        String[] rows = {"Allgemeine Bestimmungen", "1. Abrechnungsgrundsätze", "2. Begleitleistungen",
                "Konservierende Behandlung", "3. Füllungen", "4. Zahnsteinentfernung"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], titleAt(paragraphs, i));
        }
        rowAt(paragraphs, 4).performClick();
        Intent leafIntent = TestSupport.nextStartedActivity(paragraphs);
        assertEquals(ParagraphWebViewActivity.class.getName(), leafIntent.getComponent().getClassName());
        assertEquals("data/bema/para/3.html", ((Paragraph) leafIntent.getParcelableExtra("paragraph")).getPath());
    }

    /** A schedule without paragraphs starts with its entries header. */
    @Test
    public void scheduleWithoutParagraphsStartsWithItsHeader() {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        ListActivity list = open(new Intent().putExtra("feeSchedule", DataManager.getFeeSchedule("goz")));

        assertEquals("GOZ-Leistungen", titleAt(list, 0));
        assertEquals("0010 GOZ", titleAt(list, 1));
        // GOZ has no paragraph row, so its header sits at position 0 and the list holds four rows.
        assertEquals(4, recyclerView(list).getAdapter().getItemCount());
    }

    /** Rule: SectionedRecyclerViewAdapter passes the base adapter's changes on, so updateData shows new rows. */
    @Test
    public void updateDataShowsTheNewRows() {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        ListActivity list = open(new Intent());
        ListFragment fragment = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.list_container);
        // An intent without a schedule gives a list with no rows.
        assertEquals(0, recyclerView(list).getChildCount());

        // subList(1, 3) takes the entries at indices 1 and 2. Exactly two rows follow, with no
        // header in front of them.
        fragment.updateData(DataManager.getFeeSchedule("goz").getEntries().subList(1, 3));
        TestSupport.idle();

        assertEquals(2, recyclerView(list).getChildCount());
        assertEquals("1040 GOZ", titleAt(list, 0));
        assertEquals("2060 GOZ", titleAt(list, 1));
    }

    /**
     * Points the intent at ListActivity and builds it up to visible so rows get laid out, then
     * idles before handing it back.
     */
    private static ListActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ListActivity.class);
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().visible().get();
        TestSupport.idle();
        return activity;
    }

    private static String toolbarTitle(ListActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static RecyclerView recyclerView(ListActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static View rowAt(ListActivity activity, int position) {
        return recyclerView(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String titleAt(ListActivity activity, int position) {
        View row = rowAt(activity, position);
        // Some rows are a TextView themselves; the others carry their title in list_item_title.
        TextView title = row instanceof TextView ? (TextView) row : row.findViewById(R.id.list_item_title);
        return title.getText().toString();
    }
}
