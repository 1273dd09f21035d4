/*
 * Robolectric tests of the main screen. Each test builds MainActivity through setup() and then
 * checks one of these: the bottom bar, the pager, the start-screen buttons, the toolbar menu for
 * each tab, or the point-value alert. Tab changes go through menuOnTab, which clicks a tab and
 * then idles the main looper, so the toolbar menu is read only after the activity has reacted.
 * HistoryManager, DataManager and PointValueManager hold app-wide state. TestSupport.resetAppState
 * is called wherever a later launch in the same test must not reuse state left by the previous
 * activity.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeSchedule.PointValueCategory;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.activity.SearchActivity;
import de.fensavia.daisyapp.ui.view.CustomViewPager;
import de.fensavia.daisyapp.util.HistoryManager;
import de.fensavia.daisyapp.util.PointValueManager;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestCase {

    /**
     * Bottom bar item ids in page order. Index i is the pager page that tab selects, and the page
     * loops below rely on that alignment.
     */
    private static final int[] TABS = {R.id.tab_start, R.id.tab_favorites, R.id.tab_notes, R.id.tab_history, R.id.tab_info};

    @Test
    public void showsFiveTabsAndTheFourScheduleButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        BottomNavigationView bottomBar = activity.findViewById(R.id.bottomBar);
        // The menu item count and the adapter page count must agree, giving one page per
        // bottom-bar tab.
        assertEquals(5, bottomBar.getMenu().size());
        CustomViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());

        assertEquals("BEMA", ((Button) activity.findViewById(R.id.bema_button)).getText().toString());
        // Two different buttons carry the same GOÄ label, so only their ids tell these assertions
        // apart.
        assertEquals("GOÄ", ((Button) activity.findViewById(R.id.bema_goä_button)).getText().toString());
        assertEquals("GOZ", ((Button) activity.findViewById(R.id.goz_button)).getText().toString());
        assertEquals("GOÄ", ((Button) activity.findViewById(R.id.goä_button)).getText().toString());
    }

    /** The bottom bar switches the page; a swipe over the pager does not. */
    @Test
    public void onlyTheBottomBarSwitchesThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        CustomViewPager pager = activity.findViewById(R.id.viewpager);
        // Clicking from the last tab down to the first checks every tab and ends on page 0, which
        // is where the swipe below starts. A swipe that did switch pages would move to page 1.
        for (int page = TABS.length - 1; page >= 0; page--) {
            activity.findViewById(TABS[page]).performClick();
            assertEquals(page, pager.getCurrentItem());
        }

        // A synthetic drag that starts 10px inside the right edge and moves left. Ten moves of
        // width/12 each, so step 10 is at width - 10 - 10*width/12. The finger lifts at x = 10
        // after 110 ms. A pager that accepted swipes would be asked to leave page 0 by this
        // gesture.
        long time = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
                    pager.getWidth() - 10 - step * pager.getWidth() / 12f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 10, y, 0));
        // Idling lets any scroll started by the gesture finish before the current item is read.
        TestSupport.idle();
        assertEquals(0, pager.getCurrentItem());
    }

    /** The toolbar menu per tab: filter on favourites/notes/history, delete on a non-empty history, search. */
    @Test
    public void theToolbarMenuIsRebuiltPerTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Expected filter visibility, aligned with TABS. Only favourites, notes and history show
        // the filter.
        boolean[] filtered = {false, true, true, true, false};
        for (int page = 0; page < TABS.length; page++) {
            Menu menu = menuOnTab(activity, TABS[page]);
            assertEquals(filtered[page], menu.findItem(R.id.filter_spinner).isVisible());
            // With an empty history the delete action stays hidden on every tab.
            assertFalse(menu.findItem(R.id.delete_history).isVisible());
        }

        // One history item, the first GOZ entry, makes the history non-empty. Delete must then
        // appear on the history tab only. Notes is checked as the counter case because it also
        // shows a filter.
        HistoryManager.addBrowsingItem(new BrowsingItem(DataManager.getFeeSchedule("goz").getEntries().get(0), BrowsingItem.PageType.REGULAR));
        assertTrue(menuOnTab(activity, R.id.tab_history).findItem(R.id.delete_history).isVisible());
        assertFalse(menuOnTab(activity, R.id.tab_notes).findItem(R.id.delete_history).isVisible());

        // The search item's action view handles the click itself. Its result is read as the next
        // started activity intent, not as a menu selection.
        menuOnTab(activity, R.id.tab_start).findItem(R.id.search).getActionView().performClick();
        assertEquals(SearchActivity.class.getName(), TestSupport.nextStartedActivity(activity).getComponent().getClassName());
    }

    /**
     * Clicks the tab and idles so the toolbar menu is rebuilt for it, then returns the toolbar's
     * menu. Callers read from it before switching tabs again.
     */
    private static Menu menuOnTab(MainActivity activity, int tab) {
        activity.findViewById(tab).performClick();
        TestSupport.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The point-value alert shows once per new date, and only with point values of one's own. */
    @Test
    public void pointValueAlertShowsOncePerNewDateForCustomValues() throws Exception {
        // The stored last-update marker is set before launching. With no point values of one's
        // own, this first launch must show no alert.
        PointValueManager.setLastPointValuesUpdated("2025-10-01");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The same marker again, now with a custom GENERAL point value on GOZ, so this launch
        // meets both conditions and must show the alert.
        PointValueManager.setLastPointValuesUpdated("2025-10-01");
        DataManager.getFeeSchedule("goz").setPointValue(new BigDecimal("0.06"), PointValueCategory.GENERAL);
        // resetAppState runs between launches so the next activity does not pick up state from the
        // one before.
        TestSupport.resetAppState();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.point_values_updated_alert_title),
                shadowOf(alert).getTitle().toString());

        // Clearing the shadow's latest dialog means the null check below can only see a dialog
        // from the third launch. That launch must show none, because the alert was already shown
        // for this marker.
        ShadowAlertDialog.reset();
        TestSupport.resetAppState();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
