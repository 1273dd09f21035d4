/*
 * Stores and returns one string in a private preferences file that is opened lazily through the
 * application context and cached.
 */
package de.fensavia.daisyapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, in the preferences file named "PointValues", the date of the official point value update
 * that the user was last told about.
 */
public class PointValueManager {

    private static final String POINT_VALUES_KEY = "PointValues";
    private static final String LAST_POINT_VALUES_UPDATED_KEY = "LastPointValuesUpdated";

    private static SharedPreferences sharedPreferences = null;

    /**
     * Throws a RuntimeException if no application context is available yet.
     */
    private static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            final Context context = DaisyApplication.getAppContext();

            if (context != null) {
                sharedPreferences = context.getSharedPreferences(POINT_VALUES_KEY, Context.MODE_PRIVATE);
            } else {
                throw new RuntimeException("Could not get application context");
            }
        }

        return sharedPreferences;
    }

    /**
     * Returns null until a value has been set.
     */
    public static String getLastPointValuesUpdated() {
        return getSharedPreferences().getString(LAST_POINT_VALUES_UPDATED_KEY, null);
    }

    /**
     * apply() writes in the background. Passing null removes the key, as SharedPreferences.Editor
     * does for null strings.
     */
    public static void setLastPointValuesUpdated(String pointValuesUpdated) {
        getSharedPreferences().edit().putString(LAST_POINT_VALUES_UPDATED_KEY, pointValuesUpdated).apply();
    }
}
