package de.fensavia.daisyapp.util;

import static org.junit.Assert.assertEquals;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeScheduleEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SearchManagerTest extends AppTestCase {

    @Before
    public void loadIndex() {
        SearchManager.loadIndexIfNeeded(RuntimeEnvironment.getApplication());
    }

    /** A number, an alias and a word of a name each find their entry first. */
    @Test
    public void numberAliasAndWordFindTheirEntryFirst() {
        assertEquals("bema/13a", found("13a", null).get(0));
        assertEquals("bema/107", found("Zst", null).get(0));
        assertEquals(Collections.singletonList("goz/1040"), found("Prophylaxe", null));
    }

    /** Scoring: exact number before prefix before partial match; equal scores in search index order. */
    @Test
    public void exactNumbersComeBeforePartialOnesAndTiesFollowTheSearchIndex() {
        assertEquals(Arrays.asList("goae_gkv/1", "goae_pkv/1", "bema/13a", "bema/107", "goz/1040",
                "bema/01", "bema/Ä1", "goz/0010"), found("1", null));
    }

    /** Scoring: a number or alias match outranks a name match; the schedule argument filters. */
    @Test
    public void numberMatchesOutrankNamesAndTheScheduleListFilters() {
        assertEquals(Arrays.asList("bema/107", "bema/01", "goae_gkv/5", "goz/0010"), found("Zst Untersuchung", null));
        assertEquals(Arrays.asList("bema/107", "bema/01", "goae_gkv/5"), found("Zst Untersuchung", DataManager.getGkvFeeSchedules()));
        assertEquals(Collections.singletonList("goz/0010"), found("Zst Untersuchung", DataManager.getPkvFeeSchedules()));
        assertEquals(Collections.emptyList(), found("Zst Untersuchung", Collections.emptyList()));
    }

    /** Terms: a word with an umlaut stays one term, as on Android, and matches its tag exactly; a leading separator adds no term. */
    @Test
    public void anUmlautDoesNotSplitAWordAndALeadingSeparatorAddsNoTerm() {
        assertEquals(Arrays.asList("bema/13a", "goz/2060"), found("Füllung", null));
        assertEquals(Collections.singletonList("bema/107"), found(",stein", null));
    }

    private static List<String> found(String text, List<FeeSchedule> schedules) {
        List<String> ids = new ArrayList<>();
        for (FeeScheduleEntry entry : SearchManager.entriesForSearchText(text, schedules)) {
            ids.add(entry.getFeeSchedule().getShortName() + "/" + entry.getNumber());
        }
        return ids;
    }
}
