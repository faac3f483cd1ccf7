/*
 * Connects Google Play in-app billing to a Unity game object. Setup builds an IabHelper and starts
 * its setup; if that succeeds, it queries the inventory and reports each owned product from its
 * product list. payForProduct starts a purchase flow with request code RC_REQUEST. The
 * constructor's CallbackEventManager registration routes the activity result back through
 * handleActivityResult to the helper, which then calls mPurchaseFinishedListener. Results and
 * errors go to Unity as JSON strings sent to the object named in Setup; failures carry result 0
 * with errorCode and msg. Setup must run first, because the other methods rely on the helper,
 * product list, activity and object name it stores.
 */
package com.renlalia.iap;

import android.app.Activity;
import android.content.Intent;

import com.renlalia.crazydragon.CallbackEvent;
import com.renlalia.crazydragon.CallbackEventManager;
import com.renlalia.iap.util.IabException;
import com.renlalia.iap.util.IabHelper;
import com.renlalia.iap.util.IabResult;
import com.renlalia.iap.util.Inventory;
import com.renlalia.iap.util.Purchase;
import com.renlalia.iap.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class googleIAP {
	
	/**
	 * Created when the class initializes, so its constructor registers the activity and destroy
	 * callbacks once.
	 */
	private static final googleIAP mInstance = new googleIAP();
	
	public static googleIAP Instance() {
		return mInstance;
	}
	
	public googleIAP()
	{
		// The registered callback forwards activity results and destroy events to the singleton
		// instance, not to the instance that registered it.
		CallbackEventManager.Instance().register(new CallbackEvent() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				googleIAP.Instance().handleActivityResult(requestCode, resultCode, data);
			}

			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			}

			@Override
			public void onDestroy() {
				googleIAP.Instance().Dispose();
			}
		});
	}

	//해당 PC에서 Request된 Intent를 식별하기 위해서 사용됩니다.
	static final int RC_REQUEST = 90001;
	//결재 화면을 띄울 Activity 입니다.
	Activity mMainActitvity;

	//유니티 함수를 실행하기 위한 GameObejct 명입니다. 
	String mSendGameObject;
	/**
	 * Product ids given to Setup; the inventory queries below use them, so they must be non-null
	 * when those queries run.
	 */
	String[] mProducts;
	//결제화면을 Intent를 보내기 위해서 사용되는 헬퍼 객체입니다.
    IabHelper mHelper;
    /**
     * Filled by the first successful query in getPrudctDetail, then reused by later calls.
     */
    Inventory mInventory;
    
	//초기화 설정
	public void Setup(String sendObject, String[] products, String publicKey, boolean debug) {
		mSendGameObject = sendObject;
		mProducts = products;
		mMainActitvity = UnityPlayer.currentActivity;
		mHelper = new IabHelper(mMainActitvity, publicKey);
		mHelper.enableDebugLogging(debug);
		// Code 998 means the helper is missing or not set up, and 999 means another helper
		// operation is running; these are checked before the setup result itself.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// 결재화면을 생성하기 위해서 IabHelper클래스를 생성한 것이다. 결재 화면을 생성하기 위해서는 이 결재객체가 성공 되어야한다.
				if (mHelper == null || !mHelper.isSetupDone()) {
					ResultError(998,"플레이 스토어 객체를 초기화 해주세요.");
					return;
				}
				if (mHelper.isAsyncInProgress()) {
					ResultError(999,"플레이 스토어의 다른 프로세서가 처리중입니다.");
					return;
				}
				//사용가능 여부를 알려줍니다.
				if (result.isFailure()) {
					ResultError(result.getResponse(), result.getMessage());
					return;
				}
	 
				// 여기까지 문제가 없다면 관리되고 있는 아이템 목록을 가져옵니다.
				mHelper.queryInventoryAsync(mInventoryFinishedListener);
			}
		});
	}
	
	public void Dispose(){
        // Setting the helper to null afterward makes every later guard report 998 or return false
        // until Setup runs again.
        if (mHelper != null) 
        	mHelper.dispose();
        mHelper = null;
	}
	
	//결재신청을 보낸다.
	public void payForProduct(String productId, String payload) {
		
		// The same two guards as in Setup; when either fails, no purchase flow starts and Unity
		// receives only the error. The payload is passed unchanged to launchPurchaseFlow.
		if (mHelper == null || !mHelper.isSetupDone()) {
			ResultError(998,"플레이 스토어 객체를 초기화 해주세요.");
			return;
		}
		if (mHelper.isAsyncInProgress()) {
			ResultError(999,"플레이 스토어의 다른 프로세서가 처리중입니다.");
			return;
		}
		
		//성공시 RC_REQUEST의 값과 동일한 값이 전달됩니다.
		mHelper.launchPurchaseFlow(mMainActitvity,productId, RC_REQUEST,mPurchaseFinishedListener, payload);
	}
	
	//유니티로 결과값을 전달하다. 에러 메시지를 넣어준다.
	protected void ResultError(int errorCode, String msg) {
		// For example, ResultError(999, msg) sends {"result":0,"errorCode":999,"msg":msg}. If a
		// put throws, the trace is printed and whatever fields were added are still sent.
		JSONObject retValue = new JSONObject();
		try {
			retValue.put("result", InAppDefine.Fail);
			retValue.put("errorCode", errorCode);
			retValue.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage(mSendGameObject, InAppDefine.CALL_FUNCTION_NAME, retValue.toString());

	}
	
	/**
	 * Returns true only when the helper is set up, the request code is 90001 and the helper itself
	 * handles the result; any other request code returns false untouched.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean resutl = false;
		   if (mHelper == null || !mHelper.isSetupDone()) 
			   return resutl;
		   if(requestCode == RC_REQUEST)
			   resutl = mHelper.handleActivityResult(requestCode, resultCode, data);
           return resutl;
   }
	
	
	//결제가 끝날 때 실행됩니다.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On success, sends result 1 with the order id as txid, the SKU as product, the signature,
		// and the purchase's original JSON as object.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (mHelper == null || !mHelper.isSetupDone()) {
				ResultError(998,"구매 서버스 객체을 생성하지 못했습니다.");
				return;
			}
			if (result.isFailure()) {
				ResultError(result.getResponse(), result.getMessage());
				return;
			}

			JSONObject retValue = new JSONObject();
			try {
				retValue.put("result", InAppDefine.Success);
				retValue.put("txid", purchase.getOrderId());
				retValue.put("product", purchase.getSku());
				retValue.put("signature", purchase.getSignature());
				retValue.put("object", purchase.getOriginalJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UnityPlayer.UnitySendMessage(mSendGameObject, InAppDefine.CALL_FUNCTION_NAME, retValue.toString());
		}
	};	
	

	
	//구매 된 상품의 소모 처리가 끝날 때 실행됩니다. 실패만 유니티로 전달합니다.
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// A successful consume sends nothing, so the caller's only success signal is
		// consumeForPrudct returning true.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (mHelper == null || !mHelper.isSetupDone()) {
				ResultError(998, "플레이 스토어 객체를 초기화 해주세요.");
				return;
			}

			if (result.isFailure()) {
				ResultError(result.getResponse(), result.getMessage());
				return;
			}
		}
	};
		
	
	/**
	 * For each id in mProducts that the inventory holds a purchase for, sends one message shaped
	 * like a purchase result. For example, with products {"a","b"} where only "b" is owned,
	 * exactly one message for "b" is sent. A null mProducts sends nothing.
	 */
	IabHelper.QueryInventoryFinishedListener mInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (mHelper == null || !mHelper.isSetupDone()) {
				ResultError(998, "플레이 스토어 객체를 초기화 해주세요.");
				return;
			}

			if (result.isFailure()) {
				ResultError(result.getResponse(), result.getMessage());
				return;
			}
			
			if(mProducts != null)
			{
				int nCount = mProducts.length;
				for(int n=0; n<nCount; n++)
				{
					Purchase gasPurchase = inv.getPurchase(mProducts[n]);
					if(gasPurchase != null)
					{
						JSONObject retValue = new JSONObject();
						try {
							retValue.put("result", InAppDefine.Success);
							retValue.put("txid", gasPurchase.getOrderId());
							retValue.put("product", gasPurchase.getSku());
							retValue.put("signature", gasPurchase.getSignature());
							retValue.put("object", gasPurchase.getOriginalJson());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage(mSendGameObject, InAppDefine.CALL_FUNCTION_NAME, retValue.toString());
					}
				}
			}

		}
	};	
	
	//보유한 상품을 조회해서 소모 처리를 요청합니다. 요청했으면 true를 돌려줍니다.
	public boolean consumeForPrudct(String productId) {

		// Queries the inventory synchronously on the calling thread, then posts the consume to the
		// UI thread. It returns true once the consume is posted, before it finishes.
		boolean nResult = false;
		if (mHelper == null || !mHelper.isSetupDone()) {
			ResultError(998, "플레이 스토어 객체를 초기화 해주세요.");
			return nResult;
		}
		if (mHelper.isAsyncInProgress()) {
			ResultError(999,"플레이 스토어의 다른 프로세서가 처리중입니다.");
			return nResult;
		}
		Inventory inventory = null;
		List<String> skuList = new ArrayList<String>(Arrays.asList(mProducts));
		try {
			inventory = mHelper.queryInventory(true, skuList);
		} catch (IabException e) {
			e.printStackTrace();
			// On failure the inventory stays null, so after this error the method returns false.
			ResultError(e.getResult().getResponse(), e.getResult().getMessage());
		}
		if (inventory != null) {
			final Purchase purchase = inventory.getPurchase(productId);
			// A product that is not owned returns false without any message to Unity.
			if (purchase != null) {
				try {

						// The purchase is declared final so the Runnable can capture it; the
						// consume's outcome arrives later in mConsumeFinishedListener.
						mMainActitvity.runOnUiThread(new Runnable() {
							public void run() {
								mHelper.consumeAsync(purchase,mConsumeFinishedListener);
							}});
							nResult = true;
				} catch (Exception e) {
				}
			}
		}
		return nResult;
	}
	
	/**
	 * Returns the JSON string to the caller instead of sending it. It contains
	 * {"result":1,"id","title","price"} when details exist, or just {"result":0}. A failed query
	 * leaves mInventory null, so the next call tries again. Once cached, titles and prices come
	 * from the first successful query.
	 */
	public String getPrudctDetail(String productId) {

		
		if (mInventory == null)
		{
			List<String> skuList = new ArrayList<String>(Arrays.asList(mProducts));
			try {
				mInventory = mHelper.queryInventory(true, skuList);
			} catch (IabException e) {
				e.printStackTrace();
			}

		}


		String strResult = null;
		try {
			JSONObject retValue = new JSONObject();
			if(mInventory == null)
				retValue.put("result", InAppDefine.Fail);
			else
			{
				SkuDetails skuDetails = mInventory.getSkuDetails(productId);
				if(skuDetails == null)
				{
					retValue.put("result", InAppDefine.Fail);
				}
				else
				{
					retValue.put("result", InAppDefine.Success);
					retValue.put("id", skuDetails.getSku());
					retValue.put("title", skuDetails.getTitle());
					retValue.put("price", skuDetails.getPrice());
				}
			}
			strResult = retValue.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Null only when building the JSON threw.
		return strResult;
	}	

}
