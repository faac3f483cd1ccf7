package com.naver.glink.android.sdk.model;

/**
 * A comment being written: new (id -1) or an edit, a reply when refCommentId is not -1, with an
 * optional mention.
 */
public class Comment {
    public int id;
    public int articleId;
    public int refCommentId = -1;
    public String mentionId;
    public String mentionNickname;
    public String content;

    public static Comment newComment(int id, int articleId) {
        return newComment(id, articleId, -1, null);
    }

    public static Comment newComment(int id, int articleId, int refCommentId, String targetMemberId) {
        Comment comment = new Comment();
        comment.id = id;
        comment.articleId = articleId;
        comment.refCommentId = refCommentId;
        comment.mentionId = targetMemberId;
        return comment;
    }

    public boolean isNewComment() {
        return id == -1;
    }
}
