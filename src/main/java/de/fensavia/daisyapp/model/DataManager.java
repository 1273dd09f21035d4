package de.fensavia.daisyapp.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The heart of the DAISYREFERENZPLUS app. Loads all the necessary data and acts as a central data
 * pool that the other model classes can rely on.
 */
public final class DataManager {
    private static final String TAG = DataManager.class.getCanonicalName();

    private static final String DAISY_VERSION_KEY = "version";
    private static final String DAISY_VERSION_SHORT_KEY = "short";
    private static final String DAISY_VERSION_LONG_KEY = "long";
    private static final String DAISY_VERSION_POINT_VALUES_UPDATED_KEY = "pointValuesUpdated";
    private static final String DAISY_WEB_URLS_KEY = "urls";
    private static final String WEBSITE_URL_KEY = "website";
    private static final String TERMS_URL_KEY = "terms";
    private static final String PRIVACY_URL_KEY = "privacy";
    private static final String FACEBOOK_URL_KEY = "facebook";
    private static final String FEE_SCHEDULES_KEY = "feeSchedules";

    /**
     * Holds the general version information for the app and the data.
     */
    public static final class DAISYVersion {
        /**
         * A shortened version number to be used in UI texts.
         */
        public final String shortVersion;

        /**
         * A full version number to be used in UI texts.
         */
        public final String longVersion;

        /**
         * The date when point values were last updated, as a String.
         */
        public final String pointValuesUpdated;

        /**
         * Creates a new DAISYREFERENZPLUS version.
         *
         * @param shortVersion        A shortened version number to be used in UI texts.
         * @param longVersion         A full version number to be used in UI texts.
         * @param pointValuesUpdated  The date when the point values were last updated, as a String.
         */
        public DAISYVersion(String shortVersion, String longVersion, String pointValuesUpdated) {
            this.shortVersion = shortVersion;
            this.longVersion = longVersion;
            this.pointValuesUpdated = pointValuesUpdated;
        }
    }

    /**
     * Holds all URLs which can be accessed online.
     */
    public static final class DAISYWebURLs {
        /**
         * The DAISYREFERENZPLUS website.
         */
        public final Uri website;

        /**
         * The DAISYREFERENZPLUS terms of use.
         */
        public final Uri terms;

        /**
         * The DAISYREFERENZPLUS privacy statement.
         */
        public final Uri privacy;

        /**
         * The DAISYREFERENZPLUS Facebook page.
         */
        public final Uri facebook;

        /**
         * Creates a new online URLs object.
         * @param website   The DAISYREFERENZPLUS website.
         * @param terms     The DAISYREFERENZPLUS terms of use.
         * @param privacy   The DAISYREFERENZPLUS privacy statement.
         * @param facebook  The DAISYREFERENZPLUS Facebook page.
         */
        public DAISYWebURLs(Uri website, Uri terms, Uri privacy, Uri facebook) {
            this.website = website;
            this.terms = terms;
            this.privacy = privacy;
            this.facebook = facebook;
        }
    }

    /**
     * Any IDs of entries need to have a standard format - this exception is thrown whenever this
     * constraint is not met.
     */
    public static final class InvalidEntryIdentifierException extends Exception {
        /**
         * A checked exception, so callers resolving identifiers from user input or links must
         * handle malformed or unknown ids.
         */
        public InvalidEntryIdentifierException(String message) {
            super(message);
        }
    }

    private static List<FeeSchedule> feeSchedules;
    private static Map<String, FeeSchedule> feeSchedulesByShortName;
    private static List<FeeSchedule> gkvFeeSchedules;
    private static List<FeeSchedule> pkvFeeSchedules;

    private static DAISYVersion daisyVersion;
    private static DAISYWebURLs daisyWebURLs;

    private static Map<String, Paragraph> paragraphsByPath;
    private static Map<Integer, Paragraph> paragraphsByIndex;


    /**
     * Loads all the required data files from the device's assets, unless they have already been
     * loaded.
     *
     * @param context The Android application context.
     */
    public static void loadDataIfNeeded(Context context) {
        // Already loaded?
        if (feeSchedules != null) return;
        Log.v(TAG, "Loading JSON");

        // Read file
        InputStream in;
        try {
            in = context.getAssets().open("data/index.json");
        } catch (IOException e) {
            // Missing or unreadable asset data is treated as fatal, since every getter depends on
            // it. The checked exception is wrapped so callers need no try block.
            throw new RuntimeException(e);
        }
        StringBuilder result = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            while (true) {
                // The reader is not closed itself. Closing the underlying stream in the finally
                // block is what releases the asset.
                int count = reader.read(buffer);
                // A read of -1 marks end of stream. Any other count, including zero, is appended
                // and the loop continues.
                if (count != -1) result.append(buffer, 0, count);
                else break;
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Failures on close are ignored.
            }
        }
        String jsonString = result.toString();
        Log.v(TAG, "JSON loaded");

