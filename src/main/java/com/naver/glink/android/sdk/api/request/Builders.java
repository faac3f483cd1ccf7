package com.naver.glink.android.sdk.api.request;

import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.util.HashMap;
import java.util.Map;
import java.util.List;

/**
 * What a {@link Request} sends: method ({@link Request.Method}), host, path, parameters (the query
 * of a GET or DELETE, the form body otherwise), headers, or multipart parts instead of a body, and
 * the class its answer is parsed into. The factories differ in how the user's login travels: the
 * glink and comment servers take the token as a header, the like server as a parameter (see
 * LikeRequests), the upload and play-log servers take none.
 */
public class Builders {

    public static <T> Builder<T> gBuilder(int method, String host, String path, Map<String, String> parameters,
                                          List<AbstractPart> parts, Class<T> responseClass) {
        return new Builder<>(method, host, path, parameters, parts, responseClass, true);
    }

    public static <T> Builder<T> commentBuilder(int method, String host, String path, Map<String, String> parameters,
                                                List<AbstractPart> parts, Class<T> responseClass) {
        return new Builder<>(method, host, path, parameters, parts, responseClass, true);
    }

    public static <T> Builder<T> likeBuilder(int method, String host, String path, Map<String, String> parameters,
                                             List<AbstractPart> parts, Class<T> responseClass) {
        return new Builder<>(method, host, path, parameters, parts, responseClass, false);
    }

    public static <T> Builder<T> VideoPlayLogBuilder(int method, String host, String path, Map<String, String> parameters,
                                                     List<AbstractPart> parts, Class<T> responseClass) {
        return new Builder<>(method, host, path, parameters, parts, responseClass, false);
    }

    public static <T> Builder<T> commonBuilder(int method, String host, String path, Map<String, String> parameters,
                                               List<AbstractPart> parts, Class<T> responseClass) {
        return new Builder<>(method, host, path, parameters, parts, responseClass, false);
    }

    public static class Builder<T> {
        static final String HEADER_AUTHORIZATION = "Authorization";

        final int method;
        final String host;
        final String path;
        final Map<String, String> parameters;
        final List<AbstractPart> parts;
        final Class<T> responseClass;
        final Map<String, String> headers = new HashMap<>();
        private final boolean sendsToken;

        Builder(int method, String host, String path, Map<String, String> parameters, List<AbstractPart> parts,
                Class<T> responseClass, boolean sendsToken) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.parameters = parameters != null ? parameters : new HashMap<String, String>();
            this.parts = parts;
            this.responseClass = responseClass;
            this.sendsToken = sendsToken;
        }

        public Builder<T> headers(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        /**
         * The headers as of now: the login token is read at each call, so a retried request sends
         * the current one.
         */
        Map<String, String> buildHeaders() {
            Map<String, String> result = new HashMap<>(headers);
            String token = sendsToken ? NeoIdSdkManager.getAccessToken() : null;
            if (token != null && !token.isEmpty()) {
                result.put(HEADER_AUTHORIZATION, "Bearer " + token);
            }
            return result;
        }
    }
}
