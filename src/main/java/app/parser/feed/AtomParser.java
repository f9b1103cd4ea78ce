/*
 * Reads Atom documents for FeedParser. It accepts a feed root in the Atom namespace, treats entry
 * elements as items, and maps entry children onto FeedItem fields. FeedParser drives the pull
 * parser and calls readFeedElement for start tags outside entries and readItemElement for direct
 * children of an entry, so both methods always find the parser on a start tag.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Atom 1.0: a feed root with entries. */
public class AtomParser extends FeedParser {
    public AtomParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        // getNamespace is filled because FeedParser turns on namespace processing. A feed element
        // in any other namespace fails the parse.
        return "feed".equals(parser.getName()) && "http://www.w3.org/2005/Atom".equals(parser.getNamespace());
    }

    @Override
    protected String itemTag() {
        return "entry";
    }

    /** The feed's logo, else its icon. */
    @Override
    protected void readFeedElement(XmlPullParser parser, Feed feed) throws IOException, XmlPullParserException {
        // Depth 2 means a direct child of the root. Because && binds tighter than ||, a logo is
        // always taken, while an icon is taken only when no image is set yet. A logo after an icon
        // replaces it, and an icon after a logo is ignored.
        if (parser.getDepth() == 2 && ("logo".equals(parser.getName()) || "icon".equals(parser.getName()) && feed.getImageLink() == null)) {
            feed.setImageLink(readText(parser));
        }
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item) throws IOException, XmlPullParserException {
        switch (parser.getName()) {
            case "title":
                item.setTitle(readText(parser));
                break;
            // Links carry their value in attributes, so readText is not called and the pull loop
            // just moves past the empty element. A link without rel counts as alternate.
            case "link":
                String rel = parser.getAttributeValue(null, "rel");
                if (rel == null || "alternate".equals(rel)) {
                    item.setLink(parser.getAttributeValue(null, "href"));
                } else if ("enclosure".equals(rel)) {
                    item.setEnclosureLink(parser.getAttributeValue(null, "href"));
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                }
                break;
            case "id":
                item.setGuid(readText(parser));
                break;
            case "published":
                item.setPubDate(parseDate(readText(parser)));
                break;
            // Fills the date only when published has not, and a later published overwrites it, so
            // published wins in either order.
            case "updated":
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(readText(parser)));
                }
                break;
            case "summary":
                // Fills the description only when it is empty, and content always overwrites it,
                // so content wins over summary in either order.
                if (item.getDescription() == null) {
                    item.setDescription(readText(parser));
                }
                break;
            case "content":
                item.setDescription(readText(parser));
                break;
            default:
                break;
        }
    }
}
