/*
 * Tests the history tab of MainActivity. The first test writes older visits straight into the
 * "History" preferences, adds two of today's visits through HistoryManager, and expects them
 * grouped under date headers, newest first. The second test checks that the delete item appears
 * only on a non-empty history tab, and that confirming its dialog removes only the items of the
 * current filter.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.fragment.FavoritesFragment;
import de.fensavia.daisyapp.ui.fragment.HistoryFragment;
import de.fensavia.daisyapp.util.HistoryManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryFragmentTest extends AppTestCase {

    /** Visited pages are listed newest first, each under its header: today, yesterday, last week, older. */
    @Test
    public void listsVisitedPagesInDateSections() throws Exception {
        // Ages are counted back from midnight in the system zone. Twelve hours before it is
        // yesterday, 60 hours (two and a half days) falls in last week, and 720 hours (30 days) is
        // older.
        long startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), hour = 3600_000L;
        JSONArray stored = new JSONArray().put(visit(startOfToday - 12 * hour, "entry/goae_pkv/3/l"))
                .put(visit(startOfToday - 60 * hour, "data/bema/para/2.html"))
                .put(visit(startOfToday - 720 * hour, "entry/goae_gkv/5/r"));
        // commit() writes synchronously, so the JSON is stored before resetAppState and the
        // activity build run.
        RuntimeEnvironment.getApplication().getSharedPreferences("History", Context.MODE_PRIVATE)
                .edit().putString("History", stored.toString()).commit();
        TestSupport.resetAppState();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Both visits added now count as today; the later one, 0010 GOZ, is listed first.
        HistoryManager.addBrowsingItem(new BrowsingItem("entry/bema/01/h"));
        HistoryManager.addBrowsingItem(new BrowsingItem("entry/goz/0010/l"));
        RecyclerView list = TestSupport.openTab(main, R.id.tab_history, HistoryFragment.class);

        assertEquals(Arrays.asList("Heute", "0010 GOZ", "01 BEMA", "Gestern", "Ä3 GOÄ (PKV)",
                "Letzte Woche", "2. Begleitleistungen", "Älter", "Ä5 GOÄ (GKV)"), TestSupport.rowTitles(list));
        List<Integer> types = new ArrayList<>();
        // View type 0 marks a date header and 1 a visited page, matching the title list position
        // for position.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) types.add(list.getAdapter().getItemViewType(i));
        assertEquals(Arrays.asList(0, 1, 1, 0, 1, 0, 1, 0, 1), types);
    }

    /** Delete-history shows only on a non-empty history tab and, after the dialog, removes the current filter's items. */
    @Test
    public void deletesOnlyTheFilteredHistoryAfterTheDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TestSupport.openTab(main, R.id.tab_history, HistoryFragment.class);
        // The delete item is hidden while the history is empty, and it also stays hidden on the
        // favourites tab once items exist.
        assertFalse(deleteItem(main).isVisible());
        HistoryManager.addBrowsingItem(new BrowsingItem("entry/goz/0010/l"));
        HistoryManager.addBrowsingItem(new BrowsingItem("entry/bema/01/l"));
        TestSupport.openTab(main, R.id.tab_favorites, FavoritesFragment.class);
        assertFalse(deleteItem(main).isVisible());

        RecyclerView list = TestSupport.openTab(main, R.id.tab_history, HistoryFragment.class);
        // Deleting under GKV removes only the BEMA visit; the GOZ visit is still there under ALL.
        TestSupport.selectFilter(main, FilterType.GKV);
        deleteAfterTheDialog(main);
        TestSupport.selectFilter(main, FilterType.ALL);
        assertEquals(Arrays.asList("Heute", "0010 GOZ"), TestSupport.rowTitles(list));

        // Under ALL the delete empties the whole history, and the item hides again.
        deleteAfterTheDialog(main);
        assertTrue(HistoryManager.getHistory().isEmpty());
        assertFalse(deleteItem(main).isVisible());
    }

    /**
     * Builds one stored visit in the JSON shape the preferences hold: epoch milliseconds under
     * date and the page path under path.
     */
    private static JSONObject visit(long date, String path) throws Exception {
        return new JSONObject().put("date", date).put("path", path);
    }

    private static MenuItem deleteItem(MainActivity main) {
        return TestSupport.toolbarMenu(main).findItem(R.id.delete_history);
    }

    /**
     * Requires the item to be visible, selects it, and confirms with the latest dialog's positive
     * button.
     */
    private static void deleteAfterTheDialog(MainActivity main) {
        assertTrue(deleteItem(main).isVisible());
        main.onOptionsItemSelected(deleteItem(main));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }
}
