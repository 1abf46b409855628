/*
 * Sells and redeems in-app products through the Google Play billing service, API version 3.
 * onCreate binds the service. Once it connects, owned purchases are consumed if any exist or if
 * the EXTRA_COMPLETE_PURCHASE extra asked for it; otherwise the product ids stored in Settings2
 * are queried and shown in the list. Tapping a row starts Play's buy flow with a random payload,
 * and onActivityResult consumes the returned purchase. Each successful consume starts a
 * ConsumeTask, which shows a progress dialog until its reply arrives, while the
 * HasUnconsumedPurchases and HasPendingGooglePurchases settings track progress.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.billing.ProductDetails;
import com.peltadex.android.horizoncalllibrary.billing.PurchaseData;
import com.peltadex.android.horizoncalllibrary.billing.PurchaseValidator;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppPurchasesActivity extends StatisticsActivity {
	{
		// Set in an instance initializer, which runs before onCreate.
		activityType = "E1";
	}

	/**
	 * Null while unbound; consumePurchase then returns -1, and onDestroy skips unbinding.
	 */
	protected static IInAppBillingService billingService;
	protected static ProductAdapter productAdapter;
	protected static ListView productList;
	protected static TextView emptyText;
	/**
	 * Payload of the latest buy request, replaced on each purchaseSku call.
	 */
	protected static String pendingPayload = null;
	/**
	 * True when the launching intent asked to complete a purchase; it makes the connection consume
	 * owned items instead of listing products.
	 */
	protected boolean completePurchase = false;
	/**
	 * Set in onCreate and used as the context for the buy flow, the dialogs and the adapter.
	 */
	private static GoogleInAppPurchasesActivity instance;
	protected String verifyText;
	protected ProgressDialog progressDialog;
	protected Button backButton;
	
	/**
	 * Returns the billing service's response code, where 0 means consumed, or returns -1 without
	 * any call while no service is bound. Callers treat every non-zero value as failure.
	 */
	protected static int consumePurchase(String token) throws RemoteException {
		Session.logDebug("Google IAP", "Consuming purchase with token: " + token);
		if (billingService != null) {
			return billingService.consumePurchase(3, Session.packageName, token);
		} else {
			return -1;
		}
	}

	/**
	 * Builds a 20-character string, each character picked on its own from base by a SecureRandom
	 * index from 0 to base.length()-1, so repeats are possible. A new value is made for each
	 * purchase.
	 */
	public static String generatePayload() {
		String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\ufffd$%^&*()_+";
		int count = 20;
		Random random = new SecureRandom();
		char[] randomString = new char[count];
		for (int i = 0; i < randomString.length; i++) {
			randomString[i] = base.charAt(random.nextInt(base.length()));
		}
		return new String(randomString);
	}

	protected class ProductAdapter extends ArrayAdapter<String> {
		public ProductAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given, and inflates the list item layout only when
			// convertView is null.
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				v = inflater.inflate(R.layout.google_product_listitem, parent, false);
			}
			LinearLayout listRow = (LinearLayout) v.findViewById(R.id.linearLayoutListRow);
			TextView productID = (TextView) v.findViewById(R.id.textViewProductID);
			TextView name = (TextView) v.findViewById(R.id.textViewName);
			String data = getItem(position);
			JSONObject object = null;

			try {
				// Each item is one JSON string from the DETAILS_LIST reply; a title of "Gems" with
				// price "$0.99" shows as "Gems ($0.99)". If parsing fails, the row gets no new
				// text or click listener.
				object = new JSONObject(data);
				final ProductDetails details = new ProductDetails(object);
				productID.setText(details.productId);
				name.setText(details.title + " (" + details.price + ")");
				// The row listener keeps the parsed product id and starts the purchase for it.
				listRow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							purchaseSku(details.productId);
						} catch (RemoteException e) {
							
						} catch (IntentSender.SendIntentException e) {
						
						}
					}
				});
			} catch (JSONException e) {
				
			} 
			return v;
		}
	}
	
	/**
	 * The constructor creates the progress dialog in the outer progressDialog field and shows it
	 * only while the activity is not finishing. onReplyReceived cancels it once the validator gets
	 * a reply, and the rest of the work is left to PurchaseValidator.
	 */
	public class ConsumeTask extends PurchaseValidator 
	{
		public ConsumeTask( Activity activity, String purchaseID, String token )
		{
			super( activity, purchaseID, token );
			Session.logDebug("Google IAP", "Consuming productID " + purchaseID + " with token " + token);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(verifyText);
			if (activity != null && !activity.isFinishing() && progressDialog != null) {
				progressDialog.show();
			}
		}
		
		@Override
		protected void onReplyReceived() {
			super.onReplyReceived();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
		
		@Override
		protected void handleOkReply(String[] parts){
			super.handleOkReply(parts);
		}		
	}

	/**
	 * onServiceConnected keeps an existing binding, then takes one path. It consumes owned
	 * purchases when any exist or completePurchase is set; otherwise it loads the product list. A
	 * RemoteException from either path shows an error dialog.
	 */
	protected ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (billingService == null) {
				billingService = IInAppBillingService.Stub.asInterface(service);
			}

			try {
				if (hasOwnedItems() || completePurchase ) {
					consumeOwnedPurchases();
				} else {
					loadProducts();
				}
			} catch (RemoteException e) {

				new OkDialog(instance, "Google Billing", "Unable to retrieve items").show();
			} 
		}
	};

	/**
	 * True only when the reply code is 0 and the owned-purchase list has at least one entry.
	 */
	protected boolean hasOwnedItems() throws RemoteException {
		Bundle ownedItems = billingService.getPurchases(3, Session.packageName, "inapp", null);
		if (ownedItems.getInt("RESPONSE_CODE") == 0 && ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The purchase and signature lists come back in the same order and are paired by index. With
	 * no owned purchases, both flags are cleared and the screen finishes. Otherwise each purchase
	 * is consumed in turn: a 0 result clears HasUnconsumedPurchases and starts a ConsumeTask, and
	 * any other result shows its code in a dialog. A non-zero getPurchases reply code skips all of
	 * this.
	 */
	protected void consumeOwnedPurchases() throws RemoteException {
		Bundle ownedItems = billingService.getPurchases(3, Session.packageName, "inapp", null);
		if (ownedItems.getInt("RESPONSE_CODE") == 0) {
			ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");			
			ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchases.size() == 0) {
				Settings2.setBoolean(SettingKey.HasUnconsumedPurchases, false);
				Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, false);				
				this.finish();
			}
			for (int index = 0; index < purchases.size(); index++) {
				try {
					JSONObject object = new JSONObject(purchases.get(index));
					final PurchaseData purchaseData =  new PurchaseData(object, signatures.get(index));
										
					int result = consumePurchase(purchaseData.purchaseToken);
					if (result == 0) {
						Settings2.setBoolean(SettingKey.HasUnconsumedPurchases, false);
						
						new ConsumeTask(this, purchaseData.productId, purchaseData.purchaseToken);
					} 
					else {
						BaseDialog dialog = new BaseDialog(instance, "Google Purchase Failed",
								"Invalid Response on consume: " + result);
						dialog.show3();
					}
				} catch (JSONException e) {
					
				}
			}
		}
	}

	/**
	 * Stores a new payload, asks the service for a buy intent and launches it with request code
	 * 1001, which onActivityResult matches. When no buy intent comes back, it falls back to
	 * consuming what the account already owns.
	 */
	protected void purchaseSku(String productId) throws IntentSender.SendIntentException, RemoteException {
		pendingPayload = generatePayload();
		Session.logDebug("Google IAP", "Purchasing sku: "+productId+" with payload: "+pendingPayload);
		Bundle buyIntentBundle = billingService.getBuyIntent(3, instance.getPackageName(), productId, "inapp", pendingPayload);
		Session.logDebug("Google IAP", "Package name: "+instance.getPackageName());
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		if (pendingIntent == null) {
			consumeOwnedPurchases();
		} else {
			instance.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer
					.valueOf(0));
		}
	}

	/**
	 * Reads a comma-separated id list from Settings2; for example, "gems_10,gems_50" gives two ids
	 * queried in one getSkuDetails call. Ids are not trimmed. A value like ",," splits into an
	 * empty array, and an empty setting also returns before the list or empty text is touched. A
	 * reply code of 0 with at least one detail fills the list; otherwise the empty text is shown.
	 */
	protected void loadProducts() throws RemoteException {
		List<String> productIds = new ArrayList<String>();
		String googleItemIds = Settings2.getString(SettingKey.GoogleItemIDs);
		if (StringUtils.isNullOrEmpty(googleItemIds)) {
			return;
		}
		String[] split = googleItemIds.split(",");
		if (split.length == 0) {
			return;			
		}
		for (String productId : split) {
			productIds.add(productId);
			Session.logDebug("Google IAP", "SKU: "+productId);
		}
		Bundle skyQuery = new Bundle();
		skyQuery.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) productIds);
		Bundle products = billingService.getSkuDetails(3, Session.packageName, "inapp", skyQuery);
		if (products.getInt("RESPONSE_CODE") == 0) {
			ArrayList<String> productData = products.getStringArrayList("DETAILS_LIST");
			if (productData.size() > 0) {
				productAdapter = new ProductAdapter(instance, R.layout.google_product_listitem, productData);
				productList.setAdapter(productAdapter);
				emptyText.setVisibility(View.GONE);
			} else {
				showEmptyView();
			}
		} else {
			showEmptyView();
		}
	}

	/**
	 * Also registers emptyText as the list's empty view, so the list shows it whenever its adapter
	 * is empty.
	 */
	protected void showEmptyView() {
		emptyText.setVisibility(View.VISIBLE);
		productList.setEmptyView(emptyText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the buy flow's request code 1001 is handled. Success is judged by resultCode alone;
		// responseCode is only logged.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", Integer.valueOf(0));
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			
			Session.logDebug("Google IAP", "Purchase returned with result: "+responseCode);
			Session.logDebug("Google IAP", "PurchaseData: "+purchaseData);
			if (resultCode == RESULT_OK) {
				try {
					// Both flags are set before consuming, so a failure after this point leaves
					// the purchase marked. A 0 consume result clears only HasUnconsumedPurchases;
					// in this file, HasPendingGooglePurchases is cleared only by
					// consumeOwnedPurchases when nothing is owned.
					Settings2.setBoolean(SettingKey.HasUnconsumedPurchases, true);
					Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
					JSONObject object = new JSONObject(purchaseData);
					
					PurchaseData wibblePurchase = new PurchaseData( object, signature );
					try {
						int result = consumePurchase(wibblePurchase.purchaseToken);
						if (result == 0) {
							Settings2.setBoolean(SettingKey.HasUnconsumedPurchases, false);
							
							new ConsumeTask(this, wibblePurchase.productId, wibblePurchase.purchaseToken);
						} else {
							new BaseDialog( instance, "Google Purchase Failed", "Invalid Response: "+result ).show3();
						}
					} catch (RemoteException e) {
						
					}
				} catch (JSONException e) {
					// Reached when the returned purchase data is not valid JSON.
					new BaseDialog( instance, "Google Purchase Failed", "Invalid Response" ).show3();
					
				}
			}
		}
	}	

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_in_app_purchases);
		Bundle b = getIntent().getExtras();
		// completePurchase is read before binding, so it is set by the time onServiceConnected
		// checks it.
		if ( b != null && getIntent().hasExtra( "EXTRA_COMPLETE_PURCHASE" ) )
		{
			completePurchase = b.getBoolean( "EXTRA_COMPLETE_PURCHASE" );
		}
		verifyText = getResources().getString(R.string.Text_Verify_Purchase);
		verifyText = Session.formatText(verifyText);
		
		// The intent names the Play Store package, which makes it explicit as bindService
		// requires.
		Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bindIntent.setPackage("com.android.vending");
		bindService(bindIntent, billingConnection, Context.BIND_AUTO_CREATE);
		// Connection callbacks arrive on the main thread after onCreate returns, so instance and
		// the views below are set before the connection code uses them.
		instance = this;
		emptyText = (TextView) findViewById(R.id.textViewEmpty);
		productList = (ListView) findViewById(R.id.listViewProducts);
		backButton = (Button) findViewById(R.id.buttonBack);

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while a service is held; after a disconnect, billingService is null and the
		// unbind is skipped.
		if (billingService != null) {
			unbindService(billingConnection);
		}
	}

}
