/*
 * Reads RSS 2.0 item children into FeedItem, checking the namespace only for Media RSS thumbnails
 * and content.
 */
package app.feed.fetch;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 2.0: items under the channel, with enclosures, iTunes durations and media thumbnails. */
public class RssFetcher extends FeedFetcher {
    public RssFetcher(Context context) {
        super(context, "rss", "item");
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        String ns = parser.getNamespace();
        switch (parser.getName()) {
            case "link":
                item.setLink(parser.nextText().trim());
                break;
            case "guid":
                item.setGuid(parser.nextText().trim());
                break;
            case "pubDate":
                // RFC 822 style dates with English day and month names; Z takes numeric offsets
                // such as +0000.
                item.setPubDate(parseDate(parser.nextText(), "EEE, dd MMM yyyy HH:mm:ss Z"));
                break;
            case "enclosure":
                addMedia(item, parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "type"));
                break;
            case "duration":
                // Any element named duration matches, whatever its namespace.
                item.setEnclosureDuration(seconds(parser.nextText().trim()));
                break;
            case "thumbnail":
            case "content":
                if (ns.startsWith("http://search.yahoo.com/mrss")) {
                    // Media content is filed as an image whatever its real type.
                    addMedia(item, parser.getAttributeValue(null, "url"), "image");
                }
                break;
            default:
                break;
        }
    }

    /** "hh:mm:ss", "mm:ss" or plain seconds. */
    static Integer seconds(String text) {
        // Each part multiplies the total so far by 60 before adding: 1:02:03 gives 3723, and 75
        // gives 75. An empty or non-numeric part throws NumberFormatException, which fetch turns
        // into Failed.
        int total = 0;
        for (String part : text.split(":")) {
            total = total * 60 + Integer.parseInt(part.trim());
        }
        return total;
    }
}
