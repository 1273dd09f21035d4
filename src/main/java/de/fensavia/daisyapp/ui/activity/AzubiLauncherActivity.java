/*
 * Gates app entry behind an activation code. onCreate reads the last accepted code from
 * SharedPreferences and asks ActivationCodesManager for its expiration date. A valid code goes
 * straight to MainActivity, an expired one shows the expiration panel with a store link, and a
 * missing or unknown one shows the entry form. Submitting the form calls validateCode. An unknown
 * code triggers UpdateCodesTask, which refreshes the codes in the background and then calls
 * validateCode again with refreshing turned off.
 */
package de.fensavia.daisyapp.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.util.ActivationCodeRequestException;
import de.fensavia.daisyapp.util.ActivationCodesManager;

import java.util.Date;

public class AzubiLauncherActivity extends AppCompatActivity {

	private static final String LEGACY_AZUBI_CODE_VERIFIED = "AzubiCodeVerified";
	private static final long LEGACY_AZUBI_VALID_UNTIL = 1514764800000L;
	private static final long AZUBI_VALID_UNTIL = 1530403200000L;

	/**
	 * SharedPreferences key for the last accepted code; validateCode writes it and onCreate reads
	 * it back.
	 */
	private static final String AZUBI_ACTIVATION_CODE = "AzubiActivationCodeVerified";
	private EditText mEditText;
	private ProgressBar activityIndicator;
	private AppCompatButton redeemButton;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_azubi_launcher);


		final LinearLayout enterCodeContainer = (LinearLayout) findViewById(R.id.enter_code_container);
		final LinearLayout expirationContainer = (LinearLayout) findViewById(R.id.expiration_container);

		mEditText = (EditText) findViewById(R.id.code_edit_text);

		// The keyboard's Done action acts like the redeem button; other actions return false so
		// their default handling still runs.
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					validateCode(true);
					return true;
				}

				return false;
			}
		});

		activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
		// The spinner is visible only while UpdateCodesTask runs.
		activityIndicator.setVisibility(View.GONE);
		redeemButton = (AppCompatButton) findViewById(R.id.redeem_button);
		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateCode(true);
			}
		});

		final Date today = new Date();
		mSharedPreferences = getSharedPreferences("SettingsAzubiCheck", Context.MODE_PRIVATE);
		String enteredCode = mSharedPreferences.getString(AZUBI_ACTIVATION_CODE, "");


		// check if azubi has previously entered his code
		if (enteredCode != null && !enteredCode.equals("")) {
			// A stored code that now yields no expiration date brings back the entry form instead
			// of letting the user through.
			Date codeExpires = ActivationCodesManager.getExpirationDateForCode(enteredCode);

			if (codeExpires == null) {
				enterCodeContainer.setVisibility(View.VISIBLE);
				expirationContainer.setVisibility(View.GONE);
			} else {
				// Date.after is strict, so at the exact expiration instant the code still counts
				// as valid.
				if (today.after(codeExpires)) {
					enterCodeContainer.setVisibility(View.GONE);
					expirationContainer.setVisibility(View.VISIBLE);

					AppCompatButton playStoreButton = (AppCompatButton) findViewById(R.id.play_store_button);
					playStoreButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The market: scheme opens the store app; if no activity handles
								// it, the ActivityNotFoundException leads to the https fallback.
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=de.fensavia.daisyapp")));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=de.fensavia.daisyapp")));
							}

						}
					});
				} else {
					proceedToMainApp();
				}
			}
		}
		// no entered code? Show the "enter your code" screen
		else {
			enterCodeContainer.setVisibility(View.VISIBLE);
			expirationContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks the typed code against ActivationCodesManager. refreshCodes is true for user actions,
	 * so an unknown code first starts UpdateCodesTask. The task then calls back with false, so a
	 * code that is still unknown after the refresh gets the error dialog instead of another
	 * refresh.
	 */
	public void validateCode(boolean refreshCodes) {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

		String enteredCode = mEditText.getText().toString();

		Date codeExpires = ActivationCodesManager.getExpirationDateForCode(enteredCode);

		boolean shouldRefresh = false;
		if (codeExpires != null) {
			Date today = new Date();
			// An expired code is reported but never written to preferences.
			if (today.after(codeExpires)) {
				new AlertDialog.Builder(AzubiLauncherActivity.this)
						.setTitle("Code abgelaufen")
						.setMessage("Der eingegebene Code ist abgelaufen.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				// Only a code that is valid now is persisted; apply writes in the background, and
				// the value is read again in a later onCreate.
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString(AZUBI_ACTIVATION_CODE, enteredCode);
				editor.apply();

				proceedToMainApp();
			}
		} else if (refreshCodes) {
			shouldRefresh = true;
		} else {
			new AlertDialog.Builder(AzubiLauncherActivity.this)
					.setTitle("Code falsch")
					.setMessage("Bitte überprüfe deine Eingabe.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}

		if(shouldRefresh) {
			new UpdateCodesTask().execute();
		}
	}

	public void proceedToMainApp() {
		Intent i = new Intent(this, MainActivity.class);
		// Clearing the task removes this screen from the back stack, so Back from MainActivity
		// does not return here.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	/**
	 * Refreshes the code list off the UI thread. onPreExecute and onPostExecute run on the UI
	 * thread and doInBackground on a worker, and errorCode carries a failure from the worker over
	 * to onPostExecute.
	 */
	private class UpdateCodesTask extends AsyncTask<Void, Void, Void> {
		private ActivationCodeRequestException.ErrorCode errorCode = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activityIndicator.setVisibility(View.VISIBLE);
			redeemButton.setVisibility(View.GONE);
			// The field stays unfocusable while the request runs; onPostExecute restores focus.
			mEditText.setFocusable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				ActivationCodesManager.updateActivationCodes();
			} catch (ActivationCodeRequestException e) {
				e.printStackTrace();
				errorCode = e.errorDetails;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			activityIndicator.setVisibility(View.GONE);
			redeemButton.setVisibility(View.VISIBLE);
			// setFocusableInTouchMode(true) also makes the view focusable again, undoing
			// setFocusable(false) from onPreExecute.
			mEditText.setFocusableInTouchMode(true);

			// Any request failure shows a connection hint whose Details button displays
			// errorCode's message; only success leads to revalidation.
			if (errorCode != null) {
				new AlertDialog.Builder(AzubiLauncherActivity.this)
						.setTitle("Fehler")
				.setMessage("Der Code konnte nicht überprüft werden. Bitte überprüfe deine Internetverbindung.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNeutralButton("Details", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AlertDialog.Builder(AzubiLauncherActivity.this)
								.setTitle("Details")
								.setMessage(errorCode.getErrorMessage())
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
					}
				})
				.create()
				.show();
			}
			else {
				// Passing false ends the cycle: a code still unknown now shows the error dialog.
				validateCode(false);
			}
		}
	}
}
