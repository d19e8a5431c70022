/*
 * Maps Atom entry children onto FeedItem fields; FeedFetcher drives the parse and hands over each
 * direct child of an entry other than title.
 */
package app.feed.fetch;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom: entries with alternate and enclosure links. */
public class AtomFetcher extends FeedFetcher {
    public AtomFetcher(Context context) {
        // Local names, since namespaces are processed: the root is feed and the items are entry.
        super(context, "feed", "entry");
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        switch (parser.getName()) {
            case "id":
                item.setGuid(parser.nextText().trim());
                break;
            case "summary":
            // Summary and content share one field, so whichever comes later in the entry wins;
            // xhtml bodies keep their markup.
            case "content":
                item.setDescription("xhtml".equals(parser.getAttributeValue(null, "type"))
                        ? innerMarkup(parser) : parser.nextText().trim());
                break;
            case "updated":
            // Likewise, the later of updated and published sets the date.
            case "published":
                item.setPubDate(parseDate(parser.nextText(), ISO_DATE));
                break;
            case "link":
                String rel = parser.getAttributeValue(null, "rel");
                String href = parser.getAttributeValue(null, "href");
                // A link without rel counts as alternate; other rel values are ignored.
                if (rel == null || rel.equals("alternate")) {
                    item.setLink(href);
                } else if (rel.equals("enclosure")) {
                    addMedia(item, href, parser.getAttributeValue(null, "type"));
                }
                break;
            default:
                break;
        }
    }
}
