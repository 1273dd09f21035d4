package de.fensavia.daisyapp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startLikeTheApp() throws Exception {
        TestSupport.resetAppState();
    }
}
