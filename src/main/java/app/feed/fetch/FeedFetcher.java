/*
 * Base of the feed parsers: fetch issues a conditional GET with the feed's stored validators, then
 * parse walks the XML once with a pull parser. The walk builds FeedItem objects and hands each
 * item child it does not know to the subclass's readItemElement. Subclasses fix the root and item
 * element names and reuse the helpers for dates, media and inline markup. Every exception inside
 * fetch becomes a Failed result.
 */
package app.feed.fetch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a feed over HTTP and parses it with the format's rules. A transport error or a document
 * of another format fails; a 304 answer to the validators of the last fetch is NoChange.
 */
public abstract class FeedFetcher {
    protected final Context context;
    private final String rootName;
    private final String itemName;

    protected FeedFetcher(Context context, String rootName, String itemName) {
        this.context = context;
        this.rootName = rootName;
        this.itemName = itemName;
    }

    public FetchResult fetch(Feed feed) {
        try {
            // A malformed link throws here and is caught below as Failed.
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            try {
                if (feed.getEtag() != null) {
                    connection.setRequestProperty("If-None-Match", feed.getEtag());
                }
                if (feed.getLastModified() != null) {
                    connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
                }
                int code = connection.getResponseCode();
                // The caller's feed is returned unchanged, validators included.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return new FetchResult(FetchResult.Status.NoChange, feed);
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return new FetchResult(FetchResult.Status.Failed, null);
                }
                // A fresh Feed keeps the identity fields and takes this reply's validators, which
                // are null when the server sent none.
                Feed parsed = new Feed();
                parsed.setFeedId(feed.getFeedId());
                parsed.setModuleId(feed.getModuleId());
                parsed.setGuid(feed.getGuid());
                parsed.setLink(feed.getLink());
                parsed.setFeedType(feed.getFeedType());
                parsed.setEtag(connection.getHeaderField("ETag"));
                parsed.setLastModified(connection.getHeaderField("Last-Modified"));
                try (InputStream in = connection.getInputStream()) {
                    // A root of another format gives Failed rather than an empty feed.
                    return parse(in, parsed) ? new FetchResult(FetchResult.Status.Success, parsed)
                            : new FetchResult(FetchResult.Status.Failed, null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            return new FetchResult(FetchResult.Status.Failed, null);
        }
    }

    /** Reads the document into the feed; false when its root is not this format's. */
    boolean parse(InputStream in, Feed feed) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName gives local names, so rdf:RDF reads as RDF and
        // dc:date as date.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        // nextTag skips leading whitespace and throws if other content comes first, which fetch
        // turns into Failed.
        if (parser.nextTag() != XmlPullParser.START_TAG || !parser.getName().equals(rootName)) {
            return false;
        }
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        // Depth of the open item's start tag; its direct children sit one level deeper. In RSS,
        // rss is depth 1, channel 2, item 3 and the item's title 4.
        int itemDepth = 0;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // An item name inside an open item does not start a new one.
                if (item == null && parser.getName().equals(itemName)) {
                    item = new FeedItem();
                    itemDepth = parser.getDepth();
                } else if (item != null && parser.getDepth() == itemDepth + 1 && parser.getName().equals("title")) {
                    // nextText moves to the child's end tag, so the loop continues after it.
                    item.setTitle(parser.nextText().trim());
                } else if (item != null && parser.getDepth() == itemDepth + 1 && parser.getName().equals("description")) {
                    item.setDescription(parser.nextText().trim());
                } else if (item != null && parser.getDepth() == itemDepth + 1) {
                    readItemElement(parser, item);
                } else if (item == null && feed.getTitle() == null && parser.getName().equals("title")) {
                    feed.setTitle(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth) {
                items.add(item);
                item = null;
            }
        }
        // Items are kept in document order.
        feed.setFeedItems(items);
        return true;
    }

    /** Reads one child element of an item other than its title and description; the parser stands on its start tag. */
    protected abstract void readItemElement(XmlPullParser parser, FeedItem item) throws Exception;

    /** Media of an image type is one of the item's images; any other is its enclosure. */
    protected static void addMedia(FeedItem item, String url, String type) {
        if (url == null) {
            return;
        }
        // A null type counts as an enclosure; each image is added, while a later enclosure
        // replaces an earlier one.
        if (type != null && type.startsWith("image")) {
            item.getImages().add(url);
        } else {
            item.setEnclosureLink(url);
        }
    }

    /** A fraction of a second after the seconds is read apart, as milliseconds, since the patterns have none. */
    protected static long parseDate(String text, String pattern) {
        // Matches a dot right after two-digit seconds, so other dots stay in the text.
        Matcher fraction = Pattern.compile("(?<=:\\d\\d)\\.(\\d+)").matcher(text.trim());
        // Pads and truncates the fraction to three digits: .5 gives 500 ms, .12 gives 120 and
        // .123456 gives 123.
        long millis = fraction.find() ? Long.parseLong((fraction.group(1) + "00").substring(0, 3)) : 0;
        try {
            // Locale.US keeps English day and month names parseable on any device; unparseable
            // text gives 0.
            return new SimpleDateFormat(pattern, Locale.US).parse(fraction.replaceFirst("")).getTime() + millis;
        } catch (ParseException ex) {
            return 0;
        }
    }

    /** The markup inside the element the parser stands on, as XHTML content holds it; the parser ends on its end tag. */
    protected static String innerMarkup(XmlPullParser parser) throws Exception {
        StringBuilder markup = new StringBuilder();
        int depth = parser.getDepth();
        // Stops on the END_TAG at the starting depth, which is the element's own end tag; nested
        // end tags sit deeper.
        for (int event = parser.next(); parser.getDepth() > depth || event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                markup.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Names are local names; values and text are re-escaped with htmlEncode so the
                    // result stays valid markup. For example, <div><p>a &amp; b</p></div> inside
                    // content comes back as that same string.
                    markup.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(TextUtils.htmlEncode(parser.getAttributeValue(i))).append('"');
                }
                markup.append('>');
            } else if (event == XmlPullParser.END_TAG) {
                markup.append("</").append(parser.getName()).append('>');
            } else if (event == XmlPullParser.TEXT) {
                markup.append(TextUtils.htmlEncode(parser.getText()));
            }
        }
        return markup.toString().trim();
    }

    /**
     * XXX accepts both Z and offsets written as +hh:mm.
     */
    protected static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ssXXX";
}
