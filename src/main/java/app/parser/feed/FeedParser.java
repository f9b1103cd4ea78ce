/*
 * Base class of the feed format readers. parse does the HTTP round trip and the status checks,
 * then walks the XML with readDocument. readDocument calls the subclass hooks: isRoot on the first
 * tag, itemTag to spot items, readFeedElement for everything outside items, and readItemElement
 * for each direct child of an item. Feed-level values and items are read into a scratch Feed and
 * list, and only after the whole document has parsed are they copied into the caller's Feed, with
 * links resolved against the requested URL.
 */
package app.parser.feed;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed's link over HTTP, conditionally on the feed's stored ETag and Last-Modified, and reads
 * it with XmlPullParser. Each subclass knows one format; a document of another format ends Failed.
 */
public abstract class FeedParser {
    /**
     * parseDate tries these patterns in order after normalising the text. The first needs a
     * weekday, and the second covers the same form without one.
     */
    private static final String[] DATE_PATTERNS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssZ"};

    protected final ApplicationContext appContext;

    protected FeedParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** True when the root element, the parser's current tag, is this format's. */
    protected abstract boolean isRoot(XmlPullParser parser);

    /** Local name of an item element. */
    protected abstract String itemTag();

    /** Reads an element outside the items (the parser's depth tells where). */
    protected abstract void readFeedElement(XmlPullParser parser, Feed feed) throws IOException, XmlPullParserException;

    /** Reads a direct child element of an item. */
    protected abstract void readItemElement(XmlPullParser parser, FeedItem item) throws IOException, XmlPullParserException;

    /** On Success the given feed holds the new items, ETag and Last-Modified; on NoChange or Failed it is left as it was. */
    public FeedParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            String url = appContext.settings.resolveUrl(feed.getLink());
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 15 seconds to connect and 30 seconds per read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The validators saved from the last successful fetch let the server answer 304, which
            // maps to NoChange.
            if (feed.getETag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getETag());
            }
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new FeedParseResult(FeedParseResult.Status.NoChange, feed);
            }
            // Any other code, including other 2xx codes, counts as Failed.
            if (code != HttpURLConnection.HTTP_OK) {
                return new FeedParseResult(FeedParseResult.Status.Failed, feed);
            }
            List<FeedItem> items = new ArrayList<>();
            // A scratch Feed, so a parse that fails midway leaves the caller's feed untouched.
            Feed read = new Feed();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName returns the local name and getNamespace works, which
                // both subclasses' isRoot checks rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(in, null);
                // Rejects documents whose first element is not this format's root. If text comes
                // before the first tag, nextTag throws, and the catch below turns that into
                // Failed.
                if (parser.nextTag() != XmlPullParser.START_TAG || !isRoot(parser)) {
                    return new FeedParseResult(FeedParseResult.Status.Failed, feed);
                }
                readDocument(parser, read, items);
            }
            // Links are resolved only now, against the URL actually requested, so relative links
            // in items become absolute.
            for (FeedItem item : items) {
                item.setLink(resolve(url, item.getLink()));
                item.setEnclosureLink(resolve(url, item.getEnclosureLink()));
                item.setThumbnail(resolve(url, item.getThumbnail()));
            }
            // Keeps the existing image link when the document had none.
            if (read.getImageLink() != null) {
                feed.setImageLink(resolve(url, read.getImageLink()));
            }
            feed.setFeedItems(items);
            // Stores null when the server sent no header, so the next fetch leaves out that
            // condition.
            feed.setETag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            return new FeedParseResult(FeedParseResult.Status.Success, feed);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return new FeedParseResult(FeedParseResult.Status.Failed, feed);
        } finally {
            // Runs on every path, the early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void readDocument(XmlPullParser parser, Feed feed, List<FeedItem> items) throws IOException, XmlPullParserException {
        // A null item means the walk is outside any item, and itemDepth records the depth at which
        // the current item started.
        FeedItem item = null;
        int itemDepth = 0;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // An end tag reports the same depth as its start tag, so only the item's own closing
            // tag completes it.
            if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth) {
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG) {
                // An item tag is recognised by local name at any depth outside an item. Inside an
                // item, a nested tag of the same name is not treated as a new item.
                if (item == null && itemTag().equals(parser.getName())) {
                    item = new FeedItem();
                    itemDepth = parser.getDepth();
                } else if (item == null) {
                    // Receives every start tag outside items, the root's deeper descendants
                    // included, so subclasses check the depth themselves.
                    readFeedElement(parser, feed);
                } else if (parser.getDepth() == itemDepth + 1) {
                    readItemElement(parser, item);
                }
            }
        }
    }

    /** The text inside the current element (markup of child elements dropped); leaves the parser on its end tag. */
    protected static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // Stops at the end tag whose depth matches the start, skipping end tags of nested
        // children. For example, <title>A <b>B</b></title> gives "A B".
        for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth; event = parser.next()) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }

    /** Parses an RFC 822 (RSS) or ISO 8601 (Atom, Dublin Core) date; null when neither fits. */
    protected static Date parseDate(String text) {
        // Normalises the time part first: a fraction of a second is dropped, a trailing Z becomes
        // +0000, and a colon in the offset is removed, so "12:00:00.500+05:30" becomes
        // "12:00:00+0530".
        String value = text.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new formatter on each attempt, because SimpleDateFormat instances keep state
                // between calls.
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /** A link resolved against the address it was read from. */
    public static String resolve(String base, String link) {
        // An empty or missing link stays null instead of resolving to the base address.
        if (link == null || link.isEmpty()) {
            return null;
        }
        try {
            // Relative links are resolved against the base, and absolute ones come back as given.
            // When either address cannot be parsed as a URL, the link is returned unchanged.
            return new URL(new URL(base), link).toString();
        } catch (MalformedURLException e) {
            return link;
        }
    }
}
