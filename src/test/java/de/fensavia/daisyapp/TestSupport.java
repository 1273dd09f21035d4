package de.fensavia.daisyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestStore;

import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.util.ActivationCodesManager;
import de.fensavia.daisyapp.util.DaisyPremiumManager;
import de.fensavia.daisyapp.util.FavoriteManager;
import de.fensavia.daisyapp.util.HistoryManager;
import de.fensavia.daisyapp.util.InAppBillingManager;
import de.fensavia.daisyapp.util.NoteManager;
import de.fensavia.daisyapp.util.PointValueManager;
import de.fensavia.daisyapp.util.SearchManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric gives every test a new application but keeps the static state of the app's
 * managers; resetAppState puts it back to what a fresh process has and runs the application's
 * onCreate, so each test starts like the app. Called within a test, it stands for a restart: what
 * is stored stays.
 */
public final class TestSupport {

    private static final Class<?>[] CLASSES_WITH_STATE = {
            DataManager.class, FeeSchedule.class, Paragraph.class, FavoriteManager.class, HistoryManager.class,
            NoteManager.class, PointValueManager.class, SearchManager.class, InAppBillingManager.class,
            DaisyPremiumManager.class, ActivationCodesManager.class};

    public static void resetAppState() throws Exception {
        for (Class<?> type : CLASSES_WITH_STATE) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || field.isSynthetic()) continue;
                field.setAccessible(true);
                if (Modifier.isFinal(modifiers)) {
                    if (field.get(null) instanceof Collection) ((Collection<?>) field.get(null)).clear();
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (field.getType() == int.class) {
                    field.setInt(null, 0);
                } else if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                }
            }
        }
        Field plusStatus = InAppBillingManager.class.getDeclaredField("plusStatus");
        plusStatus.setAccessible(true);
        plusStatus.set(null, InAppBillingManager.IabStatus.UNKNOWN);
        TestStore.reset();
        // A new process starts with the application's onCreate.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The intent as Android keeps it while it ends the app's process, read back after a restart. */
    public static Intent afterRestart(Intent intent) throws Exception {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        resetAppState();
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that finishes on another thread.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    public static Intent nextStartedActivity(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        return shadow.getNextStartedActivity();
    }

    /** Opens a main-screen tab through the bottom bar; returns the list of its fragment. */
    public static RecyclerView openTab(MainActivity activity, int tabId, Class<? extends Fragment> type) {
        activity.findViewById(tabId).performClick();
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.requireView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError(type.getSimpleName() + " not found");
    }

    public static Menu toolbarMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    public static String toolbarTitle(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Picks a filter in the main screen's toolbar spinner, as the user does. */
    public static void selectFilter(MainActivity activity, FilterType filter) {
        ((Spinner) toolbarMenu(activity).findItem(R.id.filter_spinner).getActionView()).setSelection(filter.ordinal());
        idle();
    }

    /** Each row's title (a section header's text for header rows), bound through the list's adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<String> rowTitles(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView header = holder.itemView.findViewById(R.id.section_header_text);
            TextView title = header != null ? header : holder.itemView.findViewById(R.id.list_item_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private TestSupport() {
    }
}
