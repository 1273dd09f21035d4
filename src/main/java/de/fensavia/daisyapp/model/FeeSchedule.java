/*
 * Loads one fee schedule from a JSON object: names, type, default point values per category,
 * display colours, an optional calculator setup, its list of entries and optional paragraphs. The
 * constructor creates each FeeScheduleEntry with a back-reference to this schedule and then chains
 * the entries as a doubly linked list in array order. User-adjusted point values live in private
 * SharedPreferences as one JSON dictionary keyed by shortName; getCustomPointValues loads and
 * caches them, migrating older per-category values for "bema" first, and setPointValue writes them
 * back. getPointValueForCategory and the calculator URL parameters read through that cache, while
 * equality and parcelling rest on shortName alone.
 */
package de.fensavia.daisyapp.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import de.fensavia.daisyapp.util.DaisyApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a fee schedule
 */
public final class FeeSchedule implements Parcelable {

    /**
     * The constants down to TYPE_KEY name fields of the fee schedule JSON read by the constructor;
     * the last three belong to the stored preferences.
     */
    private static final String PARAGRAPHS_KEY = "paragraphs";
    private static final String COMMENT_BUTTON_TITLE_KEY = "commentButtonTitle";
    private static final String CALCULATOR_KEY = "calculator";
    private static final String CALCULATOR_PATH_KEY = "path";
    private static final String CALCULATOR_CONFIG_TITLE_KEY = "configTitle";
    private static final String CALCULATOR_OVERRIDE_CONFIG_TITLES_KEY = "overrideConfigTitles";
    private static final String ENTRIES_TITLE_KEY = "entriesTitle";
    private static final String ENTRIES_KEY = "entries";
    private static final String POINT_VALUES_KEY = "pointValues";
    private static final String COLOR_KEY = "color";
    private static final String LIGHT_COLOR_KEY = "lightColor";
    private static final String COLOR_RED_KEY = "r";
    private static final String COLOR_GREEN_KEY = "g";
    private static final String COLOR_BLUE_KEY = "b";
    private static final String NAME_KEY = "name";
    private static final String COMPACT_NAME_KEY = "compactName";
    private static final String SHORT_NAME_KEY = "shortName";
    private static final String NAME_FOR_ENTRY_KEY = "nameForEntry";
    private static final String TYPE_KEY = "type";
    /**
     * Used as the name of the SharedPreferences file opened by getSharedPreferences; that one file
     * holds the older per-category values, the migration flag and the per-schedule dictionary.
     */
    private static final String LEGACY_POINT_VALUES_KEY = "PointValues";
    /**
     * Boolean flag written once the legacy values have been copied into the dictionary, so later
     * loads skip the migration.
     */
    private static final String LEGACY_POINT_VALUE_MIGRATION_COMPLETED_KEY = "LegacyPointValueMigrationCompleted";
    /**
     * Holds a JSON string mapping each schedule's shortName to an object of category keys and
     * values, e.g. {"bema":{"pw_allgemein":"1.05"}} as written by the migration.
     */
    private static final String POINT_VALUES_BY_FEE_SCHEDULE_KEY = "PointValuesByFeeSchedule";
    /**
     * Created on first use by getSharedPreferences and shared by every FeeSchedule instance.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Categories of point values; toString and fromString translate between the constants and the
     * string keys used both in the fee schedule JSON and in the stored preferences.
     */
    public enum PointValueCategory {
        GENERAL, PROPHYLAXIS, KFO, ZE;

        private static final String GENERAL_STRING = "pw_allgemein";
        private static final String PROPHYLAXIS_STRING = "pw_pro";
        private static final String KFO_STRING = "pw_kfo";
        private static final String ZE_STRING = "pw_ze";

        @Override
        public String toString() {
            switch (this) {
                case GENERAL:
                    return GENERAL_STRING;
                case PROPHYLAXIS:
                    return PROPHYLAXIS_STRING;
                case KFO:
                    return KFO_STRING;
                case ZE:
                    return ZE_STRING;
            }
            return super.toString();
        }

        /**
         * Inverse of toString; returns null for any unrecognised string, and a null argument
         * throws NullPointerException because a switch on a String dereferences it.
         */
        public static PointValueCategory fromString(String string) {
            switch (string) {
                case GENERAL_STRING:
                    return GENERAL;
                case PROPHYLAXIS_STRING:
                    return PROPHYLAXIS;
                case KFO_STRING:
                    return KFO;
                case ZE_STRING:
                    return ZE;
            }
            return null;
        }
    }

