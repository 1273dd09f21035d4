/*
 * Keeps the user's ordered favorites list in memory, loaded lazily from one JSON array of
 * identifier strings in private SharedPreferences and rewritten in full after each change.
 * getMutableFavorites is the single way in to the cached list. addEntry, moveEntry and removeEntry
 * change that list and then call saveFavorites, and addEntry and removeEntry also notify
 * registered listeners. Outside callers only get a read-only view. All state is static, so one
 * list and one listener set are shared across the process.
 */
package de.fensavia.daisyapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FavoriteItem;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.Paragraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class FavoriteManager {

    /**
     * Opened on first use from the application context. The preferences file name and the stored
     * key are both "Favorites".
     */
    private static SharedPreferences sharedPreferences = null;
    private static final String FAVORITES_KEY = "Favorites";

    /**
     * Null until the first read and never null after it, so loading from preferences happens at
     * most once per process.
     */
    @Nullable
    private static List<FavoriteItem> favorites = null;

    /**
     * Listeners are held strongly until removeOnFavoritesChangedListener is called for them.
     */
    private static final List<OnFavoritesChangedListener> listeners = new ArrayList<>();

    public interface OnFavoritesChangedListener {
        void onFavoritesChanged();
    }

    /**
     * Throws a RuntimeException if the application context is not available yet, so no favorites
     * method may run before it is set.
     */
    private static SharedPreferences getSharedPreferences() {
        if(sharedPreferences == null) {
            @Nullable Context ctx = DaisyApplication.getAppContext();
            if(ctx == null) {
                throw new RuntimeException("Could not get application context");
            }
            sharedPreferences = ctx.getSharedPreferences(FAVORITES_KEY, Context.MODE_PRIVATE);
        }

        return sharedPreferences;
    }

    private static List<FavoriteItem> getMutableFavorites() {
        if(favorites == null) {
            // A missing key gives null, which skips parsing and falls through to the empty list
            // below.
            String favoritesJSON = getSharedPreferences().getString(FAVORITES_KEY, null);
            if(favoritesJSON != null) {
                try {
                    JSONArray array = new JSONArray(favoritesJSON);
                    // The list is assigned before the items are parsed, so a JSONException partway
                    // through keeps the items read so far.
                    favorites = new ArrayList<>(array.length());
                    for(int i=0; i<array.length(); i++) {
                        @Nullable String identifier = array.getString(i);

                        // identifier can be any entry type, so it needs to be checked in order
                        try {
                            // An identifier the DataManager rejects is skipped. The favorite then
                            // drops out of the list and is gone from storage at the next save.
                            @Nullable FavoriteItem favorite;
                            // The fee schedule prefix is tested before the paragraph prefix, and
                            // an identifier matching neither is still looked up as a fee schedule
                            // entry. Paragraphs are looked up by the identifier with the prefix
                            // text removed, while entries get the full string.
                            if(identifier.startsWith(FeeScheduleEntry.getIdentifierPrefix())) {
                                favorite = DataManager.getFeeScheduleEntry(identifier);
                            }
                            else if(identifier.startsWith(Paragraph.getIdentifierPrefix())) {
                                favorite = DataManager.getParagraph(identifier.replace(Paragraph.getIdentifierPrefix(), ""));
                            }
                            else{
                                // otherwise it is treated as a fee schedule entry
                                favorite = DataManager.getFeeScheduleEntry(identifier);
                            }
                            favorites.add(favorite);
                        }
                        catch (DataManager.InvalidEntryIdentifierException e) {
                            // just ignore, nothing to do in this case
                        }
                    }
                } catch (JSONException e) {
                    // Item list not in the expected format, ignore
                }
            }

            if(favorites == null) {
                // No items loaded from shared prefs
                favorites = new ArrayList<>();
            }
        }

        return favorites;
    }


    /**
     * The view follows later changes to the cached list but throws if a caller tries to modify it.
     */
    public static List<FavoriteItem> getFavorites() {
        return Collections.unmodifiableList(getMutableFavorites());
    }

    /**
     * Removal uses equals, so re-adding an existing favorite moves it to the front instead of
     * duplicating it. For example, [A,B,C] plus B gives [B,A,C].
     */
    public static void addEntry(@NonNull FavoriteItem favorite) {
        List<FavoriteItem> favorites = getMutableFavorites();

        // If favorite already exists, we remove it
        favorites.remove(favorite);
        // Insert entry at 0 position
        favorites.add(0, favorite);

        saveFavorites();
        postFavoritesChangedEvent();
    }

    /**
     * newIndex is the position in the resulting list and must lie between 0 and size-1. For
     * example, moving A to 2 in [A,B,C] removes index 0, giving [B,C], then inserts at 2, giving
     * [B,C,A]. The new order is saved, but no change event is posted.
     */
    public static void moveEntry(@NonNull FavoriteItem entryToMove, int newIndex) {
        List<FavoriteItem> favorites = getMutableFavorites();
        int oldIndex = favorites.indexOf(entryToMove);
        if(oldIndex == -1) {
            // Entry not in favorites list
            throw new IllegalArgumentException("Provided entry is not in favorites list: " + entryToMove.getIdentifier());
        }

        if(newIndex != oldIndex) {
            favorites.remove(oldIndex);
            favorites.add(newIndex, entryToMove);
            saveFavorites();
        }
    }

    /**
     * Saves and notifies listeners even when the item was not in the list.
     */
    public static void removeEntry(@NonNull FavoriteItem entryToRemove) {
        List<FavoriteItem> favorites = getMutableFavorites();
        favorites.remove(entryToRemove);

        saveFavorites();
        postFavoritesChangedEvent();
    }

    /**
     * Rewrites the whole list on every call. apply() updates the preferences in memory at once and
     * writes to disk in the background.
     */
    private static void saveFavorites() {
        List<FavoriteItem> favorites = getMutableFavorites();

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        // Transform favorites into list of identifier strings
        List<String> identifiers = new ArrayList<>(favorites.size());
        for(FavoriteItem favorite : favorites) {
            // These identifiers are the only stored form, so they must carry the prefixes the
            // loader above checks for.
            identifiers.add(favorite.getIdentifier());
        }

        // Save list into SharedPreferences as a single JSON value
        editor.putString(FAVORITES_KEY, (new JSONArray(identifiers).toString()));
        editor.apply();
    }

    public static void registerOnFavoritesChangedListener(OnFavoritesChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeOnFavoritesChangedListener(OnFavoritesChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the calling thread, in registration order.
     */
    private static void postFavoritesChangedEvent() {
        for (OnFavoritesChangedListener listener : listeners) {
            listener.onFavoritesChanged();
        }
    }
}
