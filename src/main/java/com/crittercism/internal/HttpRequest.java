/*
 * Builds one HTTP request with fixed client headers, sends it, and reports the outcome as an
 * HttpResponse instead of throwing. createJsonPost turns a JSONObject into a UTF-8 POST body.
 * execute opens the connection and applies the headers, timeouts and, for HTTPS, a TLS socket
 * factory. It then writes the body and reads the success or error stream according to the status.
 * Any exception becomes an HttpResponse that holds it with status -1, and the connection is
 * disconnected on every path.
 */
package com.crittercism.internal;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public final class HttpRequest {
    private static final int HTTP_REQUEST_TIMEOUT_MS = 2500;

    /** URL used for the request */
    private final URL url;
    /** http method (GET, POST, etc) */
    private final String method;
    /** Request headers. */
    private final Map<String, String> headers;
    /** The POST entity body. */
    private final byte[] body;

    public HttpRequest(String method, URL url, byte[] body, String contentType, String appId) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.headers = new HashMap<String, String>();
        headers.put("Content-type", contentType);
        headers.put("CRPlatform", "android");
        headers.put("CRVersion", "5.8.2");
        headers.put("CRAppId", appId);
    }
    /**
     * If the "UTF8" charset name is unsupported, UnsupportedEncodingException reaches the caller
     * before any request exists.
     */
    public static HttpRequest createJsonPost(URL url, String appId, JSONObject object)
            throws UnsupportedEncodingException {
        byte[] contents = object.toString().getBytes("UTF8");
        return new HttpRequest("POST", url, contents,
                               "application/json", appId);
    }

    public HttpResponse execute(){
        InternalLogger.beginRequest();
        
        HttpResponse result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            // Both limits are 2500 ms, so a stalled connect or read raises SocketTimeoutException,
            // which the catch below turns into an error response.
            connection.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
            connection.setDoOutput(method.equals("POST"));
            connection.setRequestMethod(method);

            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // With null arguments the context uses the default key managers, trust managers
                // and random source.
                sslContext.init(null,        // key manager
                                null,        // trust manager
                                null);       // RNG

                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                // unwrap wrapped factories
                if (socketFactory instanceof UnwrappableSocketFactory) {
                    socketFactory = ((UnwrappableSocketFactory) socketFactory).unwrap();
                }
                https.setSSLSocketFactory(socketFactory);
            }

            connection.getOutputStream().write(body);

            int status = connection.getResponseCode();
            byte[] responseBytes = null;
            // Only 2xx codes read the normal input stream. A 404 or 503, for example, reads the
            // error body instead, and the status is kept either way.
            if (status >= 200 && status < 300) {
                responseBytes = StreamUtil.readFully(connection.getInputStream());
            } else {
                responseBytes = StreamUtil.readFully(connection.getErrorStream());
            }
            result = new HttpResponse(status, responseBytes);
        } catch (Exception exc) {
            // Status stays -1 here, which sets a failed exchange apart from any HTTP status;
            // SendScheduler checks this error for SocketTimeoutException.
            result = new HttpResponse(exc);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached both after a normal response and after a caught exception, matching beginRequest
        // above.
        InternalLogger.endRequest();
        
        return result;
    }
}
