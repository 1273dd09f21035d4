/*
 * Keeps a most-recent-first browsing history of at most 50 items in memory, loaded lazily from a
 * JSON array of objects in private SharedPreferences. addBrowsingItem turns a visited page into a
 * history entry, merges it with the newest entry when both point to the same thing, caps the
 * length, then saves and notifies listeners. deleteHistory clears all items, or only those of one
 * fee schedule type, and then saves and notifies in the same way. Each item converts itself to and
 * from a JSONObject, and every change rewrites the whole array. All state is static and shared
 * across the process.
 */
package de.fensavia.daisyapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.model.HistoryItem;
import de.fensavia.daisyapp.model.Paragraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryManager {

    /**
     * Enforced only when an item is added; a longer list loaded from preferences is not trimmed.
     */
    private static final int MAX_HISTORY_ITEMS = 50;

    private static SharedPreferences sharedPreferences = null;
    private static final String HISTORY_KEY = "History";

    private static final List<OnHistoryChangedListener> listeners = new ArrayList<>();
    /**
     * Null until first access and never null after it.
     */
    @Nullable
    private static List<HistoryItem> history = null;

    public interface OnHistoryChangedListener {
        void onHistoryChanged();
    }

    /**
     * Throws a RuntimeException if the application context is not available yet.
     */
    private static SharedPreferences getSharedPreferences() {
        if(sharedPreferences == null) {
            @Nullable Context ctx = DaisyApplication.getAppContext();
            if(ctx == null) {
                throw new RuntimeException("Could not get application context");
            }
            sharedPreferences = ctx.getSharedPreferences(HISTORY_KEY, Context.MODE_PRIVATE);
        }

        return sharedPreferences;
    }

    private static List<HistoryItem> getMutableHistory() {
        if(history == null) {
            // Assigned before parsing, so if the JSON is malformed partway through, the items read
            // before the error are kept. The rest are lost at the next save.
            history = new ArrayList<>(MAX_HISTORY_ITEMS);

            String historyJSON = getSharedPreferences().getString(HISTORY_KEY, null);
            if(historyJSON != null) {
                try {
                    JSONArray array = new JSONArray(historyJSON);
                    for(int i=0; i<array.length(); i++) {
                        JSONObject historyItemJSON = array.getJSONObject(i);
                        try {
                            // Items whose stored path no longer resolves throw
                            // InvalidPathException and are left out, which also removes them from
                            // storage at the next save.
                            HistoryItem newItem = new HistoryItem(historyItemJSON);
                            history.add(newItem);
                        } catch (BrowsingItem.InvalidPathException e) {
                            // nothing to do here
                        }
                    }
                } catch (JSONException e) {
                    // Item list not in the expected format, ignore
                }
            }
        }

        return history;
    }

    public static List<HistoryItem> getHistory() {
        return Collections.unmodifiableList(getMutableHistory());
    }

    public static void addBrowsingItem(@NonNull BrowsingItem browsingItem) {
        List<HistoryItem> history = getMutableHistory();

        HistoryItem itemToSave;

        //If user browsed to a comment or calculator page, we add the regular page of the entry to the history
        if(browsingItem.getPageType() == BrowsingItem.PageType.COMMENT ||
                browsingItem.getPageType() == BrowsingItem.PageType.CALCULATOR){
            // Comment and calculator pages are stored as the entry's regular page, so one entry
            // yields the same history row whichever of its pages was opened. For these page types
            // getEntry must not be null, or requireNonNull throws a NullPointerException.
            itemToSave = new HistoryItem(new BrowsingItem(Objects.requireNonNull(browsingItem.getEntry()), BrowsingItem.PageType.REGULAR));

        }
        else{
            itemToSave = new HistoryItem(browsingItem);
        }

        // Only the newest item is compared, so an older duplicate further down the list stays.
        HistoryItem lastItem = null;
        if(history.size() > 0) {
            lastItem = history.get(0);
        }

        // If last item is the same or points to the same paragraph, we replace it with the new item
        if(lastItem != null &&
                (lastItem.getBrowsingItem().equals(itemToSave.getBrowsingItem()) ||
                lastItem.getBrowsingItem().getParagraph() != null &&
                lastItem.getBrowsingItem().getParagraph() == itemToSave.getBrowsingItem().getParagraph())) {
            // The newest row is overwritten when its browsing item equals the new one, or when
            // both refer to the same non-null Paragraph object, compared by reference. Visiting
            // the same page twice in a row therefore leaves one row.
            history.set(0, itemToSave);
        } else {
            // If not, simply insert it at 0 position
            history.add(0, itemToSave);
        }


        // Adding one item to a list of at most 50 can only reach 51, so removing index 50 drops
        // the oldest item and restores the limit.
        if(history.size() > MAX_HISTORY_ITEMS) {
            history.remove(MAX_HISTORY_ITEMS);
        }

        saveHistory();
        postHistoryChangedEvent();
    }

    /**
     * Any filter other than ALL, PKV or GKV leaves the list unchanged but still saves and notifies
     * listeners.
     */
    public static void deleteHistory(FilterType filter) {
        if(filter == FilterType.ALL) {
            getMutableHistory().clear();
        }

        else if(filter == FilterType.PKV) {
            // Removing through the iterator lets the list shrink while it is being traversed.
            Iterator<HistoryItem> i = getMutableHistory().iterator();
            while(i.hasNext()) {
                HistoryItem historyItem = i.next();

                FeeScheduleEntry entry = historyItem.getBrowsingItem().getEntry();
                Paragraph paragraph = historyItem.getBrowsingItem().getParagraph();

                // Remove if entry found and of right type
                if(entry != null &&
                        entry.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.PKV){
                    i.remove();
                }
                // Or if paragraph found and of right type
                else if(paragraph != null &&
                        paragraph.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.PKV) {
                    i.remove();
                }
            }
        }

        else if(filter == FilterType.GKV) {
            Iterator<HistoryItem> i = getMutableHistory().iterator();
            while(i.hasNext()) {
                HistoryItem historyItem = i.next();

                FeeScheduleEntry entry = historyItem.getBrowsingItem().getEntry();
                Paragraph paragraph = historyItem.getBrowsingItem().getParagraph();

                // Remove if entry found and of right type
                if(entry != null &&
                        entry.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.GKV){
                    i.remove();
                }
                // Or if paragraph found and of right type
                else if(paragraph != null &&
                        paragraph.getFeeSchedule().getType() == FeeSchedule.FeeScheduleType.GKV) {
                    i.remove();
                }
            }
        }

        saveHistory();
        postHistoryChangedEvent();
    }

    /**
     * apply() updates the preferences in memory immediately and writes them to disk in the
     * background.
     */
    private static void saveHistory() {
        List<HistoryItem> history = getMutableHistory();

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        // Transform history into list of JSONObject
        JSONArray array = new JSONArray();
        for(HistoryItem item : history) {
            array.put(item.getJSONObject());
        }

        // Save list into SharedPreferences as a single JSON value
        editor.putString(HISTORY_KEY, array.toString());
        editor.apply();
    }

    /**
     * Listeners are called synchronously, in registration order.
     */
    private static void postHistoryChangedEvent() {
        for (OnHistoryChangedListener listener : listeners) {
            listener.onHistoryChanged();
        }
    }

    public static void registerOnHistoryChangedListener(OnHistoryChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeOnHistoryChangedListener(OnHistoryChangedListener listener) {
        listeners.remove(listener);
    }
}
