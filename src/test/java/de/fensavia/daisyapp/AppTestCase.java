package de.fensavia.daisyapp;

import android.os.SystemClock;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startLikeTheApp() throws Exception {
        // Robolectric's device clock starts in 1970; a real device's framework clock (DateUtils)
        // tells the same time as java.util, which the app also reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestSupport.resetAppState();
    }
}
