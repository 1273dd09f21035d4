/*
 * Downloads a list of activation codes with their expiry days over HTTP and checks that every
 * expiry parses as a yyyy-MM-dd date. Only then does it store the raw JSON text in shared
 * preferences, so a failed or unreadable download leaves the stored list as it was. Lookups parse
 * the stored text again on every call and turn each failure into null. Both paths reach
 * preferences through DaisyApplication's context, so its onCreate must have run first; readFully
 * is shared with DaisyPremiumManager.
 */
package de.fensavia.daisyapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import de.fensavia.daisyapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the activation code list last downloaded from the licence server: a JSON object that maps
 * each code to the day it expires ("yyyy-MM-dd").
 */
public final class ActivationCodesManager {

    private static final String PREFERENCES_NAME = "ActivationCodes";
    private static final String CODES_KEY = "Codes";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Throws instead of returning null when no application context is set yet, i.e. before
     * DaisyApplication.onCreate has run.
     */
    private static SharedPreferences getSharedPreferences() {
        Context context = DaisyApplication.getAppContext();
        if (context == null) throw new RuntimeException("Could not get application context");
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * SimpleDateFormat instances are not thread-safe, so each call makes its own; "2018-07-01"
     * gives midnight of 1 July 2018 in the default time zone.
     */
    private static Date parseDate(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(date);
    }

    /**
     * @return the expiry date of the code in the stored list, or null for a code not in it.
     */
    @Nullable
    public static Date getExpirationDateForCode(String code) {
        String json = getSharedPreferences().getString(CODES_KEY, null);
        if (json == null) return null;
        try {
            // The "" default means a code that is missing and a code with an empty date both give
            // null; a date that does not parse also ends in null through the catch.
            String date = new JSONObject(json).optString(code, "");
            return date.isEmpty() ? null : parseDate(date);
        } catch (JSONException | ParseException e) {
            return null;
        }
    }

    /**
     * Downloads the code list from the licence server and stores it. Blocks, so it must not run
     * on the main thread.
     */
    public static void updateActivationCodes() throws ActivationCodeRequestException {
        Context context = DaisyApplication.getAppContext();
        if (context == null) throw new RuntimeException("Could not get application context");

        String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getString(R.string.activation_codes_url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request; any status other than 200 is reported as a
            // refusal, not as a connection problem.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ActivationCodeRequestException(
                        ActivationCodeRequestException.ErrorCode.REQUEST_REFUSED, null);
            }
            // readFully closes the response stream itself.
            body = readFully(connection.getInputStream());
        } catch (IOException e) {
            throw new ActivationCodeRequestException(
                    ActivationCodeRequestException.ErrorCode.NO_CONNECTION, e);
        } finally {
            // Runs on every way out of the try, including the thrown refusal.
            if (connection != null) connection.disconnect();
        }

        // Each value is parsed only as a check and the dates are dropped: {"A": "2018-07-01"}
        // passes, while an HTML page already fails in the JSONObject constructor and ends as
        // INVALID_RESPONSE.
        try {
            JSONObject codes = new JSONObject(body);
            Iterator<String> it = codes.keys();
            while (it.hasNext()) {
                parseDate(codes.getString(it.next()));
            }
        } catch (JSONException | ParseException e) {
            throw new ActivationCodeRequestException(
                    ActivationCodeRequestException.ErrorCode.INVALID_RESPONSE, e);
        }
        // Reached only after every date parsed; an empty object {} passes and replaces the stored
        // list with an empty one. apply writes in the background, but later reads see the new text
        // at once.
        getSharedPreferences().edit().putString(CODES_KEY, body).apply();
    }

    /**
     * Takes over the stream and closes it, also when reading fails; the body is decoded as UTF-8
     * only once all of it is read, so a multi-byte character split across two 4096-byte reads
     * stays intact.
     */
    static String readFully(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
