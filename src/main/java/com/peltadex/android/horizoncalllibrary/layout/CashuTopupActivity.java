/*
 * Shows the account balance and up to six top-up buttons built from the CashuProducts setting,
 * each starting a TopUpTask for its SKU. onCreate binds the views into static fields, reads the
 * activation host, port and endpoint strings, hides every product button, and then calls
 * loadProducts to reveal the buttons that have data. The static instance lets showMessage, and the
 * main-looper handler that forwards string messages to it, open a dialog on the live screen.
 * onDestroy clears that reference only when it still points at this activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.tasks.TopUpTask;

public class CashuTopupActivity extends StatisticsActivity {

	/**
	 * Current screen, or null once destroyed; showMessage and startPurchase use it instead of
	 * this.
	 */
	protected static CashuTopupActivity instance;
	protected static TextView balanceText;
	protected static TextView noItemsText;
	private LinearLayout dummyFocusLayout;
	protected static Button backButton;
	protected static Button denom1Button;
	protected static Button denom2Button;
	protected static Button denom3Button;
	protected static Button denom4Button;
	protected static Button denom5Button;
	protected static Button denom6Button;
	/**
	 * Static, so these values outlive the screen; they are filled in onCreate.
	 */
	protected static String activationHost;
	protected static int activationPort;
	protected static String topupEndpoint;
	protected static String pleaseWaitText;
	private static final String TAG = CashuTopupActivity.class.getName();

	/**
	 * Bound to the main looper, so messages sent from any thread are shown on the UI thread;
	 * msg.obj must be a String or the cast fails.
	 */
	protected final static Handler handler = new Handler(
			Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			CashuTopupActivity.showMessage((String) msg.obj);
		}

	};

	public static void showMessage(String message) {
		// Does nothing when no screen is live, so messages that arrive after onDestroy are
		// dropped.
		if (instance != null) {
			BaseDialog dlg = new BaseDialog(instance, "", message);
			dlg.show3();
		}

	}

	/*
	 * Products are comma-separated; each is split on ':' where
	 * field 1 is the button label and field 2 the SKU to purchase.
	 */
	protected void loadProducts() {
		String products = Settings2
				.getString(SettingKey.CashuProducts);
		if (!StringUtils.isEmpty(products)) {
			// Example: "a:10 USD:sku10,b:20 USD:sku20" reveals two buttons labelled "10 USD" and
			// "20 USD"; entries past the sixth are ignored.
			String[] productList = products.split(",");
		
			// A string of only commas splits to an empty array, which leaves the no-items text
			// showing.
			if (productList.length != 0) {
				noItemsText.setVisibility(View.GONE);
			} else {
				return;
			}

			if (productList[0] != null) {
				String[] data = productList[0].split(":");
				// Each product needs at least three ':' fields: the label is read now, and the SKU
				// only when the button is clicked.
				final String items[] = data;
				CashuTopupActivity.denom1Button
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startPurchase(items[2]);

							}
						});
				CashuTopupActivity.denom1Button.setText(data[1]);
				denom1Button.setVisibility(View.VISIBLE);
			}

			// Each later slot first checks that the list is long enough for its index.
			if (productList.length > 1 && productList[1] != null) {
				String[] data = productList[1].split(":");
				final String items[] = data;
				CashuTopupActivity.denom2Button
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startPurchase(items[2]);

							}
						});
				CashuTopupActivity.denom2Button.setText(data[1]);
				denom2Button.setVisibility(View.VISIBLE);
			}

			if (productList.length > 2 && productList[2] != null) {
				String[] data = productList[2].split(":");
				final String items[] = data;
				CashuTopupActivity.denom3Button
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startPurchase(items[2]);

							}
						});
				CashuTopupActivity.denom3Button.setText(data[1]);
				denom3Button.setVisibility(View.VISIBLE);
			}

			if (productList.length > 3 && productList[3] != null) {
				String[] data = productList[3].split(":");
				final String items[] = data;
				CashuTopupActivity.denom4Button
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startPurchase(items[2]);

							}
						});
				CashuTopupActivity.denom4Button.setText(data[1]);
				denom4Button.setVisibility(View.VISIBLE);
			}

			if (productList.length > 4 && productList[4] != null) {
				String[] data = productList[4].split(":");
				final String items[] = data;
				CashuTopupActivity.denom5Button
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startPurchase(items[2]);

							}
						});
				CashuTopupActivity.denom5Button.setText(data[1]);
				denom5Button.setVisibility(View.VISIBLE);
			}

			if (productList.length > 5 && productList[5] != null) {
				String[] data = productList[5].split(":");
				final String items[] = data;
				CashuTopupActivity.denom6Button
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startPurchase(items[2]);

							}
						});
				CashuTopupActivity.denom6Button.setText(data[1]);
				denom6Button.setVisibility(View.VISIBLE);
			}

		}
	}

	protected void startPurchase(String skuId) {
		// Uses the static instance as the task's host rather than this.
		TopUpTask task = new TopUpTask(instance,
				skuId);
		task.Execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that the base class's onCreate sees this screen's
		// code.
		activityType = "Q";
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.cashu_topup);
		instance = this;

		balanceText = (TextView) findViewById(ResourceIds.IdRes.textViewCurrentBalanceAmount);
		noItemsText = (TextView) findViewById(ResourceIds.IdRes.textViewNoItems);
		pleaseWaitText = getString(ResourceIds.StringRes.Text_Please_Wait);
		dummyFocusLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutDummyFocusTopUp);
		
		backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
		denom1Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom1);
		denom2Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom2);
		denom3Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom3);
		denom4Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom4);
		denom5Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom5);
		denom6Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom6);

		activationHost = getResources().getString(
				ResourceIds.StringRes.activation_host);
		topupEndpoint = getResources().getString(
				ResourceIds.StringRes.topup_endpoint);
		try {
			// Any parse failure, including a non-numeric value, falls back to port 443.
			activationPort = Integer.parseInt(getResources().getString(
					ResourceIds.StringRes.activation_port));
		} catch (Exception e) {
			Session.logError(TAG, "Invalid actiavtion port number. Using default 443.", e);
			activationPort = 443;
		}

		// Hide the buttons until they have purchase items to associate with them
		noItemsText.setVisibility(View.VISIBLE);
		// All six buttons start hidden; loadProducts shows only the ones it fills.
		denom1Button.setVisibility(View.GONE);
		denom2Button.setVisibility(View.GONE);
		denom3Button.setVisibility(View.GONE);
		denom4Button.setVisibility(View.GONE);
		denom5Button.setVisibility(View.GONE);
		denom6Button.setVisibility(View.GONE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Must run after the buttons are bound and hidden, since it dereferences them and reveals
		// some.
		loadProducts();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume rather than once, so returning to the screen shows the current
		// AppState balance.
		balanceText.setText(AppState.current.getBalanceText());
		dummyFocusLayout.requestFocus();
	}

	@Override
	protected void onDestroy() {
		// Clears the reference only if no newer instance has replaced it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

}
