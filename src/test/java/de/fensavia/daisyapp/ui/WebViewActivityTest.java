/*
 * Tests WebViewActivity, which shows a fee schedule entry, a history item or a text page in a
 * WebView inside web_view_framelayout, with four toolbar navigation items. open() puts the test's
 * extras on an intent for the activity, sets it up and idles. select() and follow() drive the menu
 * or the WebViewClient's link handling and idle again, so lastUrl, the toolbar title and
 * assertNavigation read the settled page. entry() loads the data before each lookup, so any test
 * can run first.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.ui.activity.NotesActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;
import de.fensavia.daisyapp.util.FavoriteManager;
import de.fensavia.daisyapp.util.HistoryManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public class WebViewActivityTest extends AppTestCase {

    private static final String ASSETS = "file:///android_asset/data/";

    /** An entry's three pages, next/previous entry, back/forward, favourite and note buttons. */
    @Test
    public void entryPageSwitchesPagesAndNavigates() throws Exception {
        // Entry pages start on the main page. The comment and calculator buttons load other assets
        // for the same entry, and the calculator page gets the schedule and number as query
        // parameters.
        FeeScheduleEntry entry = entry("bema/01");
        WebViewActivity activity = open(new Intent().putExtra("feeScheduleEntry", entry)).get();
        Button comment = activity.findViewById(R.id.comment_page_button);
        Button calculator = activity.findViewById(R.id.calculator_page_button);
        assertEquals(ASSETS + "bema/01.html", lastUrl(activity));
        assertEquals("BEMA-Nr. 01", TestSupport.toolbarTitle(activity));
        assertEquals("Kommentar", comment.getText().toString());
        assertNavigation(activity, false, true, false, false);

        comment.performClick();
        assertEquals(ASSETS + "bema/01_k.html", lastUrl(activity));
        calculator.performClick();
        assertEquals(ASSETS + "rechner/rechner.html?s=bema&nr=01&slider=1", lastUrl(activity));
        assertTrue(calculator.isSelected());

        // Down moves to the next BEMA entry, Ä1, whose page hides both the comment and the
        // calculator button.
        select(activity, R.id.down_button);
        assertEquals(ASSETS + "bema/ae1.html", lastUrl(activity));
        assertEquals("BEMA-Nr. Ä1", TestSupport.toolbarTitle(activity));
        assertEquals(View.GONE, comment.getVisibility());
        assertEquals(View.GONE, calculator.getVisibility());
        assertNavigation(activity, true, true, true, false);

        // Back returns to the calculator view of 01, the last page shown there, not its main page.
        // Up is off again because 01 is the first entry.
        select(activity, R.id.left_button);
        assertEquals(ASSETS + "rechner/rechner.html?s=bema&nr=01&slider=1", lastUrl(activity));
        assertEquals(View.VISIBLE, calculator.getVisibility());
        assertNavigation(activity, false, true, true, true);
        // Forward, then up: up from Ä1 loads 01's main page as a new step, so forward turns off
        // while back stays on.
        select(activity, R.id.right_button);
        select(activity, R.id.up_button);
        assertEquals(ASSETS + "bema/01.html", lastUrl(activity));
        assertNavigation(activity, false, true, true, false);

        // Two clicks toggle the favourite on and then off. The note button then starts
        // NotesActivity with the shown entry.
        activity.findViewById(R.id.fav_button_container).performClick();
        assertTrue(FavoriteManager.getFavorites().contains(entry));
        activity.findViewById(R.id.fav_button_container).performClick();
        assertFalse(FavoriteManager.getFavorites().contains(entry));
        activity.findViewById(R.id.note_button_container).performClick();
        Intent note = TestSupport.nextStartedActivity(activity);
        assertEquals(NotesActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(entry, note.getParcelableExtra("feeScheduleEntry"));
    }

    /** Daisy links open an entry (recorded in the history) or a text page without entry controls; the WebView itself loads no daisy link. */
    @Test
    public void daisyLinksOpenEntriesAndTextPages() throws Exception {
        // follow asserts that the WebViewClient claims each daisy link, so the WebView never loads
        // one itself.
        WebViewActivity activity = open(new Intent().putExtra("feeScheduleEntry", entry("goz/1040"))).get();
        // The trailing segment after the entry id is kept in the recorded history path, while the
        // page shown is the entry's main page.
        follow(activity, "daisy://entry/bema/01/l");
        assertEquals(ASSETS + "bema/01.html", lastUrl(activity));
        assertEquals("BEMA-Nr. 01", TestSupport.toolbarTitle(activity));
        assertEquals("entry/bema/01/l", HistoryManager.getHistory().get(0).getBrowsingItem().getPath());

        // A text page hides entry_controls and disables up and down. Back leads to the entry,
        // which shows the controls again.
        follow(activity, "daisy://data/texte/hinweis.html");
        assertEquals(ASSETS + "texte/hinweis.html", lastUrl(activity));
        assertEquals("Textseite", TestSupport.toolbarTitle(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.entry_controls).getVisibility());
        assertNavigation(activity, false, false, true, false);

        select(activity, R.id.left_button);
        assertEquals("BEMA-Nr. 01", TestSupport.toolbarTitle(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_controls).getVisibility());
    }

    /** The history's browsingItem extra (any entry page, or a text page) and shouldOpenNote. */
    @Test
    public void opensBrowsingItemsAndTheNoteEditor() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        // A history item whose path ends in /h opens the comment page with its button selected.
        // With shouldOpenNote, the editor for the underlying entry starts at once.
        ActivityController<WebViewActivity> controller = open(new Intent()
                .putExtra("browsingItem", new BrowsingItem("entry/goz/0010/h"))
                .putExtra("shouldOpenNote", true));
        WebViewActivity activity = controller.get();
        assertEquals(ASSETS + "goz/0010_k.html", lastUrl(activity));
        assertEquals("GOZ-Nr. 0010", TestSupport.toolbarTitle(activity));
        assertTrue(activity.findViewById(R.id.comment_page_button).isSelected());
        Intent note = TestSupport.nextStartedActivity(activity);
        assertEquals(NotesActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(entry("goz/0010"), note.getParcelableExtra("feeScheduleEntry"));
        controller.pause().stop().destroy();

        // A browsing item for a text page opens it without entry controls.
        activity = open(new Intent().putExtra("browsingItem", new BrowsingItem("data/texte/hinweis.html"))).get();
        assertEquals(ASSETS + "texte/hinweis.html", lastUrl(activity));
        assertEquals("Textseite", TestSupport.toolbarTitle(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.entry_controls).getVisibility());
    }

    /** Faults: a page restored after its process ended found no data; recreating it (rotation) crashed on a second fragment, reopened the note editor and showed a WebView of the destroyed screen. */
    @Test
    public void restoredAndRecreatedPageKeepsWorkingWithoutReopeningTheNote() throws Exception {
        // The restored intent carries the entry and shouldOpenNote. The first editor intent is
        // taken so the null check after recreate sees only what the rebuilt activity starts.
        ActivityController<WebViewActivity> controller = open(TestSupport.afterRestart(new Intent()
                .putExtra("feeScheduleEntry", entry("bema/13a")).putExtra("shouldOpenNote", true)));
        TestSupport.nextStartedActivity(controller.get());
        controller.recreate();
        TestSupport.idle();
        WebViewActivity activity = controller.get();
        // The WebView in the container must belong to the rebuilt activity, not to the destroyed
        // one.
        assertSame(activity, webView(activity).getContext());
        assertNull(TestSupport.nextStartedActivity(activity));
        assertEquals("BEMA-Nr. 13a", TestSupport.toolbarTitle(activity));
        // Down must still work after the rebuild: from 13a the next entry is 107.
        select(activity, R.id.down_button);
        assertEquals(ASSETS + "bema/107.html", lastUrl(activity));
        assertEquals("BEMA-Nr. 107", TestSupport.toolbarTitle(activity));
    }

    /** Fault: on a 360dp phone the four navigation buttons cut the entry's title short. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void titleShowsWholeOnASmallPhone() throws Exception {
        // Native graphics and the 360dp qualifier give real text measurement, so the ellipsis
        // count below reflects the title's width in the toolbar.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("feeScheduleEntry", entry("goae_pkv/5000"));
        Toolbar toolbar = Robolectric.buildActivity(WebViewActivity.class, intent).setup().visible().get().findViewById(R.id.toolbar);
        TextView title = null;
        // The title is the toolbar's TextView child. If there are several, the last one found is
        // used.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) title = (TextView) toolbar.getChildAt(i);
        }
        assertEquals("GOÄ-Nr. 5000", title.getText().toString());
        assertEquals(0, title.getLayout().getEllipsisCount(0));
    }

    /**
     * Loads the data before the lookup, so this works as the first call in any test.
     */
    private static FeeScheduleEntry entry(String identifier) throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        return DataManager.getFeeScheduleEntry(identifier);
    }

    /**
     * Only the extras come from the caller; the component is set here, so callers pass a bare
     * Intent. Idles once so page loading settles before the controller is returned.
     */
    private static ActivityController<WebViewActivity> open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtras(extras);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        TestSupport.idle();
        return controller;
    }

    /**
     * The first child of the container is the WebView of the current page.
     */
    private static WebView webView(WebViewActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.web_view_framelayout)).getChildAt(0);
    }

    private static String lastUrl(WebViewActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static Menu menu(WebViewActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Calls the client's shouldOverrideUrlLoading directly, as a tapped link would. It fails with
     * the URL as message unless the call returns true, then idles.
     */
    private static void follow(WebViewActivity activity, String url) {
        WebView webView = webView(activity);
        assertTrue(url, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        TestSupport.idle();
    }

    private static void select(WebViewActivity activity, int id) {
        activity.onOptionsItemSelected(menu(activity).findItem(id));
        TestSupport.idle();
    }

    /**
     * Left and right are back and forward. Each item's title labels a failure, and its icon alpha
     * must be 255 when enabled and 100 when disabled.
     */
    private static void assertNavigation(WebViewActivity activity, boolean up, boolean down, boolean left, boolean right) {
        Menu menu = menu(activity);
        int[] ids = {R.id.up_button, R.id.down_button, R.id.left_button, R.id.right_button};
        boolean[] enabled = {up, down, left, right};
        for (int i = 0; i < ids.length; i++) {
            MenuItem item = menu.findItem(ids[i]);
            assertEquals(item.getTitle().toString(), enabled[i], item.isEnabled());
            assertEquals(item.getTitle().toString(), enabled[i] ? 255 : 100, item.getIcon().getAlpha());
        }
    }
}
