/*
 * Tests that the choice made in TextSizeSettingActivity is kept and applied. An entry page is
 * opened and closed once, a size is picked on a fresh settings screen, and a second settings
 * screen reads it back. A new entry page must then use that size as its WebView text zoom.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.ui.activity.TextSizeSettingActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TextSizeSettingActivityTest extends AppTestCase {

    /** The current size is marked, a picked one is stored and the next entry page zooms its text by it. */
    @Test
    public void aPickedSizeBecomesTheTextZoomOfEntryPages() {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        Intent entry = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("feeScheduleEntry", DataManager.getFeeSchedule("bema").getEntries().get(0));
        // The entry page is opened and closed before the size changes, so the final check covers a
        // page created after the pick.
        Robolectric.buildActivity(WebViewActivity.class, entry).setup().pause().stop().destroy();

        RadioGroup sizes = openSizes();
        assertEquals("Normal", checkedName(sizes));
        // Child 2 of the group must be Groß, which the later page must turn into a text zoom of
        // 125.
        sizes.getChildAt(2).performClick();
        assertEquals("Groß", checkedName(openSizes()));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, entry).setup().get();
        WebView webView = (WebView) page.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(125, webView.getSettings().getTextZoom());
    }

    private static RadioGroup openSizes() {
        return Robolectric.buildActivity(TextSizeSettingActivity.class).setup().get().findViewById(R.id.text_size_group);
    }

    /**
     * Reads the label of the button the group reports as checked. A fresh screen shows the stored
     * size, not the one just clicked on another instance.
     */
    private static String checkedName(RadioGroup sizes) {
        return ((RadioButton) sizes.findViewById(sizes.getCheckedRadioButtonId())).getText().toString();
    }
}
