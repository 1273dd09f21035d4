/*
 * Walks the rows of the info tab in MainActivity: a version header, then rows for the imprint, two
 * info pages, the text size setting and three external links. Each row is clicked by adapter
 * position and the intent it started is read back. Screens built from those intents are checked
 * for their toolbar title or loaded page.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.ui.activity.ImprintActivity;
import de.fensavia.daisyapp.ui.activity.InfoWebViewActivity;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.activity.TextSizeSettingActivity;
import de.fensavia.daisyapp.ui.fragment.InfoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoFragmentTest extends AppTestCase {

    /** The version header and each row's screen (with its own title) or system link. */
    @Test
    public void rowsOpenTheirScreensAndHandLinksToTheSystem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        activity.findViewById(R.id.tab_info).performClick();
        TestSupport.idle();
        RecyclerView rows = null;
        // The InfoFragment's root view is the RecyclerView itself.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InfoFragment) rows = (RecyclerView) fragment.getView();
        }
        // Measuring and laying out at 480 by 4000 pixels gives the rows room to be bound.
        // findViewHolderForAdapterPosition returns null for a position with no bound holder.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);

        View header = rows.findViewHolderForAdapterPosition(0).itemView;
        // Both version lines are read from the header at position 0.
        assertEquals("Version 2.4 (86)", ((TextView) header.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Stand 01.10.2026", ((TextView) header.findViewById(R.id.daisy_version)).getText().toString());

        Intent imprint = click(rows, 1, activity);
        assertEquals("Impressum", TestSupport.toolbarTitle(Robolectric.buildActivity(ImprintActivity.class, imprint).setup().get()));
        Intent why = click(rows, 2, activity);
        assertEquals("data/app/info/warum.html", why.getStringExtra("path"));
        assertEquals("data/app/info/wiefunktioniert.html", click(rows, 3, activity).getStringExtra("path"));
        Intent textSize = click(rows, 4, activity);
        assertEquals("Textgröße", TestSupport.toolbarTitle(Robolectric.buildActivity(TextSizeSettingActivity.class, textSize).setup().get()));
        String[] links = {"https://www.example.com/agb", "https://www.example.com/datenschutz", "https://www.example.org/daisy"};
        // Rows 5 to 7 map onto links[0] to links[2], and each must start ACTION_VIEW with exactly
        // that URL.
        for (int row = 5; row <= 7; row++) {
            Intent link = click(rows, row, activity);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[row - 5], link.getDataString());
        }

        InfoWebViewActivity page = Robolectric.buildActivity(InfoWebViewActivity.class, why).setup().get();
        // Here the page's first fragment has the WebView as its root view, and it must have loaded
        // the asset named by the why intent's path.
        WebView webView = (WebView) page.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("file:///android_asset/data/app/info/warum.html", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Clicks the row at the given position and returns the next activity the main screen started.
     */
    private static Intent click(RecyclerView rows, int position, MainActivity activity) {
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        return TestSupport.nextStartedActivity(activity);
    }
}
