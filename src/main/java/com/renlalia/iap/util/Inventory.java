/*
 * Holds the owned purchases and the fetched product details, each keyed by product id; a getter
 * returns null for an id with no entry.
 */
package com.renlalia.iap.util;

import java.util.HashMap;
import java.util.Map;

//보유한 구매 목록과 조회한 상품 정보입니다.
public class Inventory {
	Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
