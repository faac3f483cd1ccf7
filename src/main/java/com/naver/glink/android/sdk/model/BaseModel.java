package com.naver.glink.android.sdk.model;

import com.google.gson.Gson;

/**
 * A model that the API reads and writes as JSON.
 */
public class BaseModel {
    private static final Gson GSON = new Gson();

    public String toJsonString() {
        return GSON.toJson(this);
    }
}
