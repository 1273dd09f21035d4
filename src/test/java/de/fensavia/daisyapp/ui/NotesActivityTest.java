/*
 * Tests the note editor NotesActivity, which receives a NoteItem in the feeScheduleEntry extra and
 * writes the text back to it when torn down. Each round opens an editor through write() and drives
 * pause, stop and destroy on it. The test then reads the note from the item DataManager returned,
 * so each assertion sees what the editor stored.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.NoteItem;
import de.fensavia.daisyapp.ui.activity.NotesActivity;
import de.fensavia.daisyapp.util.NoteManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NotesActivityTest extends AppTestCase {

    /** Leaving the editor stores the text, which it shows again, also when restored after its process ended; changed text replaces it, emptied text deletes the note. */
    @Test
    public void leavingTheEditorWritesChangesAndClearsTheNote() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        NoteItem entry = DataManager.getFeeScheduleEntry("entry/bema/01");
        // The assertion follows destroy, so tearing down the editor, not setText alone, is what
        // must store the note.
        write(entry, "Nur mit Befund").pause().stop().destroy();
        assertEquals("Nur mit Befund", entry.getNote());

        // A null text leaves the field untouched, so it shows what the editor loaded from the
        // item.
        ActivityController<NotesActivity> editor = write(entry, null);
        assertEquals("Nur mit Befund", ((EditText) editor.get().findViewById(R.id.note_text)).getText().toString());
        assertTrue(title(editor).startsWith("BEMA-Nr. 01: "));
        assertEquals("Notiz", TestSupport.toolbarTitle(editor.get()));
        ((EditText) editor.get().findViewById(R.id.note_text)).setText("Einmal je Halbjahr");
        editor.pause().stop().destroy();
        assertEquals("Einmal je Halbjahr", entry.getNote());

        // An empty string removes the note entirely: getNote becomes null and NoteManager lists no
        // entries.
        write(entry, "").pause().stop().destroy();
        assertNull(entry.getNote());
        assertTrue(NoteManager.getEntries().isEmpty());

        // A paragraph is a NoteItem as well. Its title is the paragraph heading rather than the
        // entry prefix checked above.
        NoteItem paragraph = DataManager.getParagraph("data/bema/para/3.html");
        editor = write(paragraph, "Mehrflächig");
        assertEquals("3. Füllungen", title(editor));
        editor.pause().stop().destroy();
        assertEquals("Mehrflächig", paragraph.getNote());

        // afterRestart yields the intent as a newly started process would receive it, and the
        // editor must still show the stored note.
        Intent restored = TestSupport.afterRestart(new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class)
                .putExtra("feeScheduleEntry", paragraph));
        editor = Robolectric.buildActivity(NotesActivity.class, restored).setup();
        assertEquals("Mehrflächig", ((EditText) editor.get().findViewById(R.id.note_text)).getText().toString());
    }

    /**
     * Builds an editor for the item and replaces its text only when text is non-null. The caller
     * owns the returned controller and must end its lifecycle for the text to be written back.
     */
    private static ActivityController<NotesActivity> write(NoteItem item, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class).putExtra("feeScheduleEntry", item);
        ActivityController<NotesActivity> editor = Robolectric.buildActivity(NotesActivity.class, intent).setup();
        if (text != null) ((EditText) editor.get().findViewById(R.id.note_text)).setText(text);
        return editor;
    }

    private static String title(ActivityController<NotesActivity> editor) {
        return ((TextView) editor.get().findViewById(R.id.note_item_title)).getText().toString();
    }
}
