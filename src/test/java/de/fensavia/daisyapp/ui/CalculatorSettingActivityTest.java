package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeSchedule.PointValueCategory;
import de.fensavia.daisyapp.ui.activity.CalculatorSettingActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class CalculatorSettingActivityTest extends AppTestCase {

    /** Config link on the calculator page, value stored on done, calculator reloaded with it. */
    @Test
    public void storedPointValueReloadsTheCalculatorPage() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("browsingItem", new BrowsingItem("entry/bema/01/r"));
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, start).setup();
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(R.id.web_view_framelayout)).getChildAt(0);
        // A return of true means the WebViewClient handled the config URL itself instead of
        // letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "daisy://config/pw_kfo"));
        IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // The calculator is paused and stopped as if covered by the setting screen, so the later
        // receiveResult and restart follow a valid lifecycle.
        controller.pause().stop();

        CalculatorSettingActivity setting = Robolectric.buildActivity(CalculatorSettingActivity.class, started.intent).setup().get();
        EditText field = setting.findViewById(R.id.point_value_field);
        // The current KFO value is shown with a decimal comma, while the stored value checked
        // below uses a dot.
        assertEquals("1,0723", field.getText().toString());
        field.setText("1,5");
        TestSupport.idle();
        assertTrue(doneItem(setting).isEnabled());
        setting.onOptionsItemSelected(doneItem(setting));
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // BigDecimal.equals also compares scale, so the stored value must be exactly 1.5 and not
        // 1.50.
        assertEquals(new BigDecimal("1.5"), DataManager.getFeeSchedule("bema").getPointValueForCategory(PointValueCategory.KFO));

        // The result comes back with the request intent and no data intent.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        // After restart and resume the page reloads with pw_kfo=1.5, written with a dot.
        assertEquals("file:///android_asset/data/rechner/rechner.html?s=bema&nr=01&pw_kfo=1.5&slider=1",
                shadowOf(webView).getLastLoadedUrl());
    }

    /** Rules: "." is rewritten to ",", invalid input disables done, reset restores the default text. */
    @Test
    public void doneFollowsTheInputAndResetRestoresTheDefault() throws Exception {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        FeeSchedule bema = DataManager.getFeeSchedule("bema");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalculatorSettingActivity.class)
                .putExtra("feeSchedule", bema).putExtra("pointValueCategory", PointValueCategory.PROPHYLAXIS);
        CalculatorSettingActivity setting = Robolectric.buildActivity(CalculatorSettingActivity.class, intent).setup().get();
        EditText field = setting.findViewById(R.id.point_value_field);

        // Each round first sets a valid value, so every invalid text is seen switching done from
        // enabled to disabled. An icon alpha of 100 is the dimmed state and 255 the full one.
        for (String invalid : new String[] {"0", "", "abc"}) {
            field.setText("1,2");
            TestSupport.idle();
            field.setText(invalid);
            TestSupport.idle();
            assertFalse(invalid, doneItem(setting).isEnabled());
            assertEquals(invalid, 100, doneItem(setting).getIcon().getAlpha());
        }
        setting.findViewById(R.id.reset_button).performClick();
        TestSupport.idle();
        // Reset brings back the PROPHYLAXIS default text, and with it an enabled done item.
        assertEquals("1,2304", field.getText().toString());
        assertTrue(doneItem(setting).isEnabled());
        assertEquals(255, doneItem(setting).getIcon().getAlpha());

        // The dot becomes a comma at once, without an idle. Done then stores 1.25 on the same bema
        // object fetched before the screen started.
        field.setText("1.25");
        assertEquals("1,25", field.getText().toString());
        setting.onOptionsItemSelected(doneItem(setting));
        assertEquals(new BigDecimal("1.25"), bema.getPointValueForCategory(PointValueCategory.PROPHYLAXIS));
    }

    /**
     * Looked up on every call, so each check reads the item's current state.
     */
    private static MenuItem doneItem(CalculatorSettingActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.done_button);
    }
}
