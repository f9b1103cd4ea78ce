package app.feed;

/**
 * The home screen under the tab strip: a list host whose child also keeps the app-bar search
 * field hidden.
 */
public class TabbedHomeFragment extends FeedArticleListFragmentHost {
}
