/*
 * Shows a ListFragment for the "feeSchedule" or "paragraph" extra, which are handed on to it as
 * its arguments, below a toolbar titled with the schedule's or the paragraph's name.
 */
package de.fensavia.daisyapp.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.fragment.ListFragment;

public class ListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FeeSchedule feeSchedule = getIntent().getParcelableExtra("feeSchedule");
        Paragraph paragraph = getIntent().getParcelableExtra("paragraph");
        if (feeSchedule != null) {
            setTitle(feeSchedule.getName());
        } else if (paragraph != null) {
            setTitle(paragraph.getName());
        }

        if (savedInstanceState == null) {
            ListFragment listFragment = new ListFragment();
            listFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.list_container, listFragment)
                    .commit();
        }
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
