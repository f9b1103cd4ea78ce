/*
 * Holds two label enums, and the private constructor prevents instances.
 */
package app.model;

public final class ArticleTypes {
    private ArticleTypes() {
    }

    /** Which articles a list shows. */
    public enum ArrangeType { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }

    /** The kind of screen in front, for the screen tracker. */
    public enum ViewType { FeedArticleView }
}
