package de.fensavia.daisyapp.util;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Keeps the application context for the managers that have no Context of their own.
 */
public class DaisyApplication extends Application {

    @Nullable
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Nullable
    public static Context getAppContext() {
        return appContext;
    }
}
