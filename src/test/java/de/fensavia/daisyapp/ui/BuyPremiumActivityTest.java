/*
 * Drives the premium purchase screen through Robolectric, with the store state set through
 * TestStore. The screen first shows the launch view. It then shows either the purchase menu when
 * nothing is owned or, when a subscription is owned, hands off to MainActivity after a delay. Each
 * test builds the activity itself, so any store state has to be arranged before the build. One
 * test watches billing failures through a dynamic-proxy listener, and another checks that a
 * destroyed screen is gone from the private static listener set of DaisyPremiumManager.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestStore;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.ui.activity.BuyPremiumActivity;
import de.fensavia.daisyapp.ui.activity.InfoWebViewActivity;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.activity.SubscriptionInfoActivity;
import de.fensavia.daisyapp.util.DaisyPremiumManager;
import de.fensavia.daisyapp.util.InAppBillingManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BuyPremiumActivityTest extends AppTestCase {

    /** Launch screen, then the purchase menu with the store's price once billing answers unpaid; the billing flow ends unpaid and the menu stays, also on a second opening. */
    @Test
    public void showsThePurchaseMenuWhenUnpaidAndABuyLeftUnpaidStaysThere() throws Exception {
        // Holds the first argument of each onInAppBillingPurchaseFailed call, so the later check
        // can require exactly one failure of one type.
        List<Object> failedPurchases = new ArrayList<>();
        // A java.lang.reflect.Proxy implements the listener interface without a hand-written
        // class, and every call lands in the lambda. Returning null suits methods with void or
        // reference results; a method returning a primitive would make the proxy throw
        // NullPointerException.
        InAppBillingManager.addOnInAppBillingStatusChangedListerner((InAppBillingManager.OnInAppBillingStatusChangedListerner)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{InAppBillingManager.OnInAppBillingStatusChangedListerner.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onInAppBillingPurchaseFailed")) failedPurchases.add(args[0]);
                            return null;
                        }));
        // Built step by step instead of with setup() so the launch view can be checked before the
        // first idle, while billing has not answered yet.
        BuyPremiumActivity activity = Robolectric.buildActivity(BuyPremiumActivity.class).create().start().resume().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launchScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appbar).getVisibility());

        // Once idle has run, the unpaid answer has replaced the launch view with the menu, and the
        // price shown is the one the store offers.
        TestSupport.idle();
        assertMenuShown(activity);
        assertEquals("8,99 €", ((TextView) activity.findViewById(R.id.buy_premium_price)).getText().toString());

        // In this store setup the buy ends as USER_CANCELLED. No dialog appears, no activity
        // starts and the menu stays.
        activity.findViewById(R.id.buy_one_year_abo_button).performClick();
        TestSupport.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(InAppBillingManager.IabErrorType.USER_CANCELLED), failedPurchases);
        assertNull(TestSupport.nextStartedActivity(activity));
        assertMenuShown(activity);

        // setup() runs create, start, postCreate, resume and visible in one call. A fresh instance
        // must reach the menu again after the cancelled purchase.
        activity = Robolectric.buildActivity(BuyPremiumActivity.class).setup().get();
        TestSupport.idle();
        assertMenuShown(activity);
    }

    private static void assertMenuShown(BuyPremiumActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.launchScreen).getVisibility());
    }

    /** The "why" page (without the main screen having loaded the data; kept when rebuilt) and the subscription info, whose five rows hand their links to the system; a closed purchase screen no longer listens to the membership check. */
    @Test
    public void whyAndSubscriptionInfoOpenTheirPages() throws Exception {
        ActivityController<BuyPremiumActivity> controller = Robolectric.buildActivity(BuyPremiumActivity.class).setup();
        BuyPremiumActivity activity = controller.get();
        activity.findViewById(R.id.why_daisy_button).performClick();
        Intent why = TestSupport.nextStartedActivity(activity);
        assertEquals(InfoWebViewActivity.class.getName(), why.getComponent().getClassName());
        assertEquals("data/app/info/warum.html", why.getStringExtra("path"));
        // After recreate() the container must still hold exactly one WebView with the asset URL,
        // so the page is neither lost nor added twice.
        ActivityController<InfoWebViewActivity> whyPage = Robolectric.buildActivity(InfoWebViewActivity.class, why).setup();
        whyPage.recreate();
        TestSupport.idle();
        ViewGroup container = whyPage.get().findViewById(R.id.web_view_framelayout);
        assertEquals(1, container.getChildCount());
        assertEquals("file:///android_asset/data/app/info/warum.html", shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());

        activity.findViewById(R.id.subscription_info_button).performClick();
        Intent info = TestSupport.nextStartedActivity(activity);
        assertEquals(SubscriptionInfoActivity.class.getName(), info.getComponent().getClassName());
        SubscriptionInfoActivity infoScreen = Robolectric.buildActivity(SubscriptionInfoActivity.class, info).setup().get();
        assertEquals("Infos zum Abo", TestSupport.toolbarTitle(infoScreen));
        RecyclerView rows = infoScreen.findViewById(R.id.recycler_view);
        String help = "https://support.google.com/googleplay/answer/7018481";
        // The five rows in adapter order; the Play help link belongs to two of them.
        String[] links = {"https://www.example.com/agb", "https://www.example.com/datenschutz", help, help,
                "https://play.google.com/store/account"};
        assertEquals(links.length, rows.getAdapter().getItemCount());
        for (int row = 0; row < links.length; row++) {
            rows.findViewHolderForAdapterPosition(row).itemView.performClick();
            Intent link = TestSupport.nextStartedActivity(infoScreen);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[row], link.getDataString());
        }

        // The field is private and static, so reflection opens it and reads it with a null
        // receiver. After destroy the set must no longer contain this activity.
        controller.pause().stop().destroy();
        Field listeners = DaisyPremiumManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((Set<?>) listeners.get(null)).contains(activity));
    }

    /** An owned subscription is acknowledged and leads on to the main screen after the launch delay. */
    @Test
    public void anOwnedSubscriptionGoesOnToTheMainScreen() throws Exception {
        // Marks the subscription as owned before the activity is built, so that state is in place
        // from startup.
        TestStore.ownPlus();
        BuyPremiumActivity activity = Robolectric.buildActivity(BuyPremiumActivity.class).create().start().resume().get();
        TestSupport.idle();
        // Even after idle the launch view stays and nothing has started yet, because the handoff
        // waits on a delayed main-looper task.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launchScreen).getVisibility());
        assertNull(TestSupport.nextStartedActivity(activity));

        // Advancing the paused main looper by 1500 ms runs that delayed task. The screen then
        // starts MainActivity, finishes itself, and the purchase ends up acknowledged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(TestStore.plusAcknowledged());
    }
}
