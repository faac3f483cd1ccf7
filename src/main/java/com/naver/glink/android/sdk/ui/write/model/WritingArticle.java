/*
 * Holds an article's id, menu id, subject and contents as final fields set once in the constructor
 * and read back through getters for a save request.
 */
package com.naver.glink.android.sdk.ui.write.model;

/**
 * An article being written: new (article id -1) or an edit of an existing one.
 */
public class WritingArticle {
    private final int articleId;
    private final int menuId;
    private final String subject;
    private final String contents;

    public WritingArticle(int articleId, int menuId, String subject, String contents) {
        this.articleId = articleId;
        this.menuId = menuId;
        this.subject = subject;
        this.contents = contents;
    }

    public boolean isNew() {
        // -1 is the only id taken as new; any other id, including 0, counts as an edit.
        return articleId == -1;
    }

    public int getArticleId() {
        return articleId;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getSubject() {
        return subject;
    }

    public String getContents() {
        return contents;
    }
}
