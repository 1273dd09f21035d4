/*
 * Tests the favourites tab of MainActivity from start to finish. Favourites are marked in
 * DataManager before the activity is built, and the list is read through TestSupport row titles.
 * Filters narrow the list, and a SimpleItemTouchHelperCallback reorders and removes rows. After
 * TestSupport.resetAppState, a rebuilt MainActivity must show only what remains.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewSortedItemsAdapter;
import de.fensavia.daisyapp.ui.fragment.FavoritesFragment;
import de.fensavia.daisyapp.util.draganddrop.SimpleItemTouchHelperCallback;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FavoritesFragmentTest extends AppTestCase {

    /** The favourites tab lists, filters (no drag handle then), reorders by drag and removes by swipe, also a row removed under a filter; all survives a restart. */
    @Test
    public void listsFiltersReordersAndRemovesFavorites() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        DataManager.getFeeScheduleEntry("entry/bema/01").setFavorite(true);
        DataManager.getFeeScheduleEntry("entry/goz/0010").setFavorite(true);
        DataManager.getParagraph("data/bema/para/3.html").setFavorite(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        RecyclerView list = TestSupport.openTab(main.get(), R.id.tab_favorites, FavoritesFragment.class);

        // The rows appear in the reverse of the order in which they were marked.
        assertEquals(Arrays.asList("3. Füllungen", "0010 GOZ", "01 BEMA"), TestSupport.rowTitles(list));
        TestSupport.selectFilter(main.get(), FilterType.PKV);
        assertEquals(Arrays.asList("0010 GOZ"), TestSupport.rowTitles(list));
        // Under a filter the row has no drag handle, so reordering is only offered on the full
        // list.
        assertEquals(View.GONE, ((RecyclerViewSortedItemsAdapter.SimpleViewHolder) list.findViewHolderForAdapterPosition(0)).handleView.getVisibility());
        TestSupport.selectFilter(main.get(), FilterType.ALL);

        // The callback is built on the list's own adapter and called directly, instead of through
        // touch gestures.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback((RecyclerViewSortedItemsAdapter) list.getAdapter());
        // Moving position 0 onto 1 gives "0010 GOZ", "3. Füllungen", "01 BEMA". The swipe at
        // position 2 then removes "01 BEMA".
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        TestSupport.idle();
        callback.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        TestSupport.idle();
        assertEquals(Arrays.asList("0010 GOZ", "3. Füllungen"), TestSupport.rowTitles(list));
        // Under GKV the row at position 0 is "3. Füllungen". Removing it through the adapter
        // leaves "0010 GOZ" as the only favourite, which the restart check confirms.
        TestSupport.selectFilter(main.get(), FilterType.GKV);
        ((RecyclerViewSortedItemsAdapter) list.getAdapter()).remove(0);
        TestSupport.idle();

        // The activity is destroyed and TestSupport.resetAppState runs before the new MainActivity
        // is built, so the final list is read on a new instance.
        main.pause().stop().destroy();
        TestSupport.resetAppState();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        list = TestSupport.openTab(restarted, R.id.tab_favorites, FavoritesFragment.class);
        assertEquals(Arrays.asList("0010 GOZ"), TestSupport.rowTitles(list));
    }
}
