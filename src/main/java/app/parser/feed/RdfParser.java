/*
 * Reuses RssParser's element handling for RSS 1.0 and changes only the root test and the image
 * depth.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;

import org.xmlpull.v1.XmlPullParser;

/** RSS 1.0: an rdf:RDF root with channel, image and items side by side; item elements as in RSS (dc:date for the date). */
public class RdfParser extends RssParser {
    public RdfParser(ApplicationContext appContext) {
        super(appContext);
        // Set after super, so it replaces the value left by RssParser's constructor.
        imageUrlDepth = 3;
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        // Compares only the local name, because namespace processing strips the rdf prefix from
        // getName.
        return "RDF".equals(parser.getName());
    }
}
