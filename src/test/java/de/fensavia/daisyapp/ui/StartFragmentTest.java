/*
 * Tests the start tab of MainActivity: its four schedule buttons and the article wheel, a
 * RecyclerView whose centred row can be opened. Every check takes the next started activity intent
 * from TestSupport and inspects its target class and the parcelable it carries.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.ui.activity.ListActivity;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartFragmentTest extends AppTestCase {

    /** Each schedule button opens the entry list of its schedule. */
    @Test
    public void scheduleButtonsOpenTheirSchedulesList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Parallel arrays: button i must open the list of the schedule whose short name is
        // schedules[i].
        int[] buttons = {R.id.bema_button, R.id.bema_goä_button, R.id.goz_button, R.id.goä_button};
        String[] schedules = {"bema", "goae_gkv", "goz", "goae_pkv"};

        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = TestSupport.nextStartedActivity(activity);
            assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
            FeeSchedule schedule = intent.getParcelableExtra("feeSchedule");
            assertEquals(schedules[i], schedule.getShortName());
        }
    }

    /** Quick selection and a tap on the centred wheel row open the centred entry; other rows do not. */
    @Test
    public void centredArticleOpensFromButtonAndWheel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TestSupport.idle();

        activity.findViewById(R.id.quick_selection_button).performClick();
        assertEquals("entry/bema/01", openedEntry(activity).getIdentifier());

        RecyclerView wheel = activity.findViewById(R.id.recycler_view_article);
        // The test treats the row two after the first fully visible one as the centre. If the
        // first fully visible position is 3, the centre is 5.
        int centre = ((LinearLayoutManager) wheel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() + 2;
        // A tap on the centred row must open the same first BEMA entry as quick selection.
        tap(wheel, centre);
        assertEquals("entry/bema/01", openedEntry(activity).getIdentifier());

        // A tap on the row below the centre must start nothing. Idling first means a start posted
        // for later would still be caught.
        tap(wheel, centre + 1);
        TestSupport.idle();
        assertNull(TestSupport.nextStartedActivity(activity));
    }

    private static FeeScheduleEntry openedEntry(MainActivity activity) {
        Intent intent = TestSupport.nextStartedActivity(activity);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("feeScheduleEntry");
    }

    /**
     * Sends a down and an up 50 ms apart at the row's midpoint, in the RecyclerView's own
     * coordinates, so the list's touch handling decides what the tap does. Both events are
     * recycled after dispatch.
     */
    private static void tap(RecyclerView recyclerView, int position) {
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        float x = (row.getLeft() + row.getRight()) / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        recyclerView.dispatchTouchEvent(down);
        recyclerView.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
