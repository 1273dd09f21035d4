/*
 * Pairs a timestamp with a BrowsingItem and converts it to and from a JSON object holding the date
 * as epoch milliseconds and the item's path. The JSON constructor rebuilds the BrowsingItem from
 * that path and passes on its InvalidPathException, so getJSONObject output reads back into the
 * same date and path.
 */
package de.fensavia.daisyapp.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item in the history
 */
public final class HistoryItem {
    private static final String DATE_KEY = "date";
    private static final String PATH_KEY = "path";

    private final Date date;
    private final BrowsingItem browsingItem;

    public HistoryItem(Date date, BrowsingItem browsingItem) {
        this.date = date;
        this.browsingItem = browsingItem;
    }

    /**
     * Stamps the item with the current time.
     */
    public HistoryItem(BrowsingItem browsingItem) {
        this(new Date(), browsingItem);
    }

    public HistoryItem(JSONObject jsonObject) throws JSONException, BrowsingItem.InvalidPathException {
        date = new Date(jsonObject.getLong(DATE_KEY));
        browsingItem = new BrowsingItem(jsonObject.getString(PATH_KEY));
    }

    public Date getDate() {
        return date;
    }

    public BrowsingItem getBrowsingItem() {
        return browsingItem;
    }

    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(DATE_KEY, date.getTime());
            jsonObject.put(PATH_KEY, browsingItem.getPath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