        // parse it to POJOs
        try {
            JSONObject json = new JSONObject(jsonString);

            // Parse DAISY version object
            JSONObject jsonDaisyVersion = json.getJSONObject(DAISY_VERSION_KEY);
            daisyVersion = new DAISYVersion(
                    jsonDaisyVersion.getString(DAISY_VERSION_SHORT_KEY),
                    jsonDaisyVersion.getString(DAISY_VERSION_LONG_KEY),
                    jsonDaisyVersion.getString(DAISY_VERSION_POINT_VALUES_UPDATED_KEY)
            );

            // Parse web URLs object
            JSONObject jsonWebUrls = json.getJSONObject(DAISY_WEB_URLS_KEY);
            daisyWebURLs = new DAISYWebURLs(
                    Uri.parse(jsonWebUrls.getString(WEBSITE_URL_KEY)),
                    Uri.parse(jsonWebUrls.getString(TERMS_URL_KEY)),
                    Uri.parse(jsonWebUrls.getString(PRIVACY_URL_KEY)),
                    Uri.parse(jsonWebUrls.getString(FACEBOOK_URL_KEY))
            );

            // Parse fee schedules array
            JSONArray feeSchedulesJson = json.getJSONArray(FEE_SCHEDULES_KEY);
            // If an item throws while building a FeeSchedule, this list stays partly filled and
            // non-null, and later calls skip loading and see only the schedules read so far.
            feeSchedules = new ArrayList<>(feeSchedulesJson.length());
            for (int i = 0; i < feeSchedulesJson.length(); i++) {
                JSONObject item = feeSchedulesJson.getJSONObject(i);
                feeSchedules.add(new FeeSchedule(item));
            }
        } catch (JSONException ex) {
            // Any missing key or wrong JSON type aborts the load. Version, URLs and the fee
            // schedule array are all required.
            throw new RuntimeException(ex);
        }
    }


    /**
     * @return Returns the version information for the loaded data.
     */
    public static DAISYVersion getDaisyVersion() {
        // All getters require loadDataIfNeeded to have completed first. They throw instead of
        // loading lazily because no Context is available here.
        if (daisyVersion == null) throw new RuntimeException("You need to load the data first!");
        return daisyVersion;
    }


    /**
     * @return Returns the known URLs which can be accessed online.
     */
    public static DAISYWebURLs getDaisyWebURLs() {
        if (daisyWebURLs == null) throw new RuntimeException("You need to load the data first!");
        return daisyWebURLs;
    }


    /**
     * @return Returns all available fee schedules.
     */
    public static List<FeeSchedule> getFeeSchedules() {
        if (feeSchedules == null) throw new RuntimeException("You need to load the data first!");
        // Callers get a read-only view. It is not a copy, so it reflects the backing list.
        return Collections.unmodifiableList(feeSchedules);
    }


    /**
     * @return Returns all fee schedules of type GKV.
     */
    public static List<FeeSchedule> getGkvFeeSchedules() {
        // The GKV subset is built once from the loaded list and cached. It is not rebuilt if the
        // schedules change afterwards.
        if (gkvFeeSchedules == null) {
            gkvFeeSchedules = getFeeSchedules(FeeSchedule.FeeScheduleType.GKV);
        }
        return Collections.unmodifiableList(gkvFeeSchedules);
    }


    /**
     * @return Returns all fee schedules of type PKV.
     */
    public static List<FeeSchedule> getPkvFeeSchedules() {
        if (pkvFeeSchedules == null) {
            pkvFeeSchedules = getFeeSchedules(FeeSchedule.FeeScheduleType.PKV);
        }
        return Collections.unmodifiableList(pkvFeeSchedules);
    }


    /**
     * @param type The type of the fee schedules to get.
     * @return Returns all fee schedules of the given type.
     */
    private static List<FeeSchedule> getFeeSchedules(FeeSchedule.FeeScheduleType type) {
        // The local list shadows the static field of the same name. The filter keeps the original
        // schedule order.
        List<FeeSchedule> feeSchedules = new ArrayList<>();
        for (FeeSchedule feeSchedule : getFeeSchedules()) {
            if (feeSchedule.getType() == type) feeSchedules.add(feeSchedule);
        }
        // Wrapped here and wrapped again by the public getters. A second wrapper is harmless.
        return Collections.unmodifiableList(feeSchedules);
    }


    /**
     * @return Returns a map of all fee schedules using the short name IDs as keys.
     */
    public static Map<String, FeeSchedule> getFeeSchedulesByShortName() {
        if (feeSchedulesByShortName == null) {
            List<FeeSchedule> feeSchedules = getFeeSchedules();
            // If two schedules share a short name, the later one in the list replaces the earlier
            // in this map.
            feeSchedulesByShortName = new HashMap<>(feeSchedules.size());
            for (FeeSchedule feeSchedule : feeSchedules) {
                feeSchedulesByShortName.put(feeSchedule.getShortName(), feeSchedule);
            }
        }
        return Collections.unmodifiableMap(feeSchedulesByShortName);
    }


    /**
     * Returns the FeeSchedule corresponding to the provided short name id, null if no schedule can
     * be found.
     */
    public static FeeSchedule getFeeSchedule(String shortName) {
        // Returns null for an unknown short name or a null key, since HashMap accepts null keys.
        return getFeeSchedulesByShortName().get(shortName);
    }


    /**
     * Returns the FeeScheduleEntry corresponding to the given id or throws an exception if no such
     * entry can be found.
     */
    public static FeeScheduleEntry getFeeScheduleEntry(String identifier)
            throws InvalidEntryIdentifierException {
        // Strips every occurrence of the entry identifier prefix, not just a leading one, so
        // "<prefix>GOZ/1000" becomes "GOZ/1000". The remainder must split on "/" into exactly two
        // parts: schedule short name, then entry number.
        identifier = identifier.replace(FeeScheduleEntry.getIdentifierPrefix(), "");
        String[] identifierParts = identifier.split("/");
        // Zero, one or three and more parts all fail here, so "GOZ" and "GOZ/1/2" are rejected. A
        // trailing slash such as "GOZ/" yields one part, because split drops trailing empty
        // strings.
        if (identifierParts.length != 2)
            throw new InvalidEntryIdentifierException(
                    "Entry identifier '" + identifier + "' has invalid format");

        FeeSchedule feeSchedule = getFeeSchedule(identifierParts[0]);
        if (feeSchedule == null) throw new InvalidEntryIdentifierException(
                "Could not find schedule with shortname '" + identifierParts[0] +
                        "' for entry identifier '" + identifier + "'");

        // The entry number is looked up as a string exactly as given, so "1000" and "01000" are
        // different keys.
        FeeScheduleEntry feeScheduleEntry = feeSchedule.getEntriesByNumber().get(identifierParts[1]);
        if (feeScheduleEntry == null) throw new InvalidEntryIdentifierException(
                "Could not find entry in fee schedule '" + feeSchedule.getShortName() +
                        "' for entry identifier '" + identifier + "'");

        return feeScheduleEntry;
    }

    /**
     * @return Returns a map of all paragraphs using their paths as keys.
     */
    public static Map<String, Paragraph> getParagraphsByPath() {
        // Built once on first call. Schedules without a paragraph tree are skipped. Paths repeated
        // across schedules keep the one from the later schedule.
        if (paragraphsByPath == null) {
            paragraphsByPath = new HashMap<>();

            for (FeeSchedule schedule : getFeeSchedules()) {
                Paragraph root = schedule.getParagraphs();
                if (root == null) continue;
                paragraphsByPath.putAll(getParagraphsByPath(root));
            }
        }
        return Collections.unmodifiableMap(paragraphsByPath);
    }


    /**
     * @return Returns a map of all paragraphs using their indexes as keys.
     */
    public static Map<Integer, Paragraph> getParagraphsByIndex() {
        // Built once on first call, with the same last-one-wins rule for indexes shared between
        // schedules.
        if (paragraphsByIndex == null) {
            paragraphsByIndex = new HashMap<>();

            for (FeeSchedule schedule : getFeeSchedules()) {
                Paragraph root = schedule.getParagraphs();
                if (root == null) continue;
                paragraphsByIndex.putAll(getParagraphsByIndex(root));
            }
        }
        return Collections.unmodifiableMap(paragraphsByIndex);
    }


    /**
     * Returns the Paragraph corresponding to a given path or null if no paragraph can be found.
     */
    public static Paragraph getParagraph(String path) {
        return getParagraphsByPath().get(path);
    }


    /**
     * Returns the Paragraph corresponding to a given index or null if no paragraph can be found.
     */
    public static Paragraph getParagraph(int index) {
        return getParagraphsByIndex().get(index);
    }


    /**
     * Recursively fetches a paragraph and its sub-paragraphs to create a map of all contained
     * lowest level paragraphs identified by their path.
     * @param paragraph The paragraph to fetch the map for.
     * @return Returns a map of Paragraphs using the Paragraph path as key.
     */
    private static Map<String, Paragraph> getParagraphsByPath(Paragraph paragraph) {
        Map<String, Paragraph> contents = new HashMap<>();

        if (paragraph.getContent() != null) {
            for (Paragraph contained : paragraph.getContent()) {
                contents.putAll(getParagraphsByPath(contained));
            }
        } else if (paragraph.getPath() != null) {
            contents.put(paragraph.getPath(), paragraph);
        }

        return contents;
    }


    /**
     * Recursively fetches a paragraph and its sub-paragraphs to create a map of all contained
     * paragraphs identified by their index.
     * @param paragraph The paragraph to fetch the map for.
     * @return Returns a map of Paragraphs using the Paragraph index as key.
     */
    private static Map<Integer, Paragraph> getParagraphsByIndex(Paragraph paragraph) {
        Map<Integer, Paragraph> contents = new HashMap<>();

        // A null index is stored under the null key, which HashMap allows.
        contents.put(paragraph.getIndex(), paragraph);

        if (paragraph.getContent() != null) {
            for (Paragraph contained : paragraph.getContent()) {
                contents.putAll(getParagraphsByIndex(contained));
            }
        }

        return contents;
    }

}
