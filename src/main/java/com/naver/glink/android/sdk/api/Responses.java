/*
 * Response classes whose public fields hold what the glink and cafe API bodies carry; each extends
 * Response, so a failed call's error and message are read the same way. A new instance starts with
 * -1 for the channel and menu ids and an empty menu list, not null. The page responses keep
 * returnValue as a raw JsonElement for the article's page to use as is.
 */
package com.naver.glink.android.sdk.api;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.List;

/**
 * Answers of the glink and cafe APIs.
 */
public class Responses {

    public static class CafeResponse extends Response {
        public int cafeId;
        public String cafeUrl;
        /** -1: no channel */
        public int channelId = -1;
        /** -1: not configured */
        public int noticeMenuId = -1;
        public int eventMenuId = -1;
        private Channel channel;

        public Channel getChannel() {
            return channel;
        }
    }

    public static class Channel {
        public String langCode;
    }

    public static class MenusResponse extends Response {
        /**
         * Collections.emptyList() is immutable: replace this list rather than add to it.
         */
        public List<Menu> menus = Collections.emptyList();
    }

    public static class Menu {
        public int menuId;
        public String menuName;
    }

    public static class HomeResponse extends Response {
    }

    public static class ArticlesResponse extends Response {
    }

    public static class WriteArticleResponse extends Response {
        public int menuId;
        public String subject;
        public String contents;
    }

    public static class SaveArticleResponse extends Response {
    }

    public static class SuccessResponse extends Response {
    }

    public static class MemberResponse extends Response {
        public String nickname;
    }

    public static class MemberArticlesResponse extends Response {
    }

    public static class AvailableResponse extends Response {
    }

    public static class PlayUrlResponse extends Response {
    }

    public static class AttachAuthResponse extends Response {
        public String key;
        /** The next upload's index; each upload with this key takes one. */
        public int index;
    }

    public static class ArticleMetaDataResponse extends Response {
        public boolean commentWritable;
        public boolean isCafeMember;
    }

    /**
     * The answers whose returnValue the article's page takes as is (JSON, passed to its script).
     */
    public static class PageResponse extends Response {
        public boolean success;
        /**
         * A JsonElement holds any JSON shape, object, array or primitive, without a class to parse
         * into.
         */
        public JsonElement returnValue;
    }

    /**
     * This and the two classes below add no fields; they differ only in type.
     */
    public static class ArticleLikesResponse extends PageResponse {
    }

    public static class CommentsResponse extends PageResponse {
    }

    public static class CommentDeleteResponse extends PageResponse {
    }
}
