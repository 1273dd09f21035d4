/*
 * Searches the entries of all fee schedules as the user types. The results, ranked by
 * SearchManager, are shown in a ListFragment, whose rows open their entry.
 */
package de.fensavia.daisyapp.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.ui.fragment.ListFragment;
import de.fensavia.daisyapp.util.SearchManager;

public class SearchActivity extends AppCompatActivity {

    private ListFragment mListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SearchManager.loadIndexIfNeeded(this);

        // Without arguments the fragment starts with an empty entry list.
        mListFragment = new ListFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.search_results_container, mListFragment)
                .commit();

        EditText searchField = findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                mListFragment.updateData(SearchManager.entriesForSearchText(s.toString(), null));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
