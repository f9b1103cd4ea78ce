package app.feed.adapter;

/**
 * What MainActivity.getAdapterOptions hands to each FeedAdapter. The app offers no display
 * options, so it holds none.
 */
public class AdapterOptions {
}
