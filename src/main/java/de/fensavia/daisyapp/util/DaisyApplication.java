package de.fensavia.daisyapp.util;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import de.fensavia.daisyapp.model.DataManager;

/**
 * Keeps the application context for the managers that have no Context of their own, and loads
 * the bundled data when the process starts, for whichever screen Android starts first.
 */
public class DaisyApplication extends Application {

    @Nullable
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DataManager.loadDataIfNeeded(this);
    }

    @Nullable
    public static Context getAppContext() {
        return appContext;
    }
}
