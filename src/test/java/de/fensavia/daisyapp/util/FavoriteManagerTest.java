/*
 * Checks that entries and paragraphs share one favourites list ordered newest first, and that
 * moving a favourite that is not in the list throws.
 */
package de.fensavia.daisyapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FavoriteItem;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FavoriteManagerTest extends AppTestCase {

    /** Adding an existing favourite moves it to the front without a duplicate; moving a non-favourite throws and changes nothing. */
    @Test
    public void addingAgainMovesToTheFrontAndMovingAnUnknownEntryThrows() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        FavoriteItem a = DataManager.getFeeScheduleEntry("entry/bema/01");
        FavoriteItem b = DataManager.getFeeScheduleEntry("entry/goz/0010");
        FavoriteItem c = DataManager.getParagraph("data/bema/para/1.html");
        FavoriteManager.addEntry(a);
        FavoriteManager.addEntry(b);
        FavoriteManager.addEntry(c);
        // Trace: adding a, b and c gives [c, b, a]; adding a again moves it to the front, giving
        // [a, c, b].
        FavoriteManager.addEntry(a);
        assertEquals(Arrays.asList(a, c, b), FavoriteManager.getFavorites());

        FavoriteItem other = DataManager.getFeeScheduleEntry("entry/goae_pkv/3");
        // other was never added as a favourite.
        assertThrows(IllegalArgumentException.class, () -> FavoriteManager.moveEntry(other, 0));
        assertEquals(Arrays.asList(a, c, b), FavoriteManager.getFavorites());
    }
}
