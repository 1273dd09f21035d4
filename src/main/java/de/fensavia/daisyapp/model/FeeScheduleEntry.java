/*
 * Holds one fee schedule item read from a compact JSON object: number, optional display number,
 * name, tag and alias sets, asset URLs for its page and optional comment, and a flag that
 * suppresses the calculator. The owning FeeSchedule constructs each entry and then links it to its
 * neighbours through setPreviousEntry and setNextEntry. The string "entry/" plus shortName, "/"
 * and number is its identity, driving equals, hashCode and parcelling, while favourite and note
 * state are delegated to FavoriteManager and NoteManager.
 */
package de.fensavia.daisyapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.fensavia.daisyapp.util.FavoriteManager;
import de.fensavia.daisyapp.util.NoteManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an entry in a fee schedule
 */
public final class FeeScheduleEntry implements Parcelable, NoteItem, FavoriteItem {

    /**
     * Short keys of the entry JSON; all but search index, number, name and path are optional.
     */
    private static final String SEARCH_INDEX_KEY = "s";
    private static final String NUMBER_KEY = "no";
    private static final String DISPLAY_NUMBER_KEY = "d";
    private static final String NAME_KEY = "n";
    private static final String TAGS_KEY = "t";
    private static final String ALIASES_KEY = "a";
    private static final String PATH_KEY = "u";
    private static final String COMMENT_PATH_KEY = "cu";
    private static final String NO_CALCULATOR_KEY = "nc";

    /**
     * Android's URL form for files in the app's assets folder, prepended to every page, comment
     * and calculator path.
     */
    private static final String URL_PREFIX = "file:///android_asset/";

    private final FeeSchedule feeSchedule;
    /**
     * Set by the FeeSchedule constructor; null at the ends of the list.
     */
    private FeeScheduleEntry previousEntry = null;
    private FeeScheduleEntry nextEntry = null;
    private final int searchIndex;
    private final String number;
    private final String displayNumber;
    private final String name;
    private final Set<String> tags;
    private final Set<String> aliases;
    private final String URL;
    private final String commentURL;
    private final boolean noCalculator;

    /**
     * Cached by getIdentifier.
     */
    private String identifier = null;

    public FeeScheduleEntry(JSONObject entry, FeeSchedule feeSchedule) throws JSONException {
        this.feeSchedule = feeSchedule;
        searchIndex = entry.getInt(SEARCH_INDEX_KEY);
        number = entry.getString(NUMBER_KEY);

        // Use the display number from the JSONObject if possible; otherwise fall back to the number
        final String jsonDisplayNumber = entry.optString(DISPLAY_NUMBER_KEY, "");
        displayNumber = jsonDisplayNumber.isEmpty() ? number : jsonDisplayNumber;

        name = entry.getString(NAME_KEY);

        // A missing array yields an empty immutable set, so getTags and getAliases never return
        // null.
        JSONArray tags = entry.optJSONArray(TAGS_KEY);
        if (tags != null) {
            this.tags = new HashSet<>(tags.length());
            for (int i = 0; i < tags.length(); i++) {
                this.tags.add(tags.getString(i));
            }
        } else {
            this.tags = Collections.emptySet();
        }

        JSONArray aliases = entry.optJSONArray(ALIASES_KEY);
        if (aliases != null) {
            this.aliases = new HashSet<>(aliases.length());
            for (int i = 0; i < aliases.length(); i++) {
                this.aliases.add(aliases.getString(i));
            }
        } else {
            this.aliases = Collections.emptySet();
        }

        // The page path is required; a missing or empty comment path leaves commentURL null.
        URL = URL_PREFIX + entry.getString(PATH_KEY);
        final String commentURL = entry.optString(COMMENT_PATH_KEY, "");
        if (commentURL.isEmpty()) {
            this.commentURL = null;
        } else {
            this.commentURL = URL_PREFIX + commentURL;
        }
        noCalculator = entry.optBoolean(NO_CALCULATOR_KEY, false);
    }

