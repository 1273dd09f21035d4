package de.fensavia.daisyapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.model.BrowsingItem.PageType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BrowsingItemTest extends AppTestCase {

    @Before
    public void loadData() {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
    }

    /** Rule: entry paths resolve entry and page type; the "k" comment alias is written back as "h". */
    @Test
    public void parsesEntryPaths() throws Exception {
        FeeScheduleEntry entry = DataManager.getFeeScheduleEntry("bema/01");

        BrowsingItem regular = new BrowsingItem("entry/bema/01/l");
        assertSame(entry, regular.getEntry());
        assertEquals(entry.getURL(), regular.getURL());

        BrowsingItem comment = new BrowsingItem("bema/01/k");
        assertEquals(PageType.COMMENT, comment.getPageType());
        assertEquals("entry/bema/01/h", comment.getPath());
        assertEquals(entry.getCommentURL(), comment.getURL());
        assertEquals(comment, new BrowsingItem(comment.getPath()));

        assertEquals(entry.getCalculatorURL(), new BrowsingItem("bema/01/r").getURL());
    }

    /** Rule: data paths load their asset page and find the paragraph, with or without prefix or anchor; an anchored path equals the paragraph's item, hash included. */
    @Test
    public void parsesDataPaths() throws Exception {
        Paragraph third = DataManager.getParagraph("data/bema/para/3.html");

        BrowsingItem paragraph = new BrowsingItem("paragraph/data/bema/para/3.html");
        assertEquals(PageType.DATA, paragraph.getPageType());
        assertSame(third, paragraph.getParagraph());
        assertEquals("file:///android_asset/data/bema/para/3.html", paragraph.getURL());
        BrowsingItem anchored = new BrowsingItem("data/bema/para/3.html#top");
        assertSame(third, anchored.getParagraph());
        assertEquals(new BrowsingItem(third), anchored);
        assertEquals(new BrowsingItem(third).hashCode(), anchored.hashCode());

        BrowsingItem page = new BrowsingItem("data/app/info/warum.html");
        assertNull(page.getParagraph());
        assertEquals("file:///android_asset/data/app/info/warum.html", page.getURL());
    }

    /** Rule: an unknown entry number or page code is an InvalidPathException. */
    @Test
    public void rejectsUnknownNumbersAndPages() {
        assertThrows(BrowsingItem.InvalidPathException.class, () -> new BrowsingItem("bema/999/l"));
        assertThrows(BrowsingItem.InvalidPathException.class, () -> new BrowsingItem("bema/01/x"));
    }
}
