/*
 * Describes one page the app can show: either one page type of a fee schedule entry, or a data
 * paragraph served from the app's bundled assets. Each item is reduced to a path string, and the
 * String constructor rebuilds an item from that path by looking up the schedule, entry or
 * paragraph in DataManager. Parcelling writes only that path, and unparcelling calls the String
 * constructor, so DataManager must already hold the data. getURL picks the entry's URL for the
 * page type, or the asset URL built for data items.
 */
package de.fensavia.daisyapp.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public final class BrowsingItem implements Parcelable {
    public static final class InvalidPathException extends Exception {
        public InvalidPathException(String message) {
            super(message);
        }
    }

    /**
     * Each page type maps to a short path token; DATA uses the prefix that marks asset-backed
     * paths.
     */
    public enum PageType {
        REGULAR,
        COMMENT,
        CALCULATOR,
        DATA;

        private final static String REGULAR_STRING = "l";
        private final static String COMMENT_STRING = "h";
        private final static String COMMENT_ALTERNATIVE_STRING = "k";
        private final static String CALCULATOR_STRING = "r";
        private final static String DATA_STRING = "data";

        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case REGULAR:
                    return REGULAR_STRING;
                case COMMENT:
                    return COMMENT_STRING;
                case CALCULATOR:
                    return CALCULATOR_STRING;
                case DATA:
                    return DATA_STRING;
            }
            // Reached only if a constant is added without a case above.
            throw new RuntimeException("Unexpected PageType " + this.name());
        }

        @Nullable
        public static PageType fromString(String string) {
            if (REGULAR_STRING.equals(string)) {
                return REGULAR;
            } else if (COMMENT_STRING.equals(string)) {
                return COMMENT;
            } else if (COMMENT_ALTERNATIVE_STRING.equals(string)) {
                return COMMENT;
            } else if (CALCULATOR_STRING.equals(string)) {
                return CALCULATOR;
            } else if (DATA_STRING.equals(string)) {
                return DATA;
            }
            return null;
        }
    }

    private final FeeScheduleEntry entry;
    private final PageType pageType;
    private final Paragraph paragraph;
    @NonNull
    private final String path;

    @Nullable
    private final String internalURL;

    private static final String URL_PREFIX = "file:///android_asset/";


    /**
     * The entry must be non-null, because createPath reads its identifier; items built this way
     * have no internal URL.
     */
    public BrowsingItem(FeeScheduleEntry entry, PageType pageType) {
        this.entry = entry;
        this.pageType = pageType;
        this.paragraph = null;
        path = createPath(entry, pageType);
        this.internalURL = null;
    }

    public BrowsingItem(Paragraph paragraph) {
        this.entry = null;
        this.pageType = PageType.DATA;
        this.paragraph = paragraph;
        // The paragraph must have a path, or requireNonNull throws; the URL is the asset prefix
        // plus that path.
        path = Objects.requireNonNull(paragraph.getPath());
        this.internalURL = URL_PREFIX + getPath();
    }

    public BrowsingItem(String path) throws InvalidPathException {
        // Removes occurrences of the entry or paragraph identifier prefix, so both prefixed and
        // bare paths are accepted.
        if (path.startsWith(FeeScheduleEntry.getIdentifierPrefix())) {
            path = path.replace(FeeScheduleEntry.getIdentifierPrefix(), "");
        } else if (path.startsWith(Paragraph.getIdentifierPrefix())) {
            path = path.replace(Paragraph.getIdentifierPrefix(), "");
        }
        if (path.startsWith(PageType.DATA_STRING)) {
            this.entry = null;
            this.pageType = PageType.DATA;
            this.path = path;
            internalURL = URL_PREFIX + path;
            // Only the path part of the parsed URI is used for the lookup, so a query or fragment
            // is kept in the URL but not used to find the paragraph.
            this.paragraph = DataManager.getParagraph(Uri.parse(path).getPath());
        } else {
            String[] parts = path.split("/");
            // Fee schedule paths must be schedule/number/pageToken; any other count throws an
            // unchecked exception, not InvalidPathException.
            if (parts.length != 3) {
                throw new RuntimeException("Invalid path for BrowsingItem: \"" + path + "\".");
            }
            String schedule = parts[0];
            String number = parts[1];
            String pageString = parts[2];
            // An unknown schedule short name throws NullPointerException here, while an unknown
            // entry number or page token falls through to InvalidPathException below.
            FeeScheduleEntry feeScheduleEntry = Objects.requireNonNull(DataManager.getFeeSchedulesByShortName().get(schedule)).getEntriesByNumber().get(number);
            PageType parsedPageType = PageType.fromString(pageString);
            if (feeScheduleEntry == null || parsedPageType == null) {
                throw new InvalidPathException("Could not find schedule, entry and/or page type for path \"" + path + "\".");
            }
            this.entry = feeScheduleEntry;
            this.pageType = parsedPageType;
            this.paragraph = null;
            // The path is rebuilt rather than kept, so an input ending in "k" is stored with "h"
            // after the entry identifier.
            this.path = createPath(entry, pageType);
            this.internalURL = null;
        }
    }

    private String createPath(FeeScheduleEntry entry, PageType pageType) {
        return entry.getIdentifier() + "/" + pageType;
    }

    public FeeScheduleEntry getEntry() {
        return entry;
    }

    public PageType getPageType() {
        return pageType;
    }

    public Paragraph getParagraph() {
        return paragraph;
    }

    public String getPath() {
        return path;
    }

    @Nullable
    public String getURL() {
        if (entry != null) {
            switch (pageType) {
                case REGULAR:
                    return entry.getURL();
                case COMMENT:
                    return entry.getCommentURL();
                case CALCULATOR:
                    return entry.getCalculatorURL();
            }
            return null;
        } else {
            return internalURL;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the path is written; createFromParcel turns InvalidPathException into an unchecked
        // exception.
        dest.writeString(getPath());
    }

    public static final Parcelable.Creator<BrowsingItem> CREATOR
            = new Parcelable.Creator<BrowsingItem>() {
        public BrowsingItem createFromParcel(Parcel in) {
            String path = in.readString();
            try {
                return new BrowsingItem(path);
            } catch (InvalidPathException e) {
                throw new RuntimeException(e);
            }
        }

        public BrowsingItem[] newArray(int size) {
            return new BrowsingItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BrowsingItem that = (BrowsingItem) o;
        if (!Objects.equals(entry, that.entry)) return false;
        if (pageType != that.pageType) return false;
        return Objects.equals(paragraph, that.paragraph);
    }

    @Override
    public int hashCode() {
        int result = entry != null ? entry.hashCode() : 0;
        result = 31 * result + (pageType != null ? pageType.hashCode() : 0);
        result = 31 * result + (paragraph != null ? paragraph.hashCode() : 0);
        return result;
    }
}
