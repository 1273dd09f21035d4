/*
 * Checks DAISYpremium membership over HTTP on a background thread and maps the answer to a status
 * and an error. It stores the status as an int in shared preferences, then calls each registered
 * listener on the main thread. requestMembership turns HTTP codes into a JSON answer,
 * validateCredentials turns that answer or an exception into the status and error pair, and
 * errorFromName reads the server's error name. Listeners stay in a static set until removed;
 * getPremiumStatus reads only the stored value and gives UNKNOWN before the first check.
 */
package de.fensavia.daisyapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.DAISYPremiumError;
import de.fensavia.daisyapp.model.DAISYPremiumStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the membership server whether the user is a DAISYpremium member and keeps the last answer.
 * The server answers 200 with {"status": "valid"} or {"error": "<DAISYPremiumError name>"}; a 403
 * is a refusal.
 */
public final class DaisyPremiumManager {

    public interface OnCredentialsCheckFinishedListener {
        void onCredentialsCheckFinishedListener(DAISYPremiumStatus result, DAISYPremiumError error);
    }

    private static final String PREFERENCES_NAME = "DaisyPremium";
    private static final String PREMIUM_STATUS_KEY = "PremiumStatus";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * A listener added twice is called once, and listeners are called in the order they were first
     * added.
     */
    private static final Set<OnCredentialsCheckFinishedListener> listeners = new LinkedHashSet<>();

    private static SharedPreferences getSharedPreferences() {
        Context context = DaisyApplication.getAppContext();
        if (context == null) throw new RuntimeException("Could not get application context");
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This valueOf takes the stored int; a number it maps to no status gives UNKNOWN, as does
     * having no stored value.
     */
    public static DAISYPremiumStatus getPremiumStatus() {
        DAISYPremiumStatus status = DAISYPremiumStatus.valueOf(
                getSharedPreferences().getInt(PREMIUM_STATUS_KEY, DAISYPremiumStatus.UNKNOWN.getValue()));
        return status != null ? status : DAISYPremiumStatus.UNKNOWN;
    }

    public static void addOnCredentialsCheckFinishedListener(OnCredentialsCheckFinishedListener listener) {
        listeners.add(listener);
    }

    public static void removeOnCredentialsCheckFinishedListener(OnCredentialsCheckFinishedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Checks the membership off the main thread, stores the status and tells every listener on
     * the main thread.
     */
    public static void validateCredentials() {
        // The URL is read on the calling thread; only the request and the mapping run on the new
        // thread.
        final String url = DaisyApplication.getAppContext().getString(R.string.premium_check_url);
        new Thread(() -> {
            DAISYPremiumStatus status;
            DAISYPremiumError error;
            try {
                JSONObject answer = requestMembership(url);
                // The server answered 403: the user is no member.
                if (answer == null) {
                    status = DAISYPremiumStatus.INVALID;
                    error = DAISYPremiumError.NO_PREMIUM_USER;
                } else if ("valid".equals(answer.optString("status"))) {
                    status = DAISYPremiumStatus.VALID;
                    error = DAISYPremiumError.NONE;
                } else {
                    // An answer that is neither "valid" nor carries an error string throws
                    // JSONException here and ends as INVALID_SERVER_RESPONSE. Any HTTP code other
                    // than 200 or 403 arrives as {"error": "UNKNOWN_SERVER_ERROR"}, which gives
                    // status UNKNOWN rather than INVALID.
                    error = errorFromName(answer.getString("error"));
                    status = error == DAISYPremiumError.UNKNOWN_SERVER_ERROR
                            ? DAISYPremiumStatus.UNKNOWN : DAISYPremiumStatus.INVALID;
                }
            } catch (IOException e) {
                // Connection and read failures, including the 10-second timeouts, leave the status
                // UNKNOWN rather than INVALID.
                status = DAISYPremiumStatus.UNKNOWN;
                error = DAISYPremiumError.NO_CONNECTION;
            } catch (JSONException e) {
                status = DAISYPremiumStatus.UNKNOWN;
                error = DAISYPremiumError.INVALID_SERVER_RESPONSE;
            }

            // Stored before the listeners run, so a listener that calls getPremiumStatus sees the
            // new value.
            getSharedPreferences().edit().putInt(PREMIUM_STATUS_KEY, status.getValue()).apply();
            // status and error are assigned in several branches and so are not effectively final;
            // the lambda needs these copies.
            final DAISYPremiumStatus result = status;
            final DAISYPremiumError resultError = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Iterates a copy so a listener can remove itself from the set while it is being
                // called.
                for (OnCredentialsCheckFinishedListener listener : new ArrayList<>(listeners)) {
                    listener.onCredentialsCheckFinishedListener(result, resultError);
                }
            });
        }).start();
    }

    /**
     * @return the server's JSON answer, or null when the server refused the request.
     */
    private static JSONObject requestMembership(String url) throws IOException, JSONException {
        // Opened outside the try: if openConnection throws, there is no connection to disconnect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) return null;
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return new JSONObject().put("error", DAISYPremiumError.UNKNOWN_SERVER_ERROR.name());
            }
            // A 200 body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(ActivationCodesManager.readFully(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Case-insensitive, so "no_premium_user" maps to NO_PREMIUM_USER. A name that matches no
     * constant, and "none", both give UNKNOWN_SERVER_ERROR, since an error answer cannot mean no
     * error.
     */
    private static DAISYPremiumError errorFromName(String name) {
        try {
            DAISYPremiumError error = DAISYPremiumError.valueOf(name.toUpperCase());
            return error == DAISYPremiumError.NONE ? DAISYPremiumError.UNKNOWN_SERVER_ERROR : error;
        } catch (IllegalArgumentException e) {
            return DAISYPremiumError.UNKNOWN_SERVER_ERROR;
        }
    }
}
