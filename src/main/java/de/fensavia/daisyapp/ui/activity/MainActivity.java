/*
 * Hosts the five main tabs in a pager that cannot be swiped and is driven only by the bottom
 * navigation bar, and rebuilds the toolbar menu for whichever tab is current. The toolbar's filter
 * spinner forwards each selection to every listener added through registerOnItemSelectedListener
 * and remembers the chosen FilterType. The delete-history dialog and getCurrentFilterSelection
 * read that choice back. currentPage and currentFilterSelection are the shared state that
 * onCreateOptionsMenu reads each time the menu is invalidated.
 */
package de.fensavia.daisyapp.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.ui.adapter.TabsPagerAdapter;
import de.fensavia.daisyapp.ui.fragment.FavoritesFragment;
import de.fensavia.daisyapp.ui.fragment.HistoryFragment;
import de.fensavia.daisyapp.ui.fragment.InfoFragment;
import de.fensavia.daisyapp.ui.fragment.NotesFragment;
import de.fensavia.daisyapp.ui.fragment.StartFragment;
import de.fensavia.daisyapp.ui.view.CustomViewPager;
import de.fensavia.daisyapp.util.HistoryManager;
import de.fensavia.daisyapp.util.PointValueManager;

import java.util.Arrays;
import java.util.HashSet;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * A set, so a listener registered twice is called only once; the order of notification is not
     * defined.
     */
    private final HashSet<OnItemSelectedListener> listeners = new HashSet<>();
    private FilterType currentFilterSelection = FilterType.ALL;
    /**
     * These indices must match the order of the addFrag calls in setupViewPager, because they are
     * passed straight to setCurrentItem.
     */
    private final int DAISY_PAGE = 0;
    private final int FAVORITES_PAGE = 1;
    private final int NOTES_PAGE = 2;
    private final int HISTORY_PAGE = 3;
    private final int INFO_PAGE = 4;
    private int currentPage = DAISY_PAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        CustomViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        BottomNavigationView bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setOnNavigationItemSelectedListener(item -> {

            // Any id not listed below, including the start tab, falls back to DAISY_PAGE.
            int selectedTab = DAISY_PAGE;
            switch (item.getItemId()) {
                case R.id.tab_favorites:
                    selectedTab = FAVORITES_PAGE;
                    break;
                case R.id.tab_notes:
                    selectedTab = NOTES_PAGE;
                    break;
                case R.id.tab_history:
                    selectedTab = HISTORY_PAGE;
                    break;
                case R.id.tab_info:
                    selectedTab = INFO_PAGE;
                    break;
            }

            // Stored before invalidateOptionsMenu, so the rebuilt menu sees the new tab.
            currentPage = selectedTab;

            // disable animations
            viewPager.setCurrentItem(selectedTab, false);
            invalidateOptionsMenu();
            return true;
        });

        DataManager.loadDataIfNeeded(this);
        showPointValueChangedAlertIfNecessary();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem filterSpinner = menu.findItem(R.id.filter_spinner);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        MenuItem deleteHistoryButton = menu.findItem(R.id.delete_history);

        // The filter is shown only on the favorites, notes and history tabs.
        filterSpinner.setVisible(currentPage != DAISY_PAGE && currentPage != INFO_PAGE);

        AppCompatSpinner filterSelect = (AppCompatSpinner) filterSpinner.getActionView();
        // Each rebuild creates a new spinner adapter, which starts at its first entry. The stored
        // filter is restored below, except when it is ALL.
        ArrayAdapter<FilterType> spinnerAdapter = new ArrayAdapter<FilterType>(this, R.layout.daisy_spinner_item_style, FilterType.values());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSelect.setAdapter(spinnerAdapter);

        if (currentFilterSelection != FilterType.ALL) {
            // The spinner position equals the index in FilterType.values(), because the adapter
            // was built from that same array.
            filterSelect.setSelection(Arrays.asList(FilterType.values()).indexOf(currentFilterSelection));
        }

        filterSelect.setOnItemSelectedListener(this);

        // The delete button appears only on the history tab, and only while the history has
        // entries.
        if (currentPage == HISTORY_PAGE && !HistoryManager.getHistory().isEmpty()) {
            deleteHistoryButton.setVisible(true);
        }
        else {
            deleteHistoryButton.setVisible(false);
        }

        // Clicks on a custom action view do not reach onOptionsItemSelected, so the search view
        // needs its own listener.
        searchMenuItem.getActionView().setOnClickListener(view -> {
            startActivity(new Intent(MainActivity.this, SearchActivity.class));
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.search) {

            startActivity(new Intent(MainActivity.this, SearchActivity.class));
            return true;
        }
        else if (id == R.id.delete_history) {
            // After showing the dialog, this branch still falls through to
            // super.onOptionsItemSelected.
            showDeleteHistoryConfirmationDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDeleteHistoryConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete_history_alert_title)
                .setMessage(R.string.delete_history_alert_message)
                .setPositiveButton(R.string.delete_history_positive_button_title, (dialog, which) -> {
                    // Deletes only the entries of the current filter, then rebuilds the menu so
                    // the delete button hides once the history is empty.
                    HistoryManager.deleteHistory(currentFilterSelection);
                    invalidateOptionsMenu();
                })
                .setNegativeButton(R.string.delete_history_negative_button_title, null)
                .show();
    }

    private void setupViewPager(CustomViewPager viewPager) {

        // A limit of 4 keeps all five fragments alive whichever tab is current.
        viewPager.setOffscreenPageLimit(4);
        // Swiping is disabled, so only the bottom bar changes the tab.
        viewPager.setPagingEnabled(false);

        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new StartFragment(), getString(R.string.tab_name_start), R.drawable.ic_tab_daisy);
        adapter.addFrag(new FavoritesFragment(), getString(R.string.tab_name_favorites), R.drawable.ic_tab_favorites);
        adapter.addFrag(new NotesFragment(), getString(R.string.tab_name_notes), R.drawable.ic_tab_notes);
        adapter.addFrag(new HistoryFragment(), getString(R.string.tab_name_history), R.drawable.ic_tab_history);
        adapter.addFrag(new InfoFragment(), getString(R.string.tab_name_info), R.drawable.ic_tab_info);
        viewPager.setAdapter(adapter);
    }

    public void registerOnItemSelectedListener(OnItemSelectedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Listeners run before currentFilterSelection is updated, so a listener that calls
        // getCurrentFilterSelection during the callback still gets the previous filter.
        for (OnItemSelectedListener listener : listeners) {
            listener.onItemSelected(parent, view, position, id);
        }

        // position indexes values() directly, for the same reason as in onCreateOptionsMenu.
        currentFilterSelection = FilterType.values()[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

        for (OnItemSelectedListener listener : listeners) {
            listener.onNothingSelected(parent);
        }
    }

    public FilterType getCurrentFilterSelection() {
        return currentFilterSelection;
    }

    /**
     * Once per new official point value date, and only for users with point values of their own:
     * tells them the official values were updated and theirs may need checking.
     */
    public void showPointValueChangedAlertIfNecessary() {
        String pointValuesUpdated = DataManager.getDaisyVersion().pointValuesUpdated;
        if (pointValuesUpdated.equals(PointValueManager.getLastPointValuesUpdated())) return;
        PointValueManager.setLastPointValuesUpdated(pointValuesUpdated);

        for (FeeSchedule feeSchedule : DataManager.getFeeSchedules()) {
            if (feeSchedule.hasCustomPointValues()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.point_values_updated_alert_title)
                        .setMessage(R.string.point_values_updated_alert_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
        }
    }
}
