/*
 * Tests HistoryManager through two helpers. visit loads the data and adds one BrowsingItem per
 * path. paths reads the history, newest first, as page paths. The first test checks merging and
 * the 50-row cap; the second checks deletion per filter and that ALL clears the stored history
 * too.
 */
package de.fensavia.daisyapp.util;

import static org.junit.Assert.assertEquals;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.model.HistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HistoryManagerTest extends AppTestCase {

    /** The same page twice in a row (its comment or calculator page counting as the page) is one row; at most 50 rows, the oldest dropped. */
    @Test
    public void recordsARepeatedPageOnceAndKeepsTheNewestFifty() throws Exception {
        // The /l, /h and /r visits of bema/01 form one row shown as /l. The repeated para/1 forms
        // one row. The last /l follows para/1, so it is a new row. Newest first: [01/l, para/1,
        // 01/l].
        visit("entry/bema/01/l", "entry/bema/01/h", "entry/bema/01/r", "data/bema/para/1.html", "data/bema/para/1.html", "entry/bema/01/l");
        assertEquals(Arrays.asList("entry/bema/01/l", "data/bema/para/1.html", "entry/bema/01/l"), paths());

        // 48 visits that alternate between two pages, so none repeats the one before. 3 + 48 = 51
        // rows, cut to 50 by dropping the oldest 01/l row, which leaves para/1 last. The last
        // visit, i = 47, is odd, so 1040 is newest.
        for (int i = 0; i < 48; i++) visit(i % 2 == 0 ? "entry/goz/0010/l" : "entry/goz/1040/l");
        List<String> paths = paths();
        assertEquals(50, paths.size());
        assertEquals("entry/goz/1040/l", paths.get(0));
        assertEquals("data/bema/para/1.html", paths.get(49));
    }

    /** Deleting per filter removes only that insurance's entries and paragraphs; ALL removes everything, also from storage. */
    @Test
    public void deletesPerFilter() throws Exception {
        visit("entry/goae_pkv/3/l", "data/bema/para/2.html", "entry/goz/0010/l", "entry/goae_gkv/5/l", "data/app/info/warum.html");
        // GKV removes the goae_gkv entry and the BEMA paragraph; the app info page, goz and
        // goae_pkv stay.
        HistoryManager.deleteHistory(FilterType.GKV);
        assertEquals(Arrays.asList("data/app/info/warum.html", "entry/goz/0010/l", "entry/goae_pkv/3/l"), paths());
        // PKV then removes goz and goae_pkv, leaving only the app info page.
        HistoryManager.deleteHistory(FilterType.PKV);
        assertEquals(Arrays.asList("data/app/info/warum.html"), paths());
        HistoryManager.deleteHistory(FilterType.ALL);
        // The app state is reset after the delete, so an empty history here has to come from what
        // was stored.
        TestSupport.resetAppState();
        assertEquals(0, HistoryManager.getHistory().size());
    }

    private static void visit(String... paths) throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        for (String path : paths) HistoryManager.addBrowsingItem(new BrowsingItem(path));
    }

    private static List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (HistoryItem item : HistoryManager.getHistory()) paths.add(item.getBrowsingItem().getPath());
        return paths;
    }
}
