/*
 * Paywall screen that decides whether the user may enter MainActivity or must see the subscription
 * purchase menu. onResume checks DaisyPremiumManager's status and InAppBillingManager's state.
 * Where the outcome is still open, it shows a launch screen and waits for listener callbacks,
 * which were registered in onCreate and are removed in onDestroy. The callbacks either forward to
 * MainActivity or set the three outcome flags and call reCheckState. reCheckState shows the
 * purchase menu or a retry dialog.
 */
package de.fensavia.daisyapp.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.DAISYPremiumError;
import de.fensavia.daisyapp.model.DAISYPremiumStatus;
import de.fensavia.daisyapp.util.DaisyPremiumManager;
import de.fensavia.daisyapp.util.InAppBillingManager;

public class BuyPremiumActivity extends AppCompatActivity implements
		InAppBillingManager.OnInAppBillingStatusChangedListerner,
		DaisyPremiumManager.OnCredentialsCheckFinishedListener{

	private AppBarLayout appBar;
	private LinearLayout buyAboButton;
	private LinearLayout launchScreen;
	private TextView buyPremiumPrice;
	private TextView buyPremiumTitle;
	private TextView iabNotAvailableMessage;
	/**
	 * True from onCreate or onResume until onPause; credential results that arrive while this is
	 * false are dropped.
	 */
	private boolean isActivityActive;

	/**
	 * Outcome flags read by onResume and reCheckState: both negative shows the purchase menu,
	 * while a negative subscription check together with a premium check failed by a connection or
	 * server error shows a retry dialog.
	 */
	boolean aboCheckCameBackNegative = false;
	boolean premiumCheckCameBackNegative = false;
	boolean premiumCheckFailedDueToError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_premium);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		this.isActivityActive = true;

		appBar = (AppBarLayout) findViewById(R.id.appbar);
		launchScreen = (LinearLayout) findViewById(R.id.launchScreen);

		buyPremiumPrice = (TextView) findViewById(R.id.buy_premium_price);
		buyPremiumTitle = (TextView) findViewById(R.id.buy_premium_title);
		iabNotAvailableMessage = (TextView) findViewById(R.id.iab_not_available_message);
		TextView whyDaisyButton = (TextView) findViewById(R.id.why_daisy_button);
		TextView subscriptionInfoButton = (TextView) findViewById(R.id.subscription_info_button);
		whyDaisyButton.setOnClickListener((clickedView) -> {
			Intent i = new Intent(BuyPremiumActivity.this, InfoWebViewActivity.class);
			i.putExtra("title", getString(R.string.info_why_daisy));
			i.putExtra("path", "data/app/info/warum.html");
			startActivity(i);
		});
		subscriptionInfoButton.setOnClickListener((clickedView) -> {
			Intent i = new Intent(BuyPremiumActivity.this, SubscriptionInfoActivity.class);
			startActivity(i);
		});

		iabNotAvailableMessage.setVisibility(View.GONE);

		buyAboButton = (LinearLayout) findViewById(R.id.buy_one_year_abo_button);
		buyAboButton.setOnClickListener((clickedView) -> InAppBillingManager.buyPremium(this));

		// register for in-app billing status changes
		InAppBillingManager.addOnInAppBillingStatusChangedListerner(this);
		// The listener is registered before setup so it is already in place when setup starts.
		InAppBillingManager.setup(this);

		// register for premium check response
		DaisyPremiumManager.addOnCredentialsCheckFinishedListener(this);
	}

	@Override
	protected void onResume() {
		this.isActivityActive = true;
		super.onResume();

		// Set on every resume, so from here on each test of both flags here and in reCheckState
		// depends on aboCheckCameBackNegative alone.
		premiumCheckCameBackNegative = true;

		if (userHasPaidForApp()) {
			showLaunchScreen();
			proceedToMainApp(1500);
		}
		else if (DaisyPremiumManager.getPremiumStatus() == DAISYPremiumStatus.VALID) {
			// A premium status already VALID shows the launch screen and forwards after the delay.
			showLaunchScreen();
			proceedToMainApp(1500);
		}
		else if (InAppBillingManager.isProductInfoLoaded()) {
			// Product info is loaded but there is no subscription: the subscription check is
			// marked negative, the menu opens at once only when premium is INVALID, and the
			// billing status is requested again.
			if (InAppBillingManager.userHasPremium()) {
				showLaunchScreen();
				proceedToMainApp(1500);
			}
			else {
				aboCheckCameBackNegative = true;
				if (DaisyPremiumManager.getPremiumStatus() == DAISYPremiumStatus.INVALID) {
					showIabPurchaseMenu();
				}
				InAppBillingManager.retrieveIabStatus();
			}
		}
		else if (InAppBillingManager.isIabNotAvailable()) {
			// Billing that is not available counts as a negative subscription check;
			// showIabPurchaseMenu then replaces the buy button with the not-available message.
			aboCheckCameBackNegative = true;

			if (DaisyPremiumManager.getPremiumStatus() == DAISYPremiumStatus.INVALID) {
				showIabPurchaseMenu();
			} else {
				if (premiumCheckCameBackNegative && aboCheckCameBackNegative) {
					showIabPurchaseMenu();
				} else {
					showLaunchScreen();
				}
			}
		}
		else {
			// Billing state is still unknown: the launch screen stays up for the callbacks unless
			// both flags are already set.
			if (premiumCheckCameBackNegative && aboCheckCameBackNegative) {
				showIabPurchaseMenu();
			}
			else {
				showLaunchScreen();
			}
		}
	}

	@Override
	protected void onPause() {
		this.isActivityActive = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes both listeners added in onCreate.
		InAppBillingManager.removeOnInAppBillingStatusChangedListerner(this);
		DaisyPremiumManager.removeOnCredentialsCheckFinishedListener(this);
		super.onDestroy();
	}

	private boolean userHasPaidForApp() {
		return false;
	}

	private void showLaunchScreen() {
		appBar.setVisibility(View.GONE);
		launchScreen.setVisibility(View.VISIBLE);
	}

	/**
	 * When billing is unavailable the buy button gives way to the message; in every case the app
	 * bar returns, the launch screen hides and the price comes from
	 * InAppBillingManager.getPlusPrice.
	 */
	private void showIabPurchaseMenu() {
		if (InAppBillingManager.isIabNotAvailable()) {
			showIabNotAvailableState();
		}

		appBar.setVisibility(View.VISIBLE);
		launchScreen.setVisibility(View.GONE);

		buyPremiumPrice.setText(InAppBillingManager.getPlusPrice());
		buyPremiumTitle.setText("Ein Jahr DAISY.mini");
	}

	private void showIabNotAvailableState() {
		buyAboButton.setVisibility(View.GONE);
		iabNotAvailableMessage.setVisibility(View.VISIBLE);
	}

	private void proceedToMainApp() {
		Intent mainAppIntent = new Intent(this, MainActivity.class);
		mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mainAppIntent);
		finish();
	}

	/**
	 * Posts the no-argument proceedToMainApp to a Handler on the calling thread's looper with a
	 * 1500 ms delay, so the launch screen stays visible for that long.
	 */
	private void proceedToMainApp(int afterMillis) {
		new Handler().postDelayed(
				this::proceedToMainApp,
				1500
		);
	}

	@Override
	public void onInAppBillingStatusChanged(InAppBillingManager.IabStatus newStatus) {

		// PURCHASED forwards after the delay; any other status marks the subscription check
		// negative and re-evaluates.
		if (newStatus == InAppBillingManager.IabStatus.PURCHASED) {
			proceedToMainApp(1500);
		}
		else {
			aboCheckCameBackNegative = true;
			reCheckState();
		}
	}

	/**
	 * When the user already has premium, this callback changes nothing.
	 */
	@Override
	public void onInAppBillingInfoAvailable() {
		// only show IAB purchase screen if user hasn't
		// already bought
		if (!InAppBillingManager.userHasPremium()) {
			aboCheckCameBackNegative = true;
			reCheckState();
		}

	}

	/**
	 * ALREADY_PURCHASED forwards at once; for other errors a dialog appears, and both OK and
	 * cancelling it open the purchase menu.
	 */
	@Override
	public void onInAppBillingInfoFailedToLoad(InAppBillingManager.IabErrorType errorType) {
		// show notice to user on why purchasing is not possible
		if (errorType == InAppBillingManager.IabErrorType.ALREADY_PURCHASED) {
			proceedToMainApp();
		}
		else {
			new AlertDialog.Builder(this)
					.setTitle("DAISY.mini-Abo")
					.setMessage("Die Informationen zum DAISY.mini-Abo konnten nicht geladen " +
							"werden. Stellen Sie sicher, dass Ihre Internetverbindung funktioniert.")
					.setPositiveButton("OK", (di, i) -> {
						di.dismiss();
						showIabPurchaseMenu();
					})
					.setOnCancelListener((di) -> {
						di.dismiss();
						showIabPurchaseMenu();
					})
					.create().show();
		}
	}

	@Override
	public void onInAppBillingPurchaseFailed(InAppBillingManager.IabErrorType errorType) {
		// A purchase the user cancelled ends silently; any other failure shows the support dialog.
		if (errorType == InAppBillingManager.IabErrorType.USER_CANCELLED) return;

		new AlertDialog.Builder(this)
				.setTitle("DAISY.mini-Abo")
				.setMessage("Der Kaufvorgang konnte leider nicht abgeschlossen werden. Bitte " +
						"wenden Sie sich an unseren Support unter support@app.example – wir helfen " +
						"Ihnen gerne weiter.")
				.setPositiveButton("OK", (di, i) -> di.dismiss())
				.create()
				.show();
	}

	@Override
	public void onInAppBillingPurchaseSucceeded() {
		proceedToMainApp();
	}

	@Override
	public void onInAppBillingUnavailable() {
		aboCheckCameBackNegative = true;
		reCheckState();
	}

	@Override
	public void onCredentialsCheckFinishedListener(DAISYPremiumStatus result, DAISYPremiumError error) {
		// Skipped while paused. Otherwise VALID forwards at once, connection and server errors set
		// premiumCheckFailedDueToError, and any other result sets premiumCheckCameBackNegative
		// before re-evaluation.
		if (!this.isActivityActive) return;

		if (result == DAISYPremiumStatus.VALID) {
			proceedToMainApp();
		}
		else {
			if (error == DAISYPremiumError.NO_CONNECTION
					|| error == DAISYPremiumError.INVALID_SERVER_RESPONSE
					|| error == DAISYPremiumError.UNKNOWN_SERVER_ERROR) {

				premiumCheckFailedDueToError = true;
			}
			else {
				premiumCheckCameBackNegative = true;
			}
			reCheckState();
		}
	}

	/**
	 * Evaluates the flags: both negative shows the purchase menu, and a negative subscription
	 * check plus an errored premium check shows a retry dialog; otherwise the current screen
	 * stays.
	 */
	public void reCheckState() {
		if (userHasPaidForApp()) {
			return;
		}
		if (premiumCheckCameBackNegative && aboCheckCameBackNegative) {
			showIabPurchaseMenu();
		}
		else if (aboCheckCameBackNegative && premiumCheckFailedDueToError) {
			new AlertDialog.Builder(this)
					.setTitle("Ihre DAISYpremium Mitgliedschaft konnte nicht verifiziert werden")
					.setMessage("Bitte stellen Sie sicher, dass Sie eine aktive Internetverbindung " +
							"haben und versuchen sie es erneut")
					.setPositiveButton("Erneut versuchen", (di,i) -> {
						di.dismiss();
						// Clears the error flag so that only a new failure reported to
						// onCredentialsCheckFinishedListener sets it again.
						premiumCheckFailedDueToError = false;
						DaisyPremiumManager.validateCredentials();
					})
					.create()
					.show();
		}
	}
}
