/*
 * Parses one signed store purchase from its JSON and keeps the raw text and the signature beside
 * the parsed fields.
 */
package com.renlalia.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

//스토어가 서명한 구매 정보 하나입니다.
public class Purchase {
	String mOriginalJson;
	String mSignature;
	String mOrderId;
	String mSku;
	String mToken;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSignature = signature;
		mOrderId = o.optString("orderId");
		// getString throws JSONException when productId is missing, so no Purchase exists without
		// a product id; a missing orderId becomes an empty string and a missing token becomes
		// null.
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken", null);
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	String getToken() {
		return mToken;
	}
}
