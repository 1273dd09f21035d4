/*
 * Checks that fee-schedule entries are found by a bare "schedule/number" path and with the
 * "entry/" prefix, including a number with a non-ASCII letter, and that malformed or unknown
 * identifiers throw.
 */
package de.fensavia.daisyapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.model.DataManager.InvalidEntryIdentifierException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataManagerTest extends AppTestCase {

    /** Rule: entry identifiers resolve with or without prefix; bad format, schedule or number throw. */
    @Test
    public void resolvesEntryIdentifiersAndRejectsBadOnes() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());

        assertEquals("2060", DataManager.getFeeScheduleEntry("entry/goz/2060").getNumber());
        assertEquals("Ä1", DataManager.getFeeScheduleEntry("bema/Ä1").getNumber());
        // Each failing string is also the assertion message, so a failure names the identifier
        // that was accepted.
        for (String bad : new String[] {"goz", "goz/2060/l", "nope/2060", "goz/9999"}) {
            assertThrows(bad, InvalidEntryIdentifierException.class, () -> DataManager.getFeeScheduleEntry(bad));
        }
    }
}
