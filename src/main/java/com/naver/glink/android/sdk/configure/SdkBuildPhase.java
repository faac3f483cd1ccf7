package com.naver.glink.android.sdk.configure;

/**
 * The SDK build's phase; the play log tells the phases apart by their service id.
 */
public enum SdkBuildPhase {
    DEV, REAL
}