    /**
     * Schedule types; toString and fromString translate to and from the lowercase strings in the
     * JSON "type" field.
     */
    public enum FeeScheduleType {
        GKV, PKV;

        private static final String GKV_STRING = "gkv";
        private static final String PKV_STRING = "pkv";

        @Override
        public String toString() {
            switch (this) {
                case GKV:
                    return GKV_STRING;
                case PKV:
                    return PKV_STRING;
            }
            return super.toString();
        }

        /**
         * Unlike PointValueCategory.fromString, comparing from the constant side makes a null
         * argument return null instead of throwing.
         */
        public static FeeScheduleType fromString(String string) {
            if (GKV_STRING.equals(string)) {
                return GKV;
            }
            if (PKV_STRING.equals(string)) {
                return PKV;
            }
            return null;
        }
    }

    /**
     * Opens the private preferences file on the first call and reuses it afterwards; throws a
     * RuntimeException if DaisyApplication has no application context yet, so point values can
     * only be read or written once that context exists.
     */
    private static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            Context context = DaisyApplication.getAppContext();
            if (context == null) throw new RuntimeException("Could not get application context");
            sharedPreferences = context.getSharedPreferences(LEGACY_POINT_VALUES_KEY, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Immutable holder for the optional calculator section: page path, a default config title and
     * per-category title overrides.
     */
    public static final class Calculator {

        public final String path;
        public final String configTitle;
        public final Map<PointValueCategory, String> overrideConfigTitles;

        public Calculator(String path, String configTitle, Map<PointValueCategory, String> overrideConfigTitles) {
            this.path = path;
            this.configTitle = configTitle;
            this.overrideConfigTitles = overrideConfigTitles;
        }

        /**
         * Per-category lookup with fallback: a category without an override, e.g. KFO when only
         * GENERAL is overridden, gets the shared configTitle.
         */
        public String getConfigTitleForPointValueCategory(PointValueCategory pointValueCategory) {
            String configTitle = overrideConfigTitles.get(pointValueCategory);
            if (configTitle == null) return this.configTitle;
            return configTitle;
        }
    }

    private final String name;
    private final String compactName;
    private final String shortName;
    private final String nameForEntry;
    private final FeeScheduleType type;
    /**
     * Point values as shipped in the JSON; unmodifiable after construction and the fallback for
     * any category without a custom value.
     */
    private final Map<PointValueCategory, BigDecimal> defaultPointValues;
    /**
     * Cache of the user's custom values for this schedule; null means not loaded yet or nothing
     * stored, and in the latter case each getCustomPointValues call reads preferences again.
     */
    private Map<PointValueCategory, BigDecimal> pointValues = null;
    private final int color;
    private final int lightColor;
    private final String commentButtonTitle;
    private final Calculator calculator;
    private final String entriesTitle;
    private final List<FeeScheduleEntry> entries;
    /**
     * Built lazily by getEntriesByNumber.
     */
    private Map<String, FeeScheduleEntry> entriesByNumber = null;
    /**
     * Null when the JSON has no paragraphs key.
     */
    private final Paragraph paragraphs;

    /**
     * Required keys are read with get* methods and throw JSONException when missing;
     * commentButtonTitle, calculator and paragraphs are optional.
     */
    public FeeSchedule(JSONObject feeSchedule) throws JSONException {
        name = feeSchedule.getString(NAME_KEY);
        compactName = feeSchedule.getString(COMPACT_NAME_KEY);
        shortName = feeSchedule.getString(SHORT_NAME_KEY);
        nameForEntry = feeSchedule.getString(NAME_FOR_ENTRY_KEY);
        // An unknown type string leaves type null, which getCalculatorURLParameters treats like
        // any non-GKV type.
        type = FeeScheduleType.fromString(feeSchedule.getString(TYPE_KEY));

        JSONObject pointValues = feeSchedule.getJSONObject(POINT_VALUES_KEY);
        Map<PointValueCategory, BigDecimal> defaultPointValues = new HashMap<>(pointValues.length());
        Iterator<String> pointValuesIterator = pointValues.keys();
        while (pointValuesIterator.hasNext()) {
            String pointValue = pointValuesIterator.next();
            // Each value is read via getString and parsed with new BigDecimal(String), which keeps
            // the decimal digits exactly as written instead of going through double.
            BigDecimal value = new BigDecimal(pointValues.getString(pointValue));
            defaultPointValues.put(PointValueCategory.fromString(pointValue), value);
        }
        this.defaultPointValues = Collections.unmodifiableMap(defaultPointValues);

        JSONObject color = feeSchedule.getJSONObject(COLOR_KEY);
        // Color.rgb packs the three 0–255 components into an opaque ARGB int.
        this.color = Color.rgb(color.getInt(COLOR_RED_KEY), color.getInt(COLOR_GREEN_KEY), color.getInt(COLOR_BLUE_KEY));

        JSONObject lightColor = feeSchedule.getJSONObject(LIGHT_COLOR_KEY);
        this.lightColor = Color.rgb(lightColor.getInt(COLOR_RED_KEY), lightColor.getInt(COLOR_GREEN_KEY), lightColor.getInt(COLOR_BLUE_KEY));

        String commentButtonTitle = feeSchedule.optString(COMMENT_BUTTON_TITLE_KEY, "");
        // An absent and an empty title both become null, so callers test for null only.
        this.commentButtonTitle = commentButtonTitle.isEmpty() ? null : commentButtonTitle;

        JSONObject calculator = feeSchedule.optJSONObject(CALCULATOR_KEY);
        if (calculator == null) {
            this.calculator = null;
        } else {
            Map<PointValueCategory, String> overrideConfigTitles = new HashMap<>();
            // Once a calculator object is present its overrideConfigTitles object is required; an
            // empty object gives no overrides.
            JSONObject jsonOverrideConfigTitles = calculator.getJSONObject(CALCULATOR_OVERRIDE_CONFIG_TITLES_KEY);
            Iterator<String> jsonOverrideConfigTitlesIterator = jsonOverrideConfigTitles.keys();
            while (jsonOverrideConfigTitlesIterator.hasNext()) {
                String pointValue = jsonOverrideConfigTitlesIterator.next();
                String configTitle = jsonOverrideConfigTitles.getString(pointValue);
                overrideConfigTitles.put(PointValueCategory.fromString(pointValue), configTitle);
            }
            this.calculator = new Calculator(calculator.getString(CALCULATOR_PATH_KEY),
                    calculator.getString(CALCULATOR_CONFIG_TITLE_KEY), overrideConfigTitles);
        }

        entriesTitle = feeSchedule.getString(ENTRIES_TITLE_KEY);

        JSONArray jsonEntries = feeSchedule.getJSONArray(ENTRIES_KEY);
        entries = new ArrayList<>(jsonEntries.length());
        for (int i = 0; i < jsonEntries.length(); i++) {
            JSONObject entry = jsonEntries.getJSONObject(i);
            // The entry constructor only stores this reference and reads nothing from it, so
            // handing over the schedule before this constructor finishes leaves the entry
            // complete.
            entries.add(new FeeScheduleEntry(entry, this));
        }

        // Set cross-references between entries in a linked list structure so that it is possible
        // to get the previous/next entry for each entry in constant time
        FeeScheduleEntry lastEntry = null;
        for (FeeScheduleEntry entry : entries) {
            entry.setPreviousEntry(lastEntry);
            if (lastEntry != null) {
                lastEntry.setNextEntry(entry);
            }
            // After the loop the first entry keeps a null previous entry and the last a null next
            // entry, marking both ends of the chain.
            lastEntry = entry;
        }

        if (feeSchedule.has(PARAGRAPHS_KEY)) {
            paragraphs = new Paragraph(feeSchedule.getJSONObject(PARAGRAPHS_KEY), this);
        } else {
            paragraphs = null;
        }
    }

    public String getName() {
        return name;
    }

    public String getCompactName() {
        return compactName;
    }

    public String getEntriesTitle() {
        return entriesTitle;
    }

    public String getNameForEntry() {
        return nameForEntry;
    }

    public String getShortName() {
        return shortName;
    }

    public FeeScheduleType getType() {
        return type;
    }

    /**
     * Returns the unmodifiable map built in the constructor.
     */
    public Map<PointValueCategory, BigDecimal> getDefaultPointValues() {
        return defaultPointValues;
    }

    /**
     * False both when nothing is stored and when the stored map for this schedule is empty, e.g.
     * after every custom value was reset to its default.
     */
    public boolean hasCustomPointValues() {
        return getCustomPointValues() != null && getCustomPointValues().size() > 0;
    }

    public BigDecimal getDefaultPointValueForCategory(PointValueCategory category) {
        return defaultPointValues.get(category);
    }

    /**
     * Custom value wins per category: with defaults {GENERAL: 1.0, KFO: 0.9} and custom {KFO:
     * 0.95}, GENERAL gives 1.0 and KFO gives 0.95; a category in neither map gives null.
     */
    public BigDecimal getPointValueForCategory(PointValueCategory category) {
        final Map<PointValueCategory, BigDecimal> pointValues = getCustomPointValues();
        if (pointValues != null) {
            BigDecimal value = pointValues.get(category);
            if (value != null) {
                return value;
            }
        }
        return getDefaultPointValues().get(category);
    }

    /**
     * Returns the cached map if loaded; otherwise runs the legacy migration when due and then
     * reads this schedule's entry from the stored dictionary. Returns null when no dictionary
     * exists, it has no entry for this shortName, or JSON parsing fails. The returned map is the
     * cache itself, which setPointValue changes in place.
     */
    public Map<PointValueCategory, BigDecimal> getCustomPointValues() {
        if (pointValues == null) {
            // Cached point values not found; read them from shared preferences
            SharedPreferences pref = getSharedPreferences();
            SharedPreferences.Editor editor = pref.edit();

            // Migrate previous point values to new format (per fee schedule); only done for the
            // fee schedule with shortName "bema".
            //
            // Previous point values were stored in SharedPreferences under the key given by "LEGACY_POINT_VALUES_KEY"
            if (shortName.equals("bema") && !pref.getBoolean(LEGACY_POINT_VALUE_MIGRATION_COMPLETED_KEY, false)) {
                // This map only feeds the JSON written below; the dictionary read that follows the
                // migration replaces it.
                pointValues = new HashMap<>(PointValueCategory.values().length);

                // Old point value format: Map of <PointValueCategory.String, BigDecimal.String> key-value pairs
                Map<String, ?> oldPointValues = pref.getAll();
                for (Map.Entry<String, ?> entry : oldPointValues.entrySet()) {
                    PointValueCategory category = PointValueCategory.fromString(entry.getKey());
                    if (category == null) continue;
                    // Only String values are taken, as the older format stored each decimal as a
                    // string.
                    if (entry.getValue() instanceof String) {
                        BigDecimal value = new BigDecimal((String) entry.getValue());
                        if (value.compareTo(BigDecimal.ZERO) > 0) {
                            // Insert old point value into new map; non-positive values are skipped
                            pointValues.put(category, value);
                        }
                    }
                }

                try {
                    JSONObject jsonPointValues = new JSONObject();
                    for (Map.Entry<PointValueCategory, BigDecimal> entry : pointValues.entrySet()) {
                        jsonPointValues.put(entry.getKey().toString(), entry.getValue().toString());
                    }

                    // Entries of other schedules already in the dictionary are kept; only this
                    // schedule's key is replaced.
                    String jsonStringDictionary = pref.getString(POINT_VALUES_BY_FEE_SCHEDULE_KEY, null);
                    JSONObject jsonDictionary;
                    if (jsonStringDictionary == null) {
                        jsonDictionary = new JSONObject();
                    } else {
                        jsonDictionary = new JSONObject(jsonStringDictionary);
                    }
                    jsonDictionary.put(shortName, jsonPointValues);

                    // Save migrated point values in new format (point values by fee schedule)
                    editor.putString(POINT_VALUES_BY_FEE_SCHEDULE_KEY, jsonDictionary.toString());
                    editor.putBoolean(LEGACY_POINT_VALUE_MIGRATION_COMPLETED_KEY, true);
                    // apply writes to disk asynchronously but updates the in-memory preferences at
                    // once, so the getString below already sees the migrated dictionary.
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Normal load path, also reached right after a completed migration.
            String jsonStringDictionary = pref.getString(POINT_VALUES_BY_FEE_SCHEDULE_KEY, null);
            if (jsonStringDictionary == null) return null;

            try {
                JSONObject jsonDictionary = new JSONObject(jsonStringDictionary);
                // Null when this schedule has no stored entry, which leaves the cache null.
                JSONObject jsonPointValues = jsonDictionary.optJSONObject(shortName);
                if (jsonPointValues == null) return null;

                Map<PointValueCategory, BigDecimal> newCustomPointValues = new HashMap<>();
                Iterator<String> it = jsonPointValues.keys();
                while (it.hasNext()) {
                    String currentStringCategory = it.next();
                    newCustomPointValues.put(PointValueCategory.fromString(currentStringCategory),
                            new BigDecimal(jsonPointValues.getString(currentStringCategory)));
                }

                // Only a fully parsed map replaces the cache; a parse error returns null and keeps
                // the cache unset.
                pointValues = newCustomPointValues;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return pointValues;
    }

    /**
     * A value equal to the default by compareTo, so 1.0 and 1.00 match, drops the category's
     * override instead of storing it; any other value is added or replaced. The whole map for this
     * schedule is then written under shortName in the shared dictionary, leaving other schedules'
     * entries untouched, and becomes the cache.
     */
    public void setPointValue(BigDecimal pointValue, PointValueCategory pointValueCategory) {
        BigDecimal defaultValue = getDefaultPointValueForCategory(pointValueCategory);
        final Map<PointValueCategory, BigDecimal> customPointValues = getCustomPointValues();
        // When values already exist this is the cached map itself, so the change below applies to
        // it directly.
        Map<PointValueCategory, BigDecimal> newCustomPointValues = customPointValues != null
                ? customPointValues : new HashMap<>();
        if (pointValue.compareTo(defaultValue) == 0) {
            // Value has been reset to default
            newCustomPointValues.remove(pointValueCategory);
        } else {
            newCustomPointValues.put(pointValueCategory, pointValue);
        }

        try {
            JSONObject jsonPointValues = new JSONObject();
            for (PointValueCategory category : newCustomPointValues.keySet()) {
                jsonPointValues.put(category.toString(), newCustomPointValues.get(category));
            }

            SharedPreferences pref = getSharedPreferences();
            String jsonStringDictionary = pref.getString(POINT_VALUES_BY_FEE_SCHEDULE_KEY, null);
            JSONObject jsonDictionary;
            if (jsonStringDictionary == null) {
                jsonDictionary = new JSONObject();
            } else {
                jsonDictionary = new JSONObject(jsonStringDictionary);
            }
            jsonDictionary.put(shortName, jsonPointValues);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(POINT_VALUES_BY_FEE_SCHEDULE_KEY, jsonDictionary.toString());
            // apply persists asynchronously; later reads on this instance use the cache assigned
            // below.
            editor.apply();

            pointValues = newCustomPointValues;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getColor() {
        return color;
    }

    public int getLightColor() { return lightColor; }

    public String getCommentButtonTitle() {
        return commentButtonTitle;
    }

    /**
     * Each call wraps the list in a new read-only view, so callers cannot add or remove entries.
     */
    public List<FeeScheduleEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Built on the first call from the entries in list order; if two entries share a number the
     * later one is kept, since put replaces the earlier mapping.
     */
    public Map<String, FeeScheduleEntry> getEntriesByNumber() {
        if (entriesByNumber == null) {
            entriesByNumber = new HashMap<>(getEntries().size());
            for (FeeScheduleEntry entry : getEntries()) {
                entriesByNumber.put(entry.getNumber(), entry);
            }
        }
        return Collections.unmodifiableMap(entriesByNumber);
    }

    public Paragraph getParagraphs() {
        return paragraphs;
    }

    public Calculator getCalculator() {
        return calculator;
    }

    /**
     * Only GKV schedules pass custom point values to the calculator; for PKV or a null type this
     * returns null.
     */
    public String getCalculatorURLParameters() {
        String calculatorURLParameters = null;
        if (getType() == FeeScheduleType.GKV) {
            calculatorURLParameters = getParameterStringForURL();
        }
        return calculatorURLParameters;
    }

    /**
     * Joins the custom values as category=value pairs, e.g. {GENERAL: 1.05, KFO: 0.9} gives
     * "pw_allgemein=1.05&pw_kfo=0.9", with pair order following the HashMap. toPlainString avoids
     * exponent forms such as 1E+1. Returns null when nothing is stored or the map is empty.
     */
    private String getParameterStringForURL() {
        StringBuilder sb = new StringBuilder();
        if (getCustomPointValues() != null) {
            for (Map.Entry<FeeSchedule.PointValueCategory, BigDecimal> entry : getCustomPointValues().entrySet()) {
                sb.append(entry.getKey().toString());
                sb.append("=");
                sb.append(entry.getValue().toPlainString());
                sb.append("&");
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing "&" left after the last pair.
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return null;
    }


    /**
     * Two schedules are equal exactly when their shortNames are, matching hashCode and the
     * parcelled form.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        FeeSchedule that = (FeeSchedule) other;

        return shortName.equals(that.shortName);
    }

    @Override
    public int hashCode() {
        return shortName.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only shortName is written; CREATOR resolves it through DataManager's map of loaded
     * schedules, so the parcel carries no schedule data and yields whatever instance that map
     * holds for the name.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(shortName);
    }

    public static final Parcelable.Creator<FeeSchedule> CREATOR = new Parcelable.Creator<FeeSchedule>() {
        public FeeSchedule createFromParcel(Parcel in) {
            String shortName = in.readString();
            return DataManager.getFeeSchedulesByShortName().get(shortName);
        }

        public FeeSchedule[] newArray(int size) {
            return new FeeSchedule[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }
}
