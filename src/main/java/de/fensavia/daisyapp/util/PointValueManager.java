package de.fensavia.daisyapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Only creates the preferences file named "PointValues" on first access; it has no public methods.
 */
public class PointValueManager {

    private static final String POINT_VALUES_KEY = "PointValues";

    private static SharedPreferences sharedPreferences = null;

    /**
     * Needs DaisyApplication to have provided a context before the first call, otherwise it
     * throws.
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



}
