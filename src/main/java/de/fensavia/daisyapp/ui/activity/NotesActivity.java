/*
 * Edits the note of the entry or paragraph in the "feeScheduleEntry" extra. The text is stored
 * through setNote whenever the screen is left, so an emptied text deletes the note.
 */
package de.fensavia.daisyapp.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.model.NoteItem;
import de.fensavia.daisyapp.model.Paragraph;

public class NotesActivity extends AppCompatActivity {

    private NoteItem mNoteItem;
    private EditText mNoteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mNoteItem = getIntent().getParcelableExtra("feeScheduleEntry");

        TextView itemTitle = findViewById(R.id.note_item_title);
        if (mNoteItem instanceof FeeScheduleEntry) {
            FeeScheduleEntry entry = (FeeScheduleEntry) mNoteItem;
            itemTitle.setText(entry.getFeeSchedule().getNameForEntry() + " "
                    + entry.getDisplayNumber() + ": " + entry.getName());
        } else if (mNoteItem instanceof Paragraph) {
            itemTitle.setText(((Paragraph) mNoteItem).getName());
        }

        mNoteText = findViewById(R.id.note_text);
        if (savedInstanceState == null) {
            mNoteText.setText(mNoteItem.getNote());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNoteItem.setNote(mNoteText.getText().toString());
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
