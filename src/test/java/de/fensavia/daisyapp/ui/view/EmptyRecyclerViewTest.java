/*
 * Checks that EmptyRecyclerView shows either itself or its empty view, never both, as the visible
 * row count of a RecyclerViewSortedItemsAdapter rises to one and falls to zero through adding,
 * filtering and dismissing.
 */
package de.fensavia.daisyapp.ui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewSortedItemsAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EmptyRecyclerViewTest extends AppTestCase {

    /** The empty view shows exactly while the adapter has no rows: at start, after rows are added, filtered away and removed. */
    @Test
    public void showsTheEmptyViewWhileTheAdapterHasNoRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Entries can only be looked up once the data is loaded.
        DataManager.loadDataIfNeeded(context);
        EmptyRecyclerView list = new EmptyRecyclerView(context, null);
        TextView empty = new TextView(context);
        list.setEmptyView(empty);
        RecyclerViewSortedItemsAdapter adapter = new RecyclerViewSortedItemsAdapter(null, context, new ArrayList<>());
        list.setAdapter(adapter);
        assertShowsEmpty(true, list, empty);

        adapter.add(DataManager.getFeeScheduleEntry("entry/bema/01"), -1);
        assertShowsEmpty(false, list, empty);
        // bema/01 is still stored but hidden under PKV, so the list counts as empty.
        adapter.applyFilter(FilterType.PKV);
        assertShowsEmpty(true, list, empty);
        adapter.applyFilter(FilterType.ALL);
        assertShowsEmpty(false, list, empty);
        // The swipe-dismiss path removes the only entry.
        adapter.onItemDismiss(0);
        assertShowsEmpty(true, list, empty);
    }

    /**
     * The two views always take opposite states: the list is GONE exactly when the empty view is
     * VISIBLE.
     */
    private static void assertShowsEmpty(boolean shown, View list, View empty) {
        assertEquals(shown ? View.VISIBLE : View.GONE, empty.getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, list.getVisibility());
    }
}
