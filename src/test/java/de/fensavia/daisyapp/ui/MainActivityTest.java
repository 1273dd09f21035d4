package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.view.CustomViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void showsFiveTabsAndTheFourScheduleButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        BottomNavigationView bottomBar = activity.findViewById(R.id.bottomBar);
        assertEquals(5, bottomBar.getMenu().size());
        CustomViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());

        assertEquals("BEMA", ((Button) activity.findViewById(R.id.bema_button)).getText().toString());
        assertEquals("GOÄ", ((Button) activity.findViewById(R.id.bema_goä_button)).getText().toString());
        assertEquals("GOZ", ((Button) activity.findViewById(R.id.goz_button)).getText().toString());
        assertEquals("GOÄ", ((Button) activity.findViewById(R.id.goä_button)).getText().toString());
    }
}
