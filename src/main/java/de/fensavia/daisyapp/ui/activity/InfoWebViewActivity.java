/*
 * Shows an info page in a WebViewFragment below a toolbar whose title comes from the "title"
 * extra. The optional "path" extra is turned into a BrowsingItem and handed to the fragment,
 * together with an isInfoPage flag; the up arrow just finishes.
 */
package de.fensavia.daisyapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.ui.fragment.WebViewFragment;

public class InfoWebViewActivity extends AppCompatActivity {

    /**
     * Kept only for the lifetime of this activity; the fragment is created in onCreate, or taken
     * from the fragment manager when the screen is rebuilt.
     */
    WebViewFragment mWebViewFragment;
    Toolbar mTitleToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_web_view);

        mTitleToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mTitleToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        String browsingItemPath = intent.getStringExtra("path");
        String tabTitle = intent.getStringExtra("title");
        getSupportActionBar().setTitle(tabTitle);

        if (savedInstanceState != null) {
            // Rebuilt: the fragment manager has restored the fragment with its page.
            mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_view_framelayout);
            return;
        }
        BrowsingItem infoPageBrowsingItem = null;
        if (browsingItemPath != null) {
            // An invalid path is rethrown unchecked, so a malformed "path" extra makes onCreate
            // fail instead of showing an empty page.
            try {
                infoPageBrowsingItem = new BrowsingItem(browsingItemPath);
            } catch (BrowsingItem.InvalidPathException e) {
                throw new RuntimeException(e);
            }
        }

        Bundle bundle = new Bundle();
        // Without a path, the fragment gets only the isInfoPage flag and no "browsingItem"
        // argument.
        if (infoPageBrowsingItem != null) {
            bundle.putParcelable("browsingItem", infoPageBrowsingItem);
        }

        bundle.putBoolean("isInfoPage", true);

        mWebViewFragment = new WebViewFragment();
        mWebViewFragment.setArguments(bundle);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.add(R.id.web_view_framelayout, mWebViewFragment);
        // commit is asynchronous, so the fragment is attached after onCreate returns, not at this
        // line.
        trans.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info_web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
