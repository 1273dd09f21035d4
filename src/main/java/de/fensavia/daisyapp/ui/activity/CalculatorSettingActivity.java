/*
 * Lets the user edit one point value of a fee schedule, where the schedule and the category arrive
 * as intent extras. onCreate fills the field in German number format, and a text watcher rewrites
 * every change and re-parses it. The watcher keeps mEnteredValueIsValid in step and calls
 * invalidateOptionsMenu, so onPrepareOptionsMenu can enable or dim the done item. Done parses the
 * field again through parsePointValueString, stores the result with setPointValue and finishes
 * with RESULT_OK. The up arrow finishes with RESULT_CANCELED.
 */
package de.fensavia.daisyapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.FeeSchedule;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Objects;

public class CalculatorSettingActivity extends AppCompatActivity {

    private EditText mTextField;
    /**
     * Selects which value of mFeeSchedule is shown, reset and written back; onCreate uses both
     * extras without a null check.
     */
    private FeeSchedule.PointValueCategory mPointValueCategory;
    private FeeSchedule mFeeSchedule;

    /**
     * Starts true because the field opens with the schedule's own value. It is flipped only when
     * validity actually changes, so the menu is invalidated once per change rather than on every
     * keystroke.
     */
    private boolean mEnteredValueIsValid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator_setting);

        Intent intent = getIntent();
        mPointValueCategory = (FeeSchedule.PointValueCategory)intent.getSerializableExtra("pointValueCategory");
        mFeeSchedule = intent.getParcelableExtra("feeSchedule");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(mFeeSchedule.getCalculator().getConfigTitleForPointValueCategory(mPointValueCategory));

        mTextField = findViewById(R.id.point_value_field);
        BigDecimal pointValue = mFeeSchedule.getPointValueForCategory(mPointValueCategory);
        // Locale.GERMAN uses a comma as the decimal separator, so a value of 5.9 appears as
        // "5,9000", the form the watcher and the parser expect.
        mTextField.setText(String.format(Locale.GERMAN, "%.4f", pointValue));
        mTextField.setSelection(mTextField.getText().length());
        // Six characters fit four decimals after one integer digit, e.g. "5,9000".
        int maxTextLength = 6;

        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxTextLength);
        mTextField.setFilters(new InputFilter[] { lengthFilter });

        mTextField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener is detached before setText, because setText would otherwise call
                // onTextChanged again from inside itself.
                mTextField.removeTextChangedListener(this);
                // German parsing reads '.' as a grouping separator, so "5.9" would become 59;
                // turning it into a comma keeps the decimal the user meant.
                mTextField.setText(s.toString().replace(".", ","));
                mTextField.setSelection(mTextField.getText().length());

                // re-register this listener now that the updated text has been set
                mTextField.addTextChangedListener(this);

                // Success returns early after marking the value valid. Any ParseException (empty
                // or non-numeric text, or a value of zero or less) falls through and marks it
                // invalid.
                try {
                    parsePointValueString(mTextField.getText().toString());

                    if (!mEnteredValueIsValid) {
                        mEnteredValueIsValid = true;
                        invalidateOptionsMenu();
                    }
                    return;
                }catch (ParseException e) {
                    e.printStackTrace();
                }

                if (mEnteredValueIsValid) {
                    mEnteredValueIsValid = false;
                    invalidateOptionsMenu();
                }
            }
        });

        AppCompatButton resetButton = findViewById(R.id.reset_button);
        // Restores the schedule's default value; the value goes through floatValue before being
        // formatted to four decimals.
        resetButton.setOnClickListener(view -> {
            BigDecimal defaultPointValue = mFeeSchedule.getDefaultPointValueForCategory(mPointValueCategory);
            mTextField.setText(String.format(Locale.GERMAN, "%.4f", Objects.requireNonNull(defaultPointValue).floatValue()));
            mTextField.setSelection(mTextField.getText().length());
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calculator_setting, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes the done button is the first item of menu_calculator_setting.
        MenuItem item = menu.getItem(0);
        item.setEnabled(mEnteredValueIsValid);
        if (mEnteredValueIsValid) {
            // 255 is fully opaque and 100 dims the icon, so the disabled state is visible.
            item.getIcon().setAlpha(255);
        } else  {
            item.getIcon().setAlpha(100);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // this is the back button
                setResult(RESULT_CANCELED);
                finish();
                return true;
            // When parsing fails, nothing is written and no result is set, but the activity still
            // finishes.
            case R.id.done_button:
                try {
                    BigDecimal pointValue = parsePointValueString(mTextField.getText().toString());
                    mFeeSchedule.setPointValue(pointValue, mPointValueCategory);
                    setResult(RESULT_OK);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses with German rules and asks DecimalFormat for BigDecimal results, so the typed digits
     * are not rounded through a double. Zero and negative values are rejected: compareTo < 1 means
     * <= 0, so "0,0" throws and "0,0001" passes. Parsing stops at the first character it cannot
     * read, so "5,9x" yields 5.9.
     */
    private BigDecimal parsePointValueString(String pointValueString) throws ParseException {
        NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
        if (nf instanceof DecimalFormat) {
            ((DecimalFormat) nf).setParseBigDecimal(true);
        }

        Number parsed = nf.parse(pointValueString);

        if (parsed instanceof BigDecimal || parsed == null) {
            // format enforced mParseBigDecimal, only the value has to be checked
            if (parsed != null && ((BigDecimal) parsed).compareTo(BigDecimal.ZERO) < 1) {
                throw new ParseException("Point value may not be <= 0", 0);
            }
        } else {
            // mParseBigDecimal wasn't enforced, transform the double to BigDecimal
            float floatValue = parsed.floatValue();
            // Fallback for a NumberFormat that is not a DecimalFormat: the value goes through
            // float, e.g. "12,5" becomes 12.5.
            parsed = BigDecimal.valueOf(floatValue);
        }

        return (BigDecimal) parsed;
    }
}
