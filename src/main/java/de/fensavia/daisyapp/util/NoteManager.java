/*
 * Keeps a free-text note for each of a set of note items, stored in a private SharedPreferences
 * file as a JSON array of identifier and text pairs. The first read or write parses that array
 * into two parallel in-memory lists, turning each identifier back into an item through
 * DataManager. setNoteText and moveEntry change both lists at the same index and then rewrite the
 * whole array. setNoteText also calls the registered listeners. All state is static, so every
 * caller in the process shares the same lists, preferences handle and listeners.
 */
package de.fensavia.daisyapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.NoteItem;
import de.fensavia.daisyapp.model.Paragraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoteManager {

    public interface OnNotesChangedListener {
        void onNotesChanged();
    }

    private static final String NOTES_KEY = "Notes";
    private static final String IDENTIFIER_KEY = "identifier";
    private static final String NOTE_TEXT_KEY = "text";

    /**
     * Called in registration order, and only by setNoteText; moveEntry saves without notifying
     * anyone.
     */
    private static final List<OnNotesChangedListener> listeners = new ArrayList<>();

    private static SharedPreferences sharedPreferences = null;
    /**
     * Parallel to noteTexts: the text at index i belongs to the item at index i. Both stay null
     * until the first load, and every change must keep the two lists the same length and in the
     * same order.
     */
    private static List<NoteItem> entries = null;
    private static List<String> noteTexts = null;

    /**
     * Opens the file lazily and caches it. NOTES_KEY is both the file name and the key of the JSON
     * string inside it. Throws if called before the application context exists.
     */
    private static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            final Context context = DaisyApplication.getAppContext();

            if (context != null) {
                sharedPreferences = context.getSharedPreferences(NOTES_KEY, Context.MODE_PRIVATE);
            } else {
                throw new RuntimeException("Could not get application context");
            }
        }

        return sharedPreferences;
    }

    private static List<NoteItem> getMutableEntries() {
        if (entries == null)
            loadEntriesAndNoteTexts();

        return entries;
    }

    /**
     * A read-only view of the live list, so it shows later changes but callers cannot add, remove
     * or reorder.
     */
    public static List<NoteItem> getEntries() {
        return Collections.unmodifiableList(getMutableEntries());
    }

    private static List<String> getMutableNoteTexts() {
        if (noteTexts == null)
            loadEntriesAndNoteTexts();

        return noteTexts;
    }

    /**
     * Replaces both lists with fresh empty ones before reading, so calling it again drops all
     * unsaved state. Items keep their stored order.
     */
    private static void loadEntriesAndNoteTexts() {
        entries = new ArrayList<>();
        noteTexts = new ArrayList<>();

        final String json = getSharedPreferences().getString(NOTES_KEY, null);
        if (json == null) {
            // Nothing saved
            return;
        }

        // A JSONException anywhere, including a missing "text" field, stops the loop, but keeps
        // the items already added before it.
        try {
            final JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);

                try {
                    final String identifier = item.getString(IDENTIFIER_KEY);

                    final NoteItem entry;

                    // Paragraph identifiers are looked up by path with the prefix stripped;
                    // every other identifier is passed unchanged to getFeeScheduleEntry.
                    if (identifier.startsWith(Paragraph.getIdentifierPrefix())) {
                        // replace strips every occurrence of the prefix, not only the leading one.
                        final String paragraphPath = identifier.replace(Paragraph.getIdentifierPrefix(), "");
                        entry = DataManager.getParagraph(paragraphPath);
                    } else if (identifier.startsWith(FeeScheduleEntry.getIdentifierPrefix()))
                        entry = DataManager.getFeeScheduleEntry(identifier);
                    else
                        entry = DataManager.getFeeScheduleEntry(identifier);

                    final String noteText = item.getString(NOTE_TEXT_KEY);

                    // An item that no longer resolves is skipped together with its text, so the
                    // lists stay aligned. It also disappears from storage at the next save.
                    if (entry != null) {
                        entries.add(entry);
                        noteTexts.add(noteText);
                    }
                } catch (final DataManager.InvalidEntryIdentifierException e) {
                    // Don't load this entry (it is invalid)
                }
            }
        } catch (final JSONException e) {
            // Failed to read JSON data
            e.printStackTrace();
        }
    }

    /**
     * Finds the item by indexOf, which uses NoteItem equality. Returns null when the item has no
     * note.
     */
    public static String getNoteTextForEntry(final NoteItem entry) {
        final List<NoteItem> entries = getMutableEntries();
        final List<String> noteTexts = getMutableNoteTexts();

        final int index = entries.indexOf(entry);
        if (index >= 0)
            return noteTexts.get(index);
        else
            return null;
    }

    /**
     * The text is trimmed, and null or blank means "delete". For example, "  hi " is stored as
     * "hi" and "   " removes the note. A new note goes to index 0, so the newest notes come first.
     */
    public static void setNoteText(String text, final NoteItem entry) {
        final List<NoteItem> entries = getMutableEntries();
        final List<String> noteTexts = getMutableNoteTexts();

        if (text != null)
            text = text.trim();
        if (text != null && text.isEmpty())
            text = null;

        final int index = entries.indexOf(entry);

        // Deleting a note also drops its item from the list, so an item is in the list only while
        // it has a non-blank note.
        if (text == null) {
            if (index < 0)
                // Remove note, but entry was not stored, so no need to remove it
                return;

            entries.remove(index);
            noteTexts.remove(index);
        } else if (index == -1) {
            entries.add(0, entry);
            noteTexts.add(0, text);
        } else {
            final String existingNoteText = noteTexts.get(index);
            // Unchanged text returns early, without a save and without notifying listeners.
            if (existingNoteText.equals(text))
                // Current text is already saved, don't have to do anything
                return;

            noteTexts.set(index, text);
        }

        saveNotes();
        postNotesChangedEvent();
    }

    /**
     * toIndex counts positions after the item is removed. For [A, B, C], moveEntry(A, 2) gives [B,
     * C, A]. It must lie in 0..size-1. Throws IllegalArgumentException if the item has no note.
     */
    public static void moveEntry(final NoteItem entry, final int toIndex) {
        final List<NoteItem> entries = getMutableEntries();
        final List<String> noteTexts = getMutableNoteTexts();

        final int index = entries.indexOf(entry);
        if (index == -1)
            throw new IllegalArgumentException("Provided entry is not in notes list: " + entry.getIdentifier());

        if (toIndex == index)
            // Nothing to change
            return;

        entries.remove(index);
        entries.add(toIndex, entry);

        // Reading by the old index is still correct, because noteTexts has not been touched yet.
        final String noteText = noteTexts.get(index);
        noteTexts.remove(index);
        noteTexts.add(toIndex, noteText);

        saveNotes();
    }

    /**
     * Always writes the complete list, replacing the stored array. apply() commits to memory at
     * once and to disk in the background.
     */
    private static void saveNotes() {
        final List<NoteItem> entries = getMutableEntries();
        final List<String> noteTexts = getMutableNoteTexts();

        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        final JSONArray array = new JSONArray();

        for (int i = 0; i < entries.size(); i++) {
            final NoteItem entry = entries.get(i);
            final String noteText = noteTexts.get(i);

            final JSONObject item = new JSONObject();

            try {
                item.put(IDENTIFIER_KEY, entry.getIdentifier());
                item.put(NOTE_TEXT_KEY, noteText);
                array.put(item);
            } catch (final JSONException e) {
                // Should not happen, but if it does this note will not be stored
                e.printStackTrace();
            }
        }

        editor.putString(NOTES_KEY, array.toString());
        editor.apply();
    }

    private static void postNotesChangedEvent() {
        for (final OnNotesChangedListener listener : listeners) {
            listener.onNotesChanged();
        }
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice, and each remove call drops
     * one occurrence.
     */
    public static void registerOnNotesChangedListener(final OnNotesChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeOnNotesChangedListener(final OnNotesChangedListener listener) {
        listeners.remove(listener);
    }

}
