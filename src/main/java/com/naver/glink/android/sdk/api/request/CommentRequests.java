/*
 * Builds requests to the comment service for creating, updating, listing, paging replies and
 * deleting comments. Each one is sent with GET or POST to apiHost + "/plug" plus a path, through
 * Builders.commentBuilder. Each one starts from defaultParameters, which identify the cafe,
 * channel and article. The nested classes model the JSON returned: CommentResponse is the envelope
 * with a typed result, and CommentsResponse.Result holds a page of comments with paging helpers.
 * CommonComment lazily caches its formatted date and unescaped contents and handles mentions and
 * the member-level extension.
 */
package com.naver.glink.android.sdk.api.request;

import android.text.Html;
import android.text.TextUtils;

import com.naver.glink.android.sdk.api.request.Request.Method;
import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.GlinkUtils;
import com.naver.glink.android.sdk.SdkContext;
import com.naver.glink.android.sdk.util.DateFormats;
import com.naver.glink.android.sdk.util.HtmlEscapes;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.login.neoid.NeoIdSnsCodes;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentRequests {

  /**
   * Sent as pageSize and also used in getLastRepliesPage, so both must agree.
   */
  public static final int PAGE_SIZE = 10;

  /**
   * A comment id of -1 creates a new comment; any other id updates that comment. The extension
   * carrying the member level is added only when the level is not -1.
   */
  public static Request<CommentPostResponse> saveRequest(Comment comment, int cafeMemberLevel) {
    Map<String, String> params = defaultParameters(comment.articleId);
    params.put("objectUrl", "http://www.naver.com");
    params.put("commentType", "txt");
    params.put("resultType", "comment");
    if (cafeMemberLevel != CommentsResponse.CommonComment.INVALID_CAFE_MEMBER_LEVEL) {
      params.put("extension", new CommentsResponse.Extension(cafeMemberLevel).toJsonString());
    }

    if (TextUtils.isEmpty(comment.mentionId)) {
      params.put("contents", comment.content);
    } else {
      // A mention is prefixed to the text: mentionId "abc" with content "hi" is sent as "@abc hi",
      // and getContentsForEditing strips "@abc " off again.
      params.put("contents", String.format("@%s %s", comment.mentionId, comment.content));
    }

    // A refCommentId of -1 marks a top-level comment, so no parent is sent.
    if (comment.refCommentId != -1) {
      params.put("parentCommentNo", String.valueOf(comment.refCommentId));
    }

    String queryParameter = "";
    if (!TextUtils.isEmpty(comment.mentionId)) {
      Map<String, String> queryParamMap = new HashMap<String, String>();
      queryParamMap.put("mentions[" + comment.mentionId + "]", comment.mentionNickname);
      // The mention map goes into the URL query string, while params go to post as the request
      // body map.
      queryParameter = "?" + RequestHelper.makeQueryString(queryParamMap);
    }

    if (comment.id == -1) {
      return post("/cbox/v2_neo_create_json.json" + queryParameter, params, CommentPostResponse.class);
    } else {
      // An update must name the comment it replaces.
      params.put("commentNo", String.valueOf(comment.id));
      return post("/cbox/v2_neo_update_json.json" + queryParameter, params, CommentPostResponse.class);
    }
  }

  private static <T extends Response> Request<T> get(String path, Map<String, String> params, Class<T> type) {
    return request(Method.GET, path, params, type);
  }

  private static <T extends Response> Request<T> post(String path, Map<String, String> params, Class<T> type) {
    return request(Method.POST, path, params, type);
  }

  private static <T extends Response> Request<T> request(int method, String path, Map<String, String> params, Class<T> type) {
    // The path is appended to apiHost + "/plug"; the Builder is wrapped in a Request with the
    // fixed second argument 10000.
    Builders.Builder<T> builder = Builders.commentBuilder(method, SdkContext.getInstance().hosts.apiHost + "/plug", path, params, null, type);
    return new Request<T>(builder, 10000);
  }

  /**
   * objectId joins the cafe id and the cached channel id. With cafe 123 and no cafe response
   * cached yet, it is "123_-1".
   */
  static Map<String, String> defaultParameters(final int articleId) {
    final Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("lang", RequestHelper.getSystemLangCode());
    parameters.put("pool", "cbox2");
    parameters.put("clientType", "app-android");
    parameters.put("ticket", "glink");
    parameters.put("snsCode", NeoIdSnsCodes.getSnsCode(GlinkUtils.getContext()));

    final int cafeId = SdkContext.getInstance().settings.cafeId;
    final int channelId = CacheRequests.getChannelId();

    parameters.put("groupId", String.valueOf(cafeId));
    parameters.put("objectId", cafeId + "_" + channelId); // 카페 아이디 + '_' + 카페 채널 아이디
    parameters.put("categoryId", String.valueOf(articleId));
    return parameters;
  }

  public static class CommentPostResponse extends CommentResponse<CommentPostResponse.Result> {

    public static class Result {
      public CommentsResponse.CommonComment comment;
      public CommentsResponse.CommonComment parent;
      /**
       * Starts as a zeroed Count rather than null.
       */
      public CommentsResponse.Count count = CommentsResponse.Count.nullCount();
    }
  }

  public static Request<CommentsResponse> commentsRequest(int articleId,
                                                          int currentId) {
    Map<String, String> parameters = defaultParameters(articleId);
    parameters.put("sort", "new");
    parameters.put("pageSize", String.valueOf(PAGE_SIZE));

    // A currentId of -1 omits the "current" parameter; -1 is the same value as
    // INVALID_CAFE_MEMBER_LEVEL.
    if (currentId != CommentsResponse.CommonComment.INVALID_CAFE_MEMBER_LEVEL) {
      parameters.put("current", String.valueOf(currentId));
    }

    return get("/cbox/v2_neo_list_json.json", parameters, CommentsResponse.class);
  }


  public static Request<CommentsResponse> repliesRequest(int articleId, int parentCommentNo, int pageNo) {
    Map<String, String> parameters = defaultParameters(articleId);
    // Replies are listed oldest first, with an explicit page number, unlike the newest-first
    // top-level list.
    parameters.put("sort", "old");
    parameters.put("page", String.valueOf(pageNo));
    parameters.put("pageSize", String.valueOf(PAGE_SIZE));

    // A parentCommentNo of -1 leaves out parentCommentNo.
    if (parentCommentNo != CommentsResponse.CommonComment.INVALID_CAFE_MEMBER_LEVEL) {
      parameters.put("parentCommentNo", String.valueOf(parentCommentNo));
    }

    return get("/cbox/v2_neo_list_json.json", parameters, CommentsResponse.class);
  }


  public static Request<CommentPostResponse> deleteRequest(int articleId, CommentsResponse.CommonComment comment) {
    Map<String, String> params = defaultParameters(articleId);
    // Deletion is identified only by commentNo together with the default parameters.
    params.put("commentNo", String.valueOf(comment.commentNo));
    params.put("resultType", "comment");
    return post("/cbox/v2_neo_delete_json.json", params, CommentPostResponse.class);
  }



  public static class CommentsResponse extends CommentResponse<CommentsResponse.Result> {

    public static class CommonComment extends BaseModel {
      public static final int INVALID_CAFE_MEMBER_LEVEL = -1;

      public boolean open;
      public boolean visible;
      public boolean deleted;
      public boolean mine;
      public boolean manager;
      public int replyCount;
      public int replyLevel;
      public int commentNo;
      public int parentCommentNo;
      public String lang;
      public int status;
      private String contents;
      private String unescapeContents; // #contents with HTML unescaped
      public String userName;
      public String regTimeGmt;
      public String formattedDate;
      /**
       * extension 정보를 받아 이 값에 저장한 후, 사용 시에는 {@link #getCafeMemberLevel()}를 통해서만 읽어갈 것!
       */
      public String extension;
      public String userIdNo;
      public String userProfileImage;
      public List<CommonComment> replyList = Collections.emptyList();
      public Map<String, String> mentions = Collections.emptyMap();

      /**
       * Formatted once from regTimeGmt and then reused, since the field is only filled when null.
       */
      public String getFormattedDate() {
        if (formattedDate == null) {
          formattedDate = DateFormats.format(regTimeGmt);
        }
        return formattedDate;
      }

      public boolean isComment() {
        return !isReply();
      }

      /**
       * A replyLevel above 1 is a reply; 1 or less counts as a top-level comment.
       */
      public boolean isReply() {
        return replyLevel > 1;
      }

      /**
       * Ceiling division: 25 replies gives 2 + 1 = 3 pages, 20 gives 2, and 0 gives 0.
       */
      public int getLastRepliesPage() {
        int lastPage = (replyCount / PAGE_SIZE);
        return replyCount % PAGE_SIZE > 0 ? lastPage + 1 : lastPage;
      }

      /**
       * Unescaped on first call and cached, since unescapeContents is only filled when null.
       */
      public String getContents() {
        if (unescapeContents == null) {
          unescapeContents = HtmlEscapes.unescape(contents);
        }
        return unescapeContents;
      }

      public String getContentsForEditing() {
        String text = getContents();
        if (mentions != null) {
          for (String userId : mentions.keySet()) {
            text = text.replace("@" + userId + " ", "");
          }
        }
        return text;
      }


      public boolean hasMention() {
        return mentions != null && !mentions.isEmpty();
      }

      /**
       * Returns the first key the map's iterator yields, or null when there are no mentions.
       */
      public String getMentionId() {
        if (hasMention()) {
          for (String id : mentions.keySet()) {
            return id;
          }
        }
        return null;
      }

      public String getMentionNickname() {
        return hasMention() ? mentions.get(getMentionId()) : null;
      }

      /**
       * The extension may be HTML-escaped JSON. Html.fromHtml unescapes it and Gson reads
       * cafeMemberLevel from it. An empty value or any parse error gives -1.
       */
      public int getCafeMemberLevel() {
        try {
          final String ext = TextUtils.isEmpty(extension) ? null : Html.fromHtml(extension).toString();
          return TextUtils.isEmpty(ext) ? INVALID_CAFE_MEMBER_LEVEL : new GsonBuilder().create().fromJson(ext, Extension.class).cafeMemberLevel;
        } catch (Exception e) {
          return INVALID_CAFE_MEMBER_LEVEL;
        }
      }
    }

    public static class Count {
      public int comment;
      public int reply;
      public int total;
      public int exposeCount;

      static Count nullCount() {
        return new Count();
      }
    }

    public static class Page {
      public int page;
      public int pageSize;
      public int startRow;
      public int endRow;
      public int startIndex;
      public int indexSize;
      public int totalRows;
      public int prevPage;
      public int nextPage;
      public int firstPage;
      public int lastPage;
      public int totalPages;
    }

    public static class Result {
      public Count count = Count.nullCount();
      public Page pageModel;

      public List<CommonComment> commentList = Collections.emptyList();
      public CommonComment parent;

      /**
       * Expects a non-empty commentList and returns the commentNo of its final element.
       */
      public int getLastCommentNo() {
        return commentList.get(commentList.size() - 1).commentNo;
      }

      /**
       * Without pageModel, the list is treated as the last one. A top-level list is last when it
       * is short, e.g. 7 items against pageSize 10. A reply list, where parent is set, is last
       * when prevPage is 0.
       */
      public boolean isLastRequest() {
        if (pageModel != null) {
          if (parent == null) {
            return commentList.size() < pageModel.pageSize;
          } else {
            return pageModel.prevPage == 0;
          }
        }
        return true;
      }

      /**
       * Reverses a copy, so commentList itself keeps its order.
       */
      public List<CommonComment> getReversedComments() {
        List<CommonComment> commentList = new ArrayList<CommonComment>(this.commentList);
        Collections.reverse(commentList);
        return commentList;
      }
    }

    public static class Extension extends BaseModel {
      public final int cafeMemberLevel;

      /**
       * saveRequest creates one from the member level and sends it as JSON through toJsonString.
       */
      Extension(int cafeMemberLevel) {
        this.cafeMemberLevel = cafeMemberLevel;
      }
    }
  }

  public static class CommentResponse<T> extends Response {
    public String country;
    public String lang;
    public int code;
    public boolean success;
    public String date;
    public T result;

    /**
     * Returns the message field inherited from Response.
     */
    @Override public String getMessage() {
      return message;
    }
  }
}
