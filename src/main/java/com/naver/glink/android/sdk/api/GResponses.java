package com.naver.glink.android.sdk.api;

/**
 * Answers of the glink API's connection, article, upload and like calls.
 */
public class GResponses {

    public static class ConnectionsResponse extends Response {
    }

    public static class ArticleResponse extends Response {
    }

    /**
     * The upload server's XML answer, read by XmlNetworkResponseParser.
     */
    public static class AttachImageResponse extends Response {
        public String url;
        public String fileName;
    }

    public static class LikeCountResponse extends Response {
        public String guestToken;
        public String timestamp;
    }

    public static class LikeResponse extends Response {
    }
}
