/*
 * Immutable pair of an outcome and the Feed it concerns. In every status the feed is the same
 * object that was passed to parse, never a copy.
 */
package app.parser.feed;

import com.appyet.data.Feed;

/** What parsing a feed gave: Success with its items, Failed, or NoChange since the last fetch. */
public class FeedParseResult {
    public enum Status {
        Success, Failed, NoChange
    }

    private final Status status;
    private final Feed feed;

    public FeedParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
