/*
 * Connects to the store's in-app billing service for this package and the inapp item type.
 * startSetup binds the service and checks support. queryInventory and consumeAsync run only after
 * that check succeeded, while launchPurchaseFlow needs just a bound service and leaves
 * handleActivityResult to close its flow. Store purchase data counts only when verify accepts its
 * signature. Background work runs on new threads and reports through mHandler on the main thread,
 * and dispose unbinds and stops later callbacks from reaching their listeners.
 */
package com.renlalia.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

//플레이 스토어의 결제 서비스(인앱 결제 버전 3)와 통신합니다.
//서비스에 바인드하고, 구매 목록과 상품 정보를 읽고, 구매 화면을 띄우고, 구매를 소모합니다.
//모든 구매 정보는 공개키(base64)로 서명을 확인하며, 확인에 실패하면 실패한 결과가 됩니다.
public class IabHelper {
	static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	static final String ITEM_TYPE = "inapp";
	static final String STORE_PACKAGE = "com.android.vending";
	/**
	 * Limiting the intent to the store's package lets only that app's service answer it.
	 */
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	//스토어의 응답 코드
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	//헬퍼 자신의 코드
	static final int ERROR_SERVICE = -1;
	/**
	 * The helper's own codes are negative, so they differ from the store's codes above.
	 */
	static final int ERROR_BAD_RESPONSE = -2;
	static final int ERROR_VERIFICATION = -3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Unlike the other listeners, this one takes the purchase before the result.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mPublicKey;
	boolean mDebug;
	boolean mSetupDone;
	boolean mDisposed;
	boolean mAsyncInProgress;
	String mAsyncOperation = "";
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener describe the one purchase flow waiting for its activity
	 * result; a null listener means none is waiting.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Background results are posted here so that their listeners run on the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	void logDebug(String msg) {
		if (mDebug)
			Log.d(TAG, msg);
	}

