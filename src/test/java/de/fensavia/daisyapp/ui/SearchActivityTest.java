/*
 * Tests SearchActivity's live search. Text set on search_field is idled through so the result
 * adapter refreshes. The intent from a tapped result is then built into a WebViewActivity, whose
 * first fragment's view is the WebView that loaded the entry.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.ui.activity.SearchActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchActivityTest extends AppTestCase {

    /** Typing shows the ranked results, an empty field none, a tapped result opens its entry page. */
    @Test
    public void typedTextShowsResultsThatOpenTheirEntry() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        EditText field = activity.findViewById(R.id.search_field);
        RecyclerView results = activity.findViewById(R.id.recycler_view);
        assertEquals("Suche", TestSupport.toolbarTitle(activity));

        // Zst gives exactly one result, and clearing the field empties the list again, so results
        // are tied to the current text.
        field.setText("Zst");
        TestSupport.idle();
        assertEquals(1, results.getAdapter().getItemCount());
        field.setText("");
        TestSupport.idle();
        assertEquals(0, results.getAdapter().getItemCount());

        // The 13a entry must rank first when its own number is typed. Tapping that row's item view
        // yields the intent checked below.
        field.setText("13a");
        TestSupport.idle();
        RecyclerView.ViewHolder first = results.findViewHolderForAdapterPosition(0);
        assertEquals("13a BEMA", ((TextView) first.itemView.findViewById(R.id.list_item_title)).getText().toString());
        first.itemView.performClick();

        Intent page = TestSupport.nextStartedActivity(activity);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity entryPage = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The entry page's WebView is the view of its first fragment, and its last loaded URL is
        // read through the shadow.
        WebView webView = (WebView) entryPage.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("file:///android_asset/data/bema/13a.html", shadowOf(webView).getLastLoadedUrl());
    }
}
