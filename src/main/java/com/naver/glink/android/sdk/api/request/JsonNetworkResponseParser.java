/*
 * Turns a volley response body into an instance of the requested class. The bytes are decoded with
 * the charset named by the Content-Type header, or UTF-8 when there is none, then parsed as JSON
 * by toJson and mapped by gson. Subclasses replace only toJson.
 */
package com.naver.glink.android.sdk.api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.navercorp.volleyextensions.volleyer.response.parser.NetworkResponseParser;

import java.nio.charset.Charset;

/**
 * Parses a JSON body into the response class with gson; the requests' default parser.
 */
class JsonNetworkResponseParser implements NetworkResponseParser {
    static final Gson GSON = new Gson();

    @Override
    public <T> Response<T> parseNetworkResponse(NetworkResponse response, Class<T> clazz) {
        try {
            return Response.success(GSON.fromJson(toJson(response), clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, from decoding to mapping, becomes a ParseError, so a malformed body
            // reaches the error listener instead of throwing.
            return Response.error(new ParseError(e));
        }
    }

    JsonElement toJson(NetworkResponse response) throws Exception {
        return JsonParser.parseString(bodyText(response));
    }

    static String bodyText(NetworkResponse response) {
        return new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
    }
}