	//결제 서비스에 바인드하고 결제가 지원되는지 확인합니다. 결과는 listener로 전달됩니다.
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result = checkBillingSupported();
				// Setup counts as done only when the support check succeeded; the listener gets
				// the same result either way.
				mSetupDone = !result.isFailure();
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Only the interface is dropped here; mSetupDone stays true, yet service calls
				// then fail with ERROR_SERVICE.
				mService = null;
			}
		};
		// When no service answers the intent or binding fails, the listener is called right away
		// with BILLING_UNAVAILABLE; otherwise it is called later from onServiceConnected.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service is not available on this device."));
		}
	}

	IabResult checkBillingSupported() {
		if (mService == null)
			return new IabResult(ERROR_SERVICE, "The billing service gave no interface.");
		try {
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE);
			if (response != OK)
				return new IabResult(response, "In-app billing v3 is not supported.");
			return new IabResult(OK, "Setup successful.");
		} catch (RemoteException e) {
			return new IabResult(ERROR_SERVICE, "The billing service failed: " + e);
		}
	}

	//결제 서비스와의 연결을 끊습니다.
	public void dispose() {
		mSetupDone = false;
		// mDisposed is set before unbinding so any callback still pending sees it and skips its
		// listener.
		mDisposed = true;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public synchronized boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	synchronized void flagStartAsync(String operation) {
		mAsyncInProgress = true;
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncInProgress = false;
		mAsyncOperation = "";
	}

	//구매 화면을 requestCode로 띄웁니다. 결과는 handleActivityResult를 거쳐 listener로 전달됩니다.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		// Marked as running before any service call, and ended either on a failure path below or
		// in handleActivityResult.
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			if (mService == null)
				throw new RemoteException("not connected");
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE, extraData);
			int response = getResponseCode(buy);
			// A null bundle gives OK from getResponseCode but no intent, so it ends up as a bad
			// response.
			PendingIntent pendingIntent = buy == null ? null : (PendingIntent) buy.getParcelable("BUY_INTENT");
			if (response == OK && pendingIntent != null) {
				// The code and listener are stored before the screen starts, so that
				// handleActivityResult can match the result to this flow.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				logDebug("Launching purchase flow for " + sku);
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// A store code other than OK is kept as it is, e.g. 7, while OK without an intent
			// becomes ERROR_BAD_RESPONSE.
			failure = new IabResult(response == OK ? ERROR_BAD_RESPONSE : response, "Unable to buy " + sku + ".");
		} catch (RemoteException e) {
			failure = new IabResult(ERROR_SERVICE, "The billing service failed: " + e);
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(ERROR_SERVICE, "The purchase screen could not be started: " + e);
		}
		// On failure nothing stays pending: the listener is cleared, the flow ends, and the
		// caller's listener hears at once with no purchase.
		mPurchaseListener = null;
		flagEndAsync();
		if (listener != null)
			listener.onIabPurchaseFinished(failure, null);
	}

	//구매 화면의 결과를 읽고 서명을 확인해서 구매 흐름을 끝냅니다. 이 요청의 결과였으면 true를 돌려줍니다.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The pending flow is cleared before the listener runs, so the listener may start a new
		// purchase.
		mPurchaseListener = null;
		flagEndAsync();

		// With no data the store code counts as OK, so only the result code picks the branch
		// below.
		int response = data == null ? OK : getResponseCode(data.getExtras());
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == OK) {
			String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Missing purchase data or a missing signature is treated like unreadable JSON and
				// becomes ERROR_BAD_RESPONSE.
				if (json == null || signature == null)
					throw new JSONException("no purchase data or signature");
				purchase = new Purchase(json, signature);
				result = verify(json, signature) ? new IabResult(OK, "Purchase successful.")
						: new IabResult(ERROR_VERIFICATION, "Signature verification failed for " + purchase.getSku() + ".");
			} catch (JSONException e) {
				result = new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data: " + e.getMessage());
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A plain cancel becomes USER_CANCELED; if the store sent a code other than OK with
			// the cancel, that code is kept instead.
			result = new IabResult(response == OK ? USER_CANCELED : response, "Purchase cancelled.");
		} else {
			result = new IabResult(response == OK ? ERROR_BAD_RESPONSE : response, "Purchase failed (result " + resultCode + ").");
		}
		logDebug("Purchase finished: " + result);
		// The purchase reaches the listener only with a result that is not a failure.
		listener.onIabPurchaseFinished(result, result.isFailure() ? null : purchase);
		return true;
	}

	//보유한 구매 목록을 읽습니다. querySkuDetails가 true면 보유한 상품과 moreSkus의 상품 정보도 읽습니다.
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// The service is read once into a local, so a disconnect that clears mService cannot
		// change it mid-query.
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null)
			throw new IabException(new IabResult(ERROR_SERVICE, "The billing helper is not set up."));
		String packageName = mContext.getPackageName();
		Inventory inv = new Inventory();
		try {
			String continuation = null;
			// Purchases come in pages: each non-empty continuation token asks for the next page,
			// and a null or empty one ends the loop.
			do {
				Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE, continuation);
				checkResponse(owned, "getPurchases");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists pair up by index, so both must exist and have the
				// same length.
				if (data == null || signatures == null || data.size() != signatures.size())
					throw new IabException(new IabResult(ERROR_BAD_RESPONSE, "getPurchases gave no purchase lists."));
				for (int i = 0; i < data.size(); i++) {
					Purchase p = new Purchase(data.get(i), signatures.get(i));
					// A single bad signature fails the whole query instead of skipping that
					// purchase.
					if (!verify(data.get(i), signatures.get(i)))
						throw new IabException(new IabResult(ERROR_VERIFICATION, "Signature verification failed for " + p.getSku() + "."));
					inv.mPurchases.put(p.getSku(), p);
				}
				continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuation != null && continuation.length() > 0);

			if (querySkuDetails) {
				// Owned skus come first, then each extra sku not yet listed; for example, owned
				// [a] and moreSkus [a, b] give [a, b].
				ArrayList<String> skus = new ArrayList<String>(inv.mPurchases.keySet());
				if (moreSkus != null)
					for (String sku : moreSkus)
						if (!skus.contains(sku))
							skus.add(sku);
				// With no skus at all, getSkuDetails is not called and the details stay empty.
				if (!skus.isEmpty()) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", skus);
					Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE, query);
					checkResponse(details, "getSkuDetails");
					ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
					if (list == null)
						throw new IabException(new IabResult(ERROR_BAD_RESPONSE, "getSkuDetails gave no details list."));
					for (String json : list) {
						SkuDetails d = new SkuDetails(json);
						inv.mSkuDetails.put(d.getSku(), d);
					}
				}
			}
		} catch (RemoteException e) {
			throw new IabException(new IabResult(ERROR_SERVICE, "The billing service failed: " + e));
		} catch (JSONException e) {
			throw new IabException(new IabResult(ERROR_BAD_RESPONSE, "Bad data from the billing service: " + e.getMessage()));
		}
		return inv;
	}

	//구매 목록을 백그라운드에서 읽고 결과를 메인 스레드의 listener로 전달합니다.
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				// Stays the result unless queryInventory throws; in that case the exception's
				// result replaces it and the inventory stays null.
				IabResult result = new IabResult(OK, "Inventory read.");
				Inventory inv = null;
				try {
					inv = queryInventory(false, null);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult r = result;
				final Inventory i = inv;
				mHandler.post(new Runnable() {
					public void run() {
						// The async flag ends on the main thread, even after dispose, before the
						// listener check.
						flagEndAsync();
						if (!mDisposed && listener != null)
							listener.onQueryInventoryFinished(r, i);
					}
				});
			}
		}).start();
	}

	//구매를 백그라운드에서 소모하고 결과를 메인 스레드의 listener로 전달합니다.
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					IInAppBillingService service = mService;
					if (!mSetupDone || service == null)
						throw new RemoteException("not connected");
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = response == OK ? new IabResult(OK, "Consumed " + purchase.getSku() + ".")
							: new IabResult(response, "Error consuming " + purchase.getSku() + ".");
				} catch (RemoteException e) {
					result = new IabResult(ERROR_SERVICE, "The billing service failed: " + e);
				}
				final IabResult r = result;
				mHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						if (!mDisposed && listener != null)
							listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	void checkResponse(Bundle b, String call) throws IabException {
		int response = getResponseCode(b);
		if (response != OK)
			throw new IabException(new IabResult(response, call + " failed."));
	}

	//응답 코드는 Integer나 Long으로 올 수 있고, 없으면 성공입니다.
	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null)
			return OK;
		if (o instanceof Number)
			return ((Number) o).intValue();
		// Any non-number value, such as a String, gives ERROR_BAD_RESPONSE, while a Long such as 6
		// is narrowed to 6.
		return ERROR_BAD_RESPONSE;
	}

	//구매 정보(data)를 공개키로 SHA1withRSA 서명 확인합니다. 키나 서명이 없거나 맞지 않으면 false입니다.
	boolean verify(String data, String signature) {
		if (mPublicKey == null || signature == null || signature.length() == 0)
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON text, so it is checked
			// against the data as received, not against the parsed purchase.
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException on malformed base64, which is rejected
			// the same way as a bad key.
			return false;
		}
	}
}
