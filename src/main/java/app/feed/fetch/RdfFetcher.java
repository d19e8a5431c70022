/*
 * Reads the RSS 1.0 item fields that FeedFetcher leaves to it: link and date.
 */
package app.feed.fetch;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 1.0 (RDF): items beside the channel, dated with Dublin Core. */
public class RdfFetcher extends FeedFetcher {
    public RdfFetcher(Context context) {
        // Local names: the root is RDF, and items are its direct children beside channel.
        super(context, "RDF", "item");
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        switch (parser.getName()) {
            case "link":
                item.setLink(parser.nextText().trim());
                break;
            // The namespace is not checked, so any element named date sets the date.
            case "date":
                item.setPubDate(parseDate(parser.nextText(), ISO_DATE));
                break;
            default:
                break;
        }
    }
}
