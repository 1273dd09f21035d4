/*
 * Tests NoteManager's setNoteText and moveEntry on fee-schedule entries, counting change events
 * through a registered listener and reading the "Notes" SharedPreferences key to see whether a
 * call wrote. The entry helper loads the data before each lookup, which also reloads it after
 * TestSupport.resetAppState.
 */
package de.fensavia.daisyapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.NoteItem;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NoteManagerTest extends AppTestCase {

    /** New notes go first, text is trimmed, unchanged text saves and reports nothing, whitespace-only text deletes. */
    @Test
    public void setNoteTextAddsFirstSkipsUnchangedAndDeletesBlank() throws Exception {
        NoteItem bema = entry("bema/01"), goz = entry("goz/0010");
        // A one-slot array lets the listener lambda count events.
        int[] events = {0};
        NoteManager.registerOnNotesChangedListener(() -> events[0]++);
        NoteManager.setNoteText("  erste  ", bema);
        NoteManager.setNoteText("zweite", goz);
        // goz got its note after bema, so it comes first.
        assertEquals(Arrays.asList(goz, bema), NoteManager.getEntries());
        assertEquals("erste", bema.getNote());

        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("Notes", Context.MODE_PRIVATE);
        // "[]" is written straight into storage as a marker. "erste " trims to the stored "erste",
        // so no write follows: the marker stays and the count stays at 2.
        stored.edit().putString("Notes", "[]").commit();
        NoteManager.setNoteText("erste ", bema);
        assertEquals(2, events[0]);
        assertEquals("[]", stored.getString("Notes", null));

        // Whitespace-only text deletes the note: the entry leaves the list, its note becomes null
        // and a third event is counted.
        NoteManager.setNoteText(" \n\t", bema);
        assertEquals(Arrays.asList(goz), NoteManager.getEntries());
        assertNull(bema.getNote());
        assertEquals(3, events[0]);
    }

    /** moveEntry keeps each text with its entry, also after a restart. */
    @Test
    public void moveEntryKeepsTextsWithTheirEntries() throws Exception {
        NoteItem a = entry("bema/01"), b = entry("goz/0010"), c = entry("goae_pkv/3");
        a.setNote("A");
        b.setNote("B");
        c.setNote("C");
        NoteManager.moveEntry(a, 0);
        NoteManager.moveEntry(c, 2);

        TestSupport.resetAppState();
        // Looked up again only to load the data after the reset, before the notes are read.
        entry("bema/01");
        assertEquals(Arrays.asList(a, b, c), NoteManager.getEntries());
        assertEquals(Arrays.asList("A", "B", "C"), Arrays.asList(a.getNote(), b.getNote(), c.getNote()));
    }

    /**
     * The id is relative to "entry/", as in "bema/01".
     */
    private static NoteItem entry(String id) throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        return DataManager.getFeeScheduleEntry("entry/" + id);
    }
}
