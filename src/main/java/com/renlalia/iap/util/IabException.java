package com.renlalia.iap.util;

//동기 호출이 실패했을 때 그 결과를 담아 던집니다.
public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
