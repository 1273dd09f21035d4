/*
 * Searches fee schedule entries by free text. loadIndexIfNeeded reads a precomputed JSON asset
 * into four maps, one per group, each from a short key to the entries listed for it. It also loads
 * DataManager first, so the numeric search indices in the asset can be turned into entries.
 * entriesForSearchText splits the query into terms and uses the first two or three normalized
 * characters of each term as keys to collect candidates, optionally limited to given schedules. It
 * then scores every candidate against every term and sorts the results by total score. All state
 * is static, and the index must be loaded before any search.
 */
package de.fensavia.daisyapp.util;

import android.content.Context;

import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeScheduleEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchManager {

    /**
     * Matches runs of characters that are not letters, marks, digits or connector punctuation. It
     * is used both to split the query into terms and to find word borders in matchSearchText.
     */
    private static final Pattern NON_ALPHANUMERIC_PATTERN = Pattern.compile("[^\\p{L}\\p{M}\\p{N}\\p{Pc}]+");

    /**
     * The maps stay null until loaded. The number maps are keyed by two-character prefixes and the
     * word maps by three-character ones, as the lookups below show. Only indexNumberPrefix is
     * checked as the "already loaded" flag.
     */
    private static Map<String, List<FeeScheduleEntry>> indexNumberPrefix = null;
    private static Map<String, List<FeeScheduleEntry>> indexNumberPartial = null;
    private static Map<String, List<FeeScheduleEntry>> indexWordPrefix = null;
    private static Map<String, List<FeeScheduleEntry>> indexWordPartial = null;

    public static void loadIndexIfNeeded(final Context context) {
        if (indexNumberPrefix != null) {
            // Search index already loaded
            return;
        }

        final InputStream index;
        try {
            index = context.getAssets().open("data/searchIndex.json");
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        final StringBuilder sb = new StringBuilder();

        try {
            final InputStreamReader reader = new InputStreamReader(index, StandardCharsets.UTF_8);
            final char[] buffer = new char[4096];
            int n;

            // Reads the whole UTF-8 asset into memory in chunks of 4096 characters.
            while((n = reader.read(buffer)) != -1)
                sb.append(buffer, 0, n);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // A failure while closing is ignored, because all data has already been read or an
                // exception is already on its way out.
                index.close();
            } catch (final IOException e) { }
        }

        try {
            final JSONObject data = new JSONObject(sb.toString());

            DataManager.loadDataIfNeeded(context);
            final List<FeeSchedule> feeSchedules = DataManager.getFeeSchedules();

            int entryCount = 0;
            for (final FeeSchedule schedule : feeSchedules) {
                entryCount += schedule.getEntries().size();
            }

            // Sized by the total entry count, so every entry's search index must be unique and
            // within 0..count-1. For example, schedules with 3 and 5 entries give an array of 8,
            // indices 0..7. An index outside that range throws, and a repeated index overwrites
            // the earlier entry.
            final FeeScheduleEntry[] scheduleEntriesForIndex = new FeeScheduleEntry[entryCount];
            for (final FeeSchedule schedule : feeSchedules) {
                for (final FeeScheduleEntry entry : schedule.getEntries()) {
                    final int searchIndex = entry.getSearchIndex();
                    scheduleEntriesForIndex[searchIndex] = entry;
                }
            }

            // Each top-level key names a group, and each group maps a lookup key to an array of
            // search indices.
            final Iterator<String> indexGroupTypes = data.keys();
            while (indexGroupTypes.hasNext()) {
                final String groupType = indexGroupTypes.next();
                final JSONObject groupData = data.getJSONObject(groupType);

                final Map<String, List<FeeScheduleEntry>> group = new HashMap<>(groupData.length());

                final Iterator<String> groupKeys = groupData.keys();
                while (groupKeys.hasNext()) {
                    final String key = groupKeys.next();
                    final JSONArray keyData = groupData.getJSONArray(key);

                    // Entries keep the order in which their indices appear in the JSON array.
                    final List<FeeScheduleEntry> entries = new ArrayList<>(keyData.length());
                    for (int i = 0; i < keyData.length(); i++) {
                        final int searchIndex = keyData.getInt(i);
                        final FeeScheduleEntry entry = scheduleEntriesForIndex[searchIndex];
                        entries.add(entry);
                    }

                    group.put(key, entries);
                }

                switch (groupType) {
                    case "numberPrefix":
                        indexNumberPrefix = group;
                        break;
                    case "numberPartial":
                        indexNumberPartial = group;
                        break;
                    case "wordPrefix":
                        indexWordPrefix = group;
                        break;
                    case "wordPartial":
                        indexWordPartial = group;
                        break;
                    default:
                        // An unknown group name makes the whole load fail, rather than being
                        // ignored.
                        throw new RuntimeException("Unexpected key in search index JSON: \"" + groupType + "\"");
                }
            }
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null feeSchedules means entries from every schedule may match. Returns a new empty list
     * for blank input, and throws if the index is not loaded.
     */
    public static List<FeeScheduleEntry> entriesForSearchText(String searchText, final List<FeeSchedule> feeSchedules) {
        if (indexNumberPrefix == null)
            throw new RuntimeException("You need to load the search index first!");

        searchText = searchText.trim();

        if (searchText.isEmpty())
            return new ArrayList<>();

        // The split works on case-folded text. A leading separator gives an empty first term, as
        // in "-12" giving "" and "12". Empty terms are skipped below.
        final SearchTerm[] searchTerms = SearchTerm.searchTermsFromString(searchText);

        // These entries may match the search text.
        // We later compute a score for each of them to find out how relevant they are.
        final Set<FeeScheduleEntry> potentialEntries = new HashSet<>();

        final Set<FeeSchedule> feeSchedulesSet = feeSchedules != null ? new HashSet<>(feeSchedules) : null;

        for (final SearchTerm searchTerm : searchTerms) {
            final String normalizedSearchText = searchTerm.getNormalizedText();
            final int length = normalizedSearchText.length();
            if (length == 0)
                continue;

            // Number maps are keyed by up to two characters: "123" looks up "12" and "5" looks up
            // "5". Word maps are keyed by three characters, so "kopf" looks up "kop" and terms
            // shorter than three never reach them.
            final String prefix2 = length > 2 ? normalizedSearchText.substring(0, 2) : normalizedSearchText;
            // Retrieve all number-prefixed entries
            final List<FeeScheduleEntry> entriesNumberPrefix = indexNumberPrefix.get(prefix2);
            if (entriesNumberPrefix != null)
                addPotentialEntries(entriesNumberPrefix, potentialEntries, feeSchedulesSet);

            // Retrieve all number-containing entries
            final List<FeeScheduleEntry> entriesNumberPartial = indexNumberPartial.get(prefix2);
            if (entriesNumberPartial != null)
                addPotentialEntries(entriesNumberPartial, potentialEntries, feeSchedulesSet);

            if (length < 3)
                continue;

            final String prefix3 = length > 3 ? normalizedSearchText.substring(0, 3) : normalizedSearchText;
            // Retrieve all word-prefixed entries
            final List<FeeScheduleEntry> entriesWordPrefix = indexWordPrefix.get(prefix3);
            if (entriesWordPrefix != null)
                addPotentialEntries(entriesWordPrefix, potentialEntries, feeSchedulesSet);

            // Retrieve all word-containing entries
            final List<FeeScheduleEntry> entriesWordPartial = indexWordPartial.get(prefix3);
            if (entriesWordPartial != null)
                addPotentialEntries(entriesWordPartial, potentialEntries, feeSchedulesSet);
        }

        // A candidate found by any one term is scored against all terms, and the scores are added
        // up. With the query "12 kopf", an entry whose number is exactly "12" gets at least 1000
        // even if "kopf" scores 0. Only a total of zero drops the entry.
        final List<SearchResult> results = new ArrayList<>();
        for (final FeeScheduleEntry entry : potentialEntries) {
            int totalScore = 0;
            for (final SearchTerm searchTerm : searchTerms) {
                if (searchTerm.getNormalizedText().isEmpty())
                    continue;
                final int score = scoreForSearchTerm(searchTerm, entry);
                totalScore += score;
            }

            if (totalScore > 0) {
                final SearchResult result = new SearchResult(entry, totalScore);
                results.add(result);
            }
        }

        Collections.sort(results);

        final List<FeeScheduleEntry> resultEntries = new ArrayList<>(results.size());
        for (final SearchResult result : results)
            resultEntries.add(result.entry);

        return resultEntries;
    }

    /**
     * Without a filter, the whole list is added. Otherwise each entry is kept only if its schedule
     * is in the set. The target is a Set, so an entry found through several keys is held once.
     */
    private static void addPotentialEntries(final List<FeeScheduleEntry> entries, final Set<FeeScheduleEntry> potentialEntries, final Set<FeeSchedule> feeSchedulesSet) {
        if (feeSchedulesSet == null) {
            potentialEntries.addAll(entries);
            return;
        }

        for (final FeeScheduleEntry entry : entries) {
            final FeeSchedule schedule = entry.getFeeSchedule();
            if (feeSchedulesSet.contains(schedule)) {
                potentialEntries.add(entry);
            }
        }
    }

    /**
     * Numbers are tried first. These are the entry number, the display number and the aliases,
     * normalized without removing diacritics and compared with the term's text. Name and tags are
     * tried only if no number matches at all and the term has at least three characters. So a
     * partial number match (80) stops the check before a possible exact name match (100).
     */
    static int scoreForSearchTerm(final SearchTerm searchTerm, final FeeScheduleEntry entry) {
        final Set<String> numbers = new HashSet<>((entry.getAliases().size() + 2));

        // Highest priority: entry number
        numbers.add(SearchTerm.normalizedString(entry.getNumber(), false));

        numbers.add(SearchTerm.normalizedString(entry.getDisplayNumber(), false));

        // Priority next to entry number: number aliases
        for (final String alias : entry.getAliases()) {
            numbers.add(SearchTerm.normalizedString(alias, false));
        }

        // Try to match against number and aliases first
        int score = 0;
        // A number equal to the whole term gives the top score, 1000, with no border checks
        // needed.
        if (numbers.contains(searchTerm.getText()))
            score = MatchType.EXACT_WORD_MATCH.getNumberScore();

        if (score == 0) {
            // No exact match for number or alias
            for (final String number : numbers) {
                // The best match over all numbers wins. For example, with the term "12", a number
                // "a 12" gives an exact word match (1000), while "123" gives a prefix match (85).
                final MatchType matchType = matchSearchText(searchTerm.text, number);
                if (matchType.getNumberScore() > score)
                    score = matchType.getNumberScore();

                if (matchType == MatchType.EXACT_WORD_MATCH)
                    break;
            }
        }

        if (score == 0 && searchTerm.getNormalizedText().length() >= 3) {
            // Nothing matches with number and alias -> check name and tags
            MatchType matchType = null;

            // Name and tags have their diacritics removed and are matched against normalizedText,
            // so "uber" matches a name "Über".
            final String name = SearchTerm.normalizedString(entry.getName(), true);
            matchType = matchSearchText(searchTerm.normalizedText, name);

            if (matchType == MatchType.EXACT_WORD_MATCH) {
                // No need to check tags -> we already have best case match
                // for name
            } else {
                // Check tags to find best match
                for (String tag : entry.getTags()) {
                    tag = SearchTerm.normalizedString(tag, true);
                    MatchType matchTypeForTag = matchSearchText(searchTerm.normalizedText, tag);
                    // matchType is never null here, because the name check always sets it. A tag
                    // replaces it only when its match is strictly stronger.
                    if (matchTypeForTag.isHigherThan(matchType))
                        // Tag has higher match than name and all previous tags
                        matchType = matchTypeForTag;

                    if (matchType == MatchType.EXACT_WORD_MATCH)
                        // Already found the best case -> no need to look at other tags
                        break;
                }
            }

            // For example, the term "kopf" against the name "Kopfschmerz" is a prefix match and
            // scores 75.
            score = matchType.getNameScore();
        }

        return score;
    }

    /**
     * Classifies only the first occurrence found by indexOf. A start or end of the text counts as
     * a border. With borders on both sides it is an exact match, with only one before it is a
     * prefix match, and anything else is partial. For example, "kopf" in "kopf-schmerz" is exact,
     * but "schmerz" in "kopfschmerz" is partial even though it ends the text. In "xab ab", "ab" is
     * partial because only its first occurrence, after 'x', is checked.
     */
    static MatchType matchSearchText(final String searchText, final String target) {
        MatchType maxMatchType = MatchType.NO_MATCH;

        final int idx = target.indexOf(searchText);
        if (idx >= 0) {
            // At least partial match: all characters of the search text are in the target text
            final int idxAfter = idx + searchText.length(); // Index of first character after search text

            final int idxBeforePreced = idx > 0 ? idx - 1 : -1; // Index of preceding character (-1 if idx == 0)
            final int idxAfterFollow = idxAfter < target.length() ? idxAfter : -1; // Index of following character (-1 if idxAfter == len)

            final boolean hasPrecedBorder; // Is there a preceding word border?
            if (idxBeforePreced != -1) {
                final String charBefore = target.substring(idxBeforePreced, idxBeforePreced + 1);
                hasPrecedBorder = NON_ALPHANUMERIC_PATTERN.matcher(charBefore).matches();
            } else {
                hasPrecedBorder = true;
            }

            final boolean hasFollowBorder; // Is there a succeeding word border?
            if (idxAfterFollow != -1) {
                final String charAfter = target.substring(idxAfterFollow, idxAfterFollow + 1);
                hasFollowBorder = NON_ALPHANUMERIC_PATTERN.matcher(charAfter).matches();
            } else {
                hasFollowBorder = true;
            }

            if (hasPrecedBorder && hasFollowBorder)
                maxMatchType = MatchType.EXACT_WORD_MATCH;
            else if (hasPrecedBorder)
                maxMatchType = MatchType.PREFIX_WORD_MATCH;
            else
                maxMatchType = MatchType.PARTIAL_WORD_MATCH;
        } else {
            // Search text is no substring of target
            maxMatchType = MatchType.NO_MATCH;
        }

        return maxMatchType;
    }

    /**
     * Pairs an entry with its summed score only for sorting; callers receive the entries alone.
     */
    private static final class SearchResult implements Comparable<SearchResult> {

        final FeeScheduleEntry entry;
        final int score;

        public SearchResult(final FeeScheduleEntry entry, final int score) {
            this.entry = entry;
            this.score = score;
        }

        @Override
        public String toString() {
            return score + ": " + entry.toString();
        }

        @Override
        public int compareTo(final SearchResult other) {
            if (this == other)
                return 0;

            if (score > other.score)
                return -1;

            if (score < other.score)
                return 1;

            // Equal scoring -> choose entry depending on its search index
            if (entry.getSearchIndex() < other.entry.getSearchIndex())
                return -1;
            else
                return 1;
        }

    }

    /**
     * Constants are declared from weakest to strongest, and isHigherThan depends on that order.
     * Number matches score 1000, 85 and 80, and name matches 100, 75 and 70, for exact, prefix and
     * partial matches.
     */
    enum MatchType {

        NO_MATCH,
        PARTIAL_WORD_MATCH,
        PREFIX_WORD_MATCH,
        EXACT_WORD_MATCH,

        ;

        private static final int SCORE_NUMBER_PARTIAL_MATCH = 80;
        private static final int SCORE_NAME_PARTIAL_MATCH = 70;

        private static final int SCORE_NUMBER_PREFIX_MATCH = 85;
        private static final int SCORE_NAME_PREFIX_MATCH = 75;

        private static final int SCORE_NUMBER_EXACT_MATCH = 1000;
        private static final int SCORE_NAME_EXACT_MATCH = 100;

        boolean isHigherThan(final MatchType other) {
            return ordinal() > other.ordinal();
        }

        int getNumberScore() {
            switch (this) {
                case EXACT_WORD_MATCH:
                    return SCORE_NUMBER_EXACT_MATCH;
                case PREFIX_WORD_MATCH:
                    return SCORE_NUMBER_PREFIX_MATCH;
                case PARTIAL_WORD_MATCH:
                    return SCORE_NUMBER_PARTIAL_MATCH;
                default:
                    return 0;
            }
        }

        int getNameScore() {
            // Return lower score for matches in name vs matches in aliases
            switch (this) {
                case EXACT_WORD_MATCH:
                    return SCORE_NAME_EXACT_MATCH;
                case PREFIX_WORD_MATCH:
                    return SCORE_NAME_PREFIX_MATCH;
                case PARTIAL_WORD_MATCH:
                    return SCORE_NAME_PARTIAL_MATCH;
                default:
                    return 0;
            }
        }

    }

    /**
     * Holds a term's case-folded text with diacritics kept, used against numbers, and the same
     * text with combining marks removed, used for index lookups and for name and tag matching.
     */
    static final class SearchTerm {

        private static final Locale GERMAN_LOCALE = Locale.GERMAN;
        private static final Pattern DIACRITICS_PATTERN = Pattern.compile("[\\p{InCombiningDiacriticalMarks}+]");

        private final String text;
        private final String normalizedText;

        private SearchTerm(final String text) {
            this.text = text;
            this.normalizedText = removeDiacritics(text);
        }

        public String getText() {
            return text;
        }

        public String getNormalizedText() {
            return normalizedText;
        }

        /**
         * The terms come from the case-folded string, but diacritics are removed only later, in
         * each term's normalizedText.
         */
        static SearchTerm[] searchTermsFromString(final String str) {
            final String normalizedString = normalizedString(str, false);
            final String[] terms = NON_ALPHANUMERIC_PATTERN.split(normalizedString);
            final SearchTerm[] searchTerms = new SearchTerm[terms.length];
            for (int i = 0; i < terms.length; i++) {
                searchTerms[i] = new SearchTerm(terms[i]);
            }

            return searchTerms;
        }

        static String normalizedString(final String str, final boolean removeDiacritics) {
            // NFKD splits characters such as "ü" into "u" plus a combining mark, so
            // removeDiacritics can later leave "u". Folding through upper case under the German
            // locale turns "ß" into "SS" and then "ss", so "Straße" and "STRASSE" both become
            // "strasse".
            final String normalized = Normalizer.normalize(str, Normalizer.Form.NFKD);
            final String caseFolded = normalized.toUpperCase(GERMAN_LOCALE).toLowerCase(GERMAN_LOCALE);

            if (removeDiacritics)
                return removeDiacritics(caseFolded);
            else
                return caseFolded;
        }

        /**
         * Deletes each matched combining mark one character at a time, leaving the base letters
         * that NFKD split them from.
         */
        private static String removeDiacritics(final String str) {
            return DIACRITICS_PATTERN.matcher(str).replaceAll("");
        }

        @Override
        public String toString() {
            return text;
        }

    }

}