    public static String getIdentifierPrefix() {
        return "entry/";
    }

    @Override
    public String getIdentifier() {
        if (identifier == null) {
            // E.g. shortName "bema" and number "01" give "entry/bema/01"; computed once, since
            // both parts are final.
            identifier = getIdentifierPrefix() + getFeeSchedule().getShortName() + "/" + getNumber();
        }
        return identifier;
    }

    @Override
    public FeeSchedule getFeeSchedule() {
        return feeSchedule;
    }

    public FeeScheduleEntry getPreviousEntry() {
        return previousEntry;
    }

    /**
     * Protected so that, in a final class, only code in this package such as the FeeSchedule
     * constructor can link entries.
     */
    protected void setPreviousEntry(FeeScheduleEntry previousEntry) {
        this.previousEntry = previousEntry;
    }

    public FeeScheduleEntry getNextEntry() {
        return nextEntry;
    }

    protected void setNextEntry(FeeScheduleEntry nextEntry) {
        this.nextEntry = nextEntry;
    }

    public int getSearchIndex() {
        return searchIndex;
    }

    public String getNumber() {
        return number;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getName() {
        return name;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public String getURL() {
        return URL;
    }

    public String getCommentURL() {
        return commentURL;
    }

    public String getCalculatorURL() {
        if (!noCalculator && getFeeSchedule().getCalculator() != null) {
            StringBuilder sb = new StringBuilder(URL_PREFIX);
            sb.append(getFeeSchedule().getCalculator().path);
            sb.append("&nr=");
            sb.append(getNumber());
            String calculatorURLParameters = getFeeSchedule().getCalculatorURLParameters();
            if (calculatorURLParameters != null) {
                sb.append("&");
                sb.append(calculatorURLParameters);
            }
            sb.append("&slider=1");
            return sb.toString();
        }
        return null;
    }

    @Override
    public boolean isFavorite() {
        // Membership relies on the identifier-based equals below.
        return FavoriteManager.getFavorites().contains(this);
    }

    @Override
    public void setFavorite(boolean favorite) {
        if (favorite) {
            FavoriteManager.addEntry(this);
        } else {
            FavoriteManager.removeEntry(this);
        }
    }

    @Override
    public String getNote() {
        return NoteManager.getNoteTextForEntry(this);
    }

    @Override
    public void setNote(String note) {
        NoteManager.setNoteText(note, this);
    }

    /**
     * Compares identifiers, so entries with the same schedule shortName and number are equal even
     * across separately loaded instances.
     */
    @Override
    public boolean equals(Object entry) {
        if (this == entry) return true;
        if (entry == null || getClass() != entry.getClass()) return false;

        FeeScheduleEntry that = (FeeScheduleEntry) entry;

        return this.getIdentifier().equals(that.getIdentifier());
    }

    @Override
    public int hashCode() {
        return getIdentifier().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the identifier is parcelled; CREATOR asks DataManager for the matching entry, fails at
     * once on a missing string via requireNonNull, and rethrows an invalid identifier as
     * RuntimeException.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getIdentifier());
    }

    public static final Parcelable.Creator<FeeScheduleEntry> CREATOR = new Parcelable.Creator<FeeScheduleEntry>() {
        public FeeScheduleEntry createFromParcel(Parcel in) {
            String identifier = in.readString();
            try {
                return DataManager.getFeeScheduleEntry(Objects.requireNonNull(identifier));
            } catch (DataManager.InvalidEntryIdentifierException e) {
                throw new RuntimeException(e);
            }
        }

        public FeeScheduleEntry[] newArray(int size) {
            return new FeeScheduleEntry[size];
        }
    };

    /**
     * Shows the display number, which falls back to the number.
     */
    @Override
    public String toString() {
        return displayNumber;
    }
}
