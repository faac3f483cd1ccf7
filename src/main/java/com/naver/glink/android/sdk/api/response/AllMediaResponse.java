package com.naver.glink.android.sdk.api.response;

import com.naver.glink.android.sdk.api.Response;

/**
 * A page of the cafe's photos or videos.
 */
public class AllMediaResponse extends Response {
}
