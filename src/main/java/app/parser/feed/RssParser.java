/*
 * Maps RSS 2.0 elements onto Feed and FeedItem by overriding FeedParser's hooks: the root test,
 * the item tag name, and one reader each for feed-level and item-level elements. At feed level
 * only the image link is read. At item level it fills title, link, description, guid, date,
 * enclosure and thumbnail, and a later element of the same kind overwrites an earlier one, except
 * description.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** RSS 2.0: an rss root whose channel holds the items. */
public class RssParser extends FeedParser {
    /** Depth of the image's url element: rss/channel/image/url. */
    protected int imageUrlDepth = 4;

    public RssParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        return "rss".equals(parser.getName());
    }

    @Override
    protected String itemTag() {
        return "item";
    }

    /** The image's url. */
    @Override
    protected void readFeedElement(XmlPullParser parser, Feed feed) throws IOException, XmlPullParserException {
        // XmlPullParser counts the root start tag as depth 1, so rss is 1, channel 2, image 3 and
        // url 4; a url element at any other depth is ignored.
        if ("url".equals(parser.getName()) && parser.getDepth() == imageUrlDepth) {
            feed.setImageLink(readText(parser));
        }
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item) throws IOException, XmlPullParserException {
        switch (parser.getName()) {
            case "title":
                item.setTitle(readText(parser));
                break;
            case "link":
                // A link element in the Atom namespace is skipped, so it cannot replace the item's
                // own RSS link.
                if (!"http://www.w3.org/2005/Atom".equals(parser.getNamespace())) {
                    item.setLink(readText(parser));
                }
                break;
            case "description":
                // An encoded element always overwrites, while description only fills an unset
                // slot, so encoded content wins in either order: description then encoded ends
                // with encoded, and encoded then description keeps encoded.
                if (item.getDescription() == null) {
                    item.setDescription(readText(parser));
                }
                break;
            case "encoded":
                item.setDescription(readText(parser));
                break;
            case "guid":
                item.setGuid(readText(parser));
                break;
            case "pubDate":
            case "date":
                item.setPubDate(parseDate(readText(parser)));
                break;
            case "enclosure":
                // getAttributeValue with a null namespace reads un-prefixed attributes and returns
                // null when the attribute is absent, so a missing url or type sets null.
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                item.setEnclosureType(parser.getAttributeValue(null, "type"));
                break;
            case "thumbnail":
                item.setThumbnail(parser.getAttributeValue(null, "url"));
                break;
            default:
                break;
        }
    }
}
