package com.renlalia.iap.util;

//결제 요청의 결과입니다. 응답 코드는 스토어의 코드(0 = 성공)이거나 헬퍼 자신의 음수 코드입니다.
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isFailure() {
		return mResponse != IabHelper.OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mResponse + " " + mMessage;
	}
}
