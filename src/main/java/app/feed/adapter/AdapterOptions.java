package app.feed.adapter;

/**
 * Display options the activity hands to each FeedAdapter.
 */
public class AdapterOptions {
    /** Shows the feed's name on each row. */
    public boolean showFeedName = true;
    /** Shows the article's thumbnail where the row has room for one. */
    public boolean showThumbnail = true;
}
