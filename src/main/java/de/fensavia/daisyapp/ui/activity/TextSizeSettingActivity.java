/*
 * Lets the user pick the text size of the entry and paragraph pages. The choice is stored as a
 * WebView text zoom in percent, which WebViewFragment applies whenever it creates its view.
 */
package de.fensavia.daisyapp.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.fensavia.daisyapp.R;

public class TextSizeSettingActivity extends AppCompatActivity {

    private static final String PREFERENCES_NAME = "TextSize";
    private static final String TEXT_ZOOM_KEY = "TextZoom";
    private static final int DEFAULT_TEXT_ZOOM = 100;
    /**
     * Text zooms in percent, in the order of the R.array.text_size_names labels.
     */
    private static final int[] TEXT_ZOOMS = {80, 100, 125, 150};

    public static int getTextZoom(Context context) {
        return getSharedPreferences(context).getInt(TEXT_ZOOM_KEY, DEFAULT_TEXT_ZOOM);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_size_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RadioGroup textSizeGroup = findViewById(R.id.text_size_group);
        String[] names = getResources().getStringArray(R.array.text_size_names);
        int currentTextZoom = getTextZoom(this);
        for (int i = 0; i < TEXT_ZOOMS.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i + 1);
            button.setText(names[i]);
            textSizeGroup.addView(button);
            if (TEXT_ZOOMS[i] == currentTextZoom) {
                textSizeGroup.check(button.getId());
            }
        }
        textSizeGroup.setOnCheckedChangeListener((group, checkedId) ->
                getSharedPreferences(this).edit().putInt(TEXT_ZOOM_KEY, TEXT_ZOOMS[checkedId - 1]).apply());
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
