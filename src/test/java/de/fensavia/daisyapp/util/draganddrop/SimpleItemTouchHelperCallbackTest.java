/*
 * Builds a real RecyclerView with an ItemTouchHelper over a one-row RecyclerViewSortedItemsAdapter
 * and lays it out so the row's holder exists. It then checks the callback's movement flags and how
 * the held row is marked. The adapter's drag starter calls helper[0].startDrag, so the helper has
 * to be stored in the array before any touch reaches the handle.
 */
package de.fensavia.daisyapp.util.draganddrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewSortedItemsAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SimpleItemTouchHelperCallbackTest extends AppTestCase {

    /** Drags start from the handle only (no long press) and move up/down, swipes go sideways; the held row is marked, then cleared. */
    @Test
    public void dragsStartFromTheHandleAndMarkTheHeldRow() throws Exception {
        // Wrapped in the app theme so the row layout inflates with the app's styles.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        DataManager.loadDataIfNeeded(context);
        // One slot is needed because the adapter takes the drag starter before the helper exists:
        // the helper needs the callback, and the callback needs the adapter.
        ItemTouchHelper[] helper = new ItemTouchHelper[1];
        RecyclerViewSortedItemsAdapter adapter = new RecyclerViewSortedItemsAdapter(holder -> helper[0].startDrag(holder),
                context, Arrays.asList(DataManager.getFeeScheduleEntry("entry/bema/01")));
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
        helper[0] = new ItemTouchHelper(callback);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        helper[0].attachToRecyclerView(list);
        // An exact 480 by 800 measure and a layout make the RecyclerView create and bind the row;
        // without them, findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerViewSortedItemsAdapter.SimpleViewHolder row = (RecyclerViewSortedItemsAdapter.SimpleViewHolder) list.findViewHolderForAdapterPosition(0);

        assertFalse(callback.isLongPressDragEnabled());
        // Up and down are the drag directions and start and end the swipe directions.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END), callback.getMovementFlags(list, row));

        // A press at (10, 10) on the handle starts the drag through the adapter's starter, and the
        // held row turns light grey.
        row.handleView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(Color.LTGRAY, ((ColorDrawable) row.itemView.getBackground()).getColor());
        callback.clearView(list, row);
        // clearView sets the background colour back to 0, which is fully transparent.
        assertEquals(0, ((ColorDrawable) row.itemView.getBackground()).getColor());
    }
}
