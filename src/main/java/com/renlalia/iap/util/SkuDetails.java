/*
 * Parses one product's store details from JSON; a missing productId throws JSONException, while a
 * missing title or price becomes an empty string.
 */
package com.renlalia.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

//스토어에서 판매하는 상품의 정보입니다.
public class SkuDetails {
	String mSku;
	String mTitle;
	String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
