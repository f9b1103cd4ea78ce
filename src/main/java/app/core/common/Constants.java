/*
 * Holds the kinds of topic list that the forum screens choose between.
 */
package app.core.common;

/**
 * Constants shared by the forum screens.
 */
public class Constants {

    /**
     * Which topics a topic list shows.
     */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }
}
