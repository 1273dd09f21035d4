/*
 * Shows a paragraph in a WebViewFragment and lets the user move from it. Up and down go to the
 * previous or next item, and left and right walk the fragment's browsing history. Two buttons
 * toggle the favorite flag or open NotesActivity for the paragraph currently on screen. The start
 * item comes from a "browsingItem" extra or, failing that, is built from a "paragraph" extra. The
 * shown paragraph changes while browsing, so onResume and onPrepareOptionsMenu redraw both icons
 * from mWebViewFragment.getCurrentBrowsingItem(). Every callback relies on mWebViewFragment, which
 * onCreate creates, or takes from the fragment manager when the screen is rebuilt.
 */
package de.fensavia.daisyapp.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.Paragraph;
import de.fensavia.daisyapp.ui.fragment.WebViewFragment;

import java.util.Objects;

public class  ParagraphWebViewActivity extends AppCompatActivity {

    WebViewFragment mWebViewFragment;
    Toolbar mTitleToolbar;
    AppCompatButton mNoteButton;
    AppCompatButton mFavButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paragraph_web_view);

        mTitleToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mTitleToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mNoteButton = findViewById(R.id.note_button);
        mFavButton = findViewById(R.id.fav_button);
        LinearLayout favButtonContainer = findViewById(R.id.fav_button_container);
        LinearLayout noteButtonContainer = findViewById(R.id.note_button_container);

        // Acts on the fragment's current item, not the intent paragraph, so after navigating it
        // flags the paragraph on screen. It does nothing when the current item has no paragraph.
        favButtonContainer.setOnClickListener(view -> {
            BrowsingItem currentItem = mWebViewFragment.getCurrentBrowsingItem();
            if (currentItem != null && currentItem.getParagraph() != null) {
                Paragraph paragraph = currentItem.getParagraph();
                paragraph.setFavorite(!paragraph.isFavorite());
                updateFavoriteButton(paragraph);
            }
        });

        // Passes the current paragraph to NotesActivity under the key "feeScheduleEntry", the same
        // key used for shouldOpenNote below.
        noteButtonContainer.setOnClickListener(view -> {
            BrowsingItem currentItem = mWebViewFragment.getCurrentBrowsingItem();
            if(currentItem != null && currentItem.getParagraph() != null){
                Intent intent = new Intent(this, NotesActivity.class);
                intent.putExtra("feeScheduleEntry", currentItem.getParagraph());
                startActivity(intent);
            }
        });

        if (savedInstanceState != null) {
            // Rebuilt: the fragment manager has restored the fragment, and the note editor is
            // already open or was closed.
            mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_view_framelayout);
            return;
        }
        Intent intent = getIntent();
        Paragraph intentParagraph = intent.getParcelableExtra("paragraph");
        boolean shouldOpenNote = intent.getBooleanExtra("shouldOpenNote", false);
        BrowsingItem browsingItem;
        // A "browsingItem" extra takes precedence; otherwise the start item is built from the
        // "paragraph" extra.
        if(intent.getParcelableExtra("browsingItem") != null){
            browsingItem = intent.getParcelableExtra("browsingItem");
        }
        else{
            browsingItem = new BrowsingItem(intentParagraph);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("browsingItem", browsingItem);

        mWebViewFragment = new WebViewFragment();
        mWebViewFragment.setArguments(bundle);

        // The first icons come from the intent paragraph. With only a "browsingItem" extra this is
        // null, so both icons start unselected until onResume or onPrepareOptionsMenu reads the
        // fragment's current item.
        updateFavoriteButton(intentParagraph);
        updateNoteButton(intentParagraph);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.add(R.id.web_view_framelayout, mWebViewFragment);
        trans.commit();

        // Opens the note editor on top right away, for the start item's paragraph, when the caller
        // asked for it.
        if (shouldOpenNote) {
            if (browsingItem != null && browsingItem.getParagraph() != null) {
                Intent openNoteIntent = new Intent(this, NotesActivity.class);
                openNoteIntent.putExtra("feeScheduleEntry", browsingItem.getParagraph());
                startActivity(openNoteIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from NotesActivity redraws the icons from the
        // paragraph's current state.
        if(mWebViewFragment.getCurrentBrowsingItem() != null && mWebViewFragment.getCurrentBrowsingItem().getParagraph() != null){
            updateFavoriteButton(mWebViewFragment.getCurrentBrowsingItem().getParagraph());
            updateNoteButton(mWebViewFragment.getCurrentBrowsingItem().getParagraph());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        // The right button's action view takes its clicks directly, bypassing
        // onOptionsItemSelected; the right_button case below covers it when there is no action
        // view.
        MenuItem rightButton = menu.findItem(R.id.right_button);
        View rightView = rightButton.getActionView();

        if (rightView != null) {
            rightView.setOnClickListener(view -> mWebViewFragment.goForwardInHistory());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.left_button:
                mWebViewFragment.goBackInHistory();
                return true;
            case R.id.right_button:
                mWebViewFragment.goForwardInHistory();
                return true;
            case R.id.up_button:
                // Up and down move between neighbouring items; left and right move through the
                // history of pages visited.
                mWebViewFragment.showPreviousItem();
                return true;
            case R.id.down_button:
                mWebViewFragment.showNextItem();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem upButton = menu.findItem(R.id.up_button);
        MenuItem downButton = menu.findItem(R.id.down_button);
        MenuItem leftButton = menu.findItem(R.id.left_button);
        MenuItem rightButton = menu.findItem(R.id.right_button);

        // Each of the four navigation items is enabled at full alpha (255) when the fragment
        // reports a target in that direction, and otherwise disabled and dimmed to 100.
        if (mWebViewFragment.hasPreviousItem()) {
            upButton.setEnabled(true);
            upButton.getIcon().setAlpha(255);
        } else  {
            upButton.setEnabled(false);
            upButton.getIcon().setAlpha(100);
        }

        if (mWebViewFragment.hasNextItem()) {
            downButton.setEnabled(true);
            downButton.getIcon().setAlpha(255);
        } else  {
            downButton.setEnabled(false);
            downButton.getIcon().setAlpha(100);
        }

        if (mWebViewFragment.hasPreviousItemInHistory()) {
            leftButton.setEnabled(true);
            leftButton.getIcon().setAlpha(255);
        } else  {
            leftButton.setEnabled(false);
            leftButton.getIcon().setAlpha(100);
        }

        if (mWebViewFragment.hasNextItemInHistory()) {
            rightButton.setEnabled(true);
            rightButton.getIcon().setAlpha(255);
        } else  {
            rightButton.setEnabled(false);
            rightButton.getIcon().setAlpha(100);
        }

        // Any menu rebuild also refreshes both icons from the item now shown.
        if(mWebViewFragment.getCurrentBrowsingItem() != null && mWebViewFragment.getCurrentBrowsingItem().getParagraph() != null){
            updateFavoriteButton(mWebViewFragment.getCurrentBrowsingItem().getParagraph());
            updateNoteButton(mWebViewFragment.getCurrentBrowsingItem().getParagraph());
        }

        return true;
    }

    /**
     * The tint is the same in both branches and only the drawable differs: the selected icon when
     * favorite, the outline icon otherwise, including for a null paragraph.
     */
    private void updateFavoriteButton(Paragraph paragraph) {
        if(paragraph != null && paragraph.isFavorite()){
            Drawable wrappedDrawable = DrawableCompat.wrap(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.ic_action_favorite_selected)));
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.daisy_red));
            mFavButton.setBackgroundDrawable(wrappedDrawable);
        }
        else {
            Drawable wrappedDrawable = DrawableCompat.wrap(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.ic_action_favorite)));
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.daisy_red));
            mFavButton.setBackgroundDrawable(wrappedDrawable);
        }
    }

    private void updateNoteButton(Paragraph paragraph) {
        // The icon counts as selected whenever getNote() is non-null, so a note with empty text
        // still shows the selected icon.
        if(paragraph != null && paragraph.getNote() != null){
            Drawable wrappedDrawable = DrawableCompat.wrap(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.ic_action_note_selected)));
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.daisy_red));
            mNoteButton.setBackgroundDrawable(wrappedDrawable);
        }
        else {
            Drawable wrappedDrawable = DrawableCompat.wrap(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.ic_action_note)));
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.daisy_red));
            mNoteButton.setBackgroundDrawable(wrappedDrawable);
        }
    }
}
