/*
 * Tests ParagraphWebViewActivity, which shows one paragraph page in a WebView inside
 * web_view_framelayout and has four toolbar items. Up and down move to the previous or next
 * paragraph; left and right step back and forward through pages already shown. assertPage checks
 * the last URL the shadow WebView loaded together with each item's enabled flag and icon alpha.
 * This ties every navigation step to both the page and the menu.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.activity.ListActivity;
import de.fensavia.daisyapp.ui.activity.NotesActivity;
import de.fensavia.daisyapp.ui.activity.ParagraphWebViewActivity;
import de.fensavia.daisyapp.util.FavoriteManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ParagraphWebViewActivityTest extends AppTestCase {

    /**
     * Asset folder of the BEMA paragraph pages. assertPage appends the file name to it.
     */
    private static final String PAGES = "file:///android_asset/data/bema/para/";

    /** A leaf paragraph from the list; next/previous across chapters, back/forward, favourite, note. */
    @Test
    public void browsesParagraphsAndMarksTheShownOne() {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        // The list receives the BEMA paragraph tree. Its row 1 must open 1.html, where up is
        // disabled and down enabled.
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                .putExtra("paragraph", DataManager.getFeeSchedule("bema").getParagraphs());
        ListActivity list = Robolectric.buildActivity(ListActivity.class, listIntent).setup().visible().get();
        TestSupport.idle();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();

        ParagraphWebViewActivity activity = Robolectric.buildActivity(ParagraphWebViewActivity.class,
                TestSupport.nextStartedActivity(list)).setup().visible().get();
        TestSupport.idle();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.web_view_framelayout)).getChildAt(0);
        assertPage(activity, webView, "1.html", false, true, false, false);

        // Two downs reach 3.html and a third reaches 4.html, where down is disabled. Forward stays
        // off throughout because each down is a new step in the history.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.down_button));
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.down_button));
        assertPage(activity, webView, "3.html", true, true, true, false);
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.down_button));
        assertPage(activity, webView, "4.html", true, false, true, false);

        // Two backs from 4.html return to 2.html through 3.html, which enables forward, and right
        // replays 3.html. Up from there loads 2.html as a new step, which turns forward off again.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.left_button));
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.left_button));
        assertPage(activity, webView, "2.html", true, true, true, true);
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.right_button));
        assertPage(activity, webView, "3.html", true, true, true, true);
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.up_button));
        assertPage(activity, webView, "2.html", true, true, true, false);

        // The page's favourite toggle is read back on the paragraph DataManager returns and in
        // FavoriteManager. The second click must turn it off again.
        Paragraph shown = DataManager.getParagraph("data/bema/para/2.html");
        activity.findViewById(R.id.fav_button_container).performClick();
        assertTrue(shown.isFavorite());
        assertTrue(FavoriteManager.getFavorites().contains(shown));
        activity.findViewById(R.id.fav_button_container).performClick();
        assertFalse(shown.isFavorite());

        // The note button starts NotesActivity with the paragraph currently shown, 2.html, not the
        // one first opened.
        activity.findViewById(R.id.note_button_container).performClick();
        Intent note = TestSupport.nextStartedActivity(activity);
        assertEquals(NotesActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(shown, note.getParcelableExtra("feeScheduleEntry"));
    }

    /** Fault: rebuilding the page (rotation) added a second fragment on the shared WebView and reopened the note editor. */
    @Test
    public void recreatedPageKeepsItsParagraphWithoutReopeningTheNote() {
        // shouldOpenNote starts the editor on first creation. That intent is taken before
        // recreate, so the null check below sees only intents started by the rebuilt activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParagraphWebViewActivity.class)
                .putExtra("paragraph", DataManager.getParagraph("data/bema/para/3.html")).putExtra("shouldOpenNote", true);
        ActivityController<ParagraphWebViewActivity> controller = Robolectric.buildActivity(ParagraphWebViewActivity.class, intent).setup();
        TestSupport.nextStartedActivity(controller.get());
        controller.recreate();
        TestSupport.idle();
        ParagraphWebViewActivity activity = controller.get();
        assertNull(TestSupport.nextStartedActivity(activity));
        ViewGroup container = activity.findViewById(R.id.web_view_framelayout);
        // Exactly one child: the rebuilt activity must not add a second WebView to the container.
        assertEquals(1, container.getChildCount());
        // 3.html has both neighbours. Back and forward are off because the rebuilt page starts
        // with an empty history.
        assertPage(activity, (WebView) container.getChildAt(0), "3.html", true, true, false, false);
    }

    private static Menu menu(ParagraphWebViewActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Expected states follow the order up, down, back, forward. Idles first so the menu matches
     * the loaded page. Enabled items must have icon alpha 255 and disabled ones 100. The message
     * names the page and item index of any mismatch.
     */
    private static void assertPage(ParagraphWebViewActivity activity, WebView webView, String page,
                                   boolean up, boolean down, boolean back, boolean forward) {
        TestSupport.idle();
        assertEquals(PAGES + page, shadowOf(webView).getLastLoadedUrl());
        int[] ids = {R.id.up_button, R.id.down_button, R.id.left_button, R.id.right_button};
        boolean[] enabled = {up, down, back, forward};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(page + " item " + i, enabled[i], menu(activity).findItem(ids[i]).isEnabled());
            assertEquals(enabled[i] ? 255 : 100, menu(activity).findItem(ids[i]).getIcon().getAlpha());
        }
    }
}
