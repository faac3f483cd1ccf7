package com.naver.glink.android.sdk.ui.tabs;

/**
 * The SDK's root screens.
 */
public class Tab {
    public enum Type {
        PROFILE
    }
}
