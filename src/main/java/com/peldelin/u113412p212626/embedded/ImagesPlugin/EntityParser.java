/*
 * Runs an ImagesHandler that treats image elements as items over the widget's XML string. parse()
 * must run before getItems() and getFeedUrl(), which otherwise return an empty list and "". A
 * parse failure is logged, and whatever was read before it is kept.
 */
package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;

/**
 * Reads the gallery widget's XML:
 * &lt;data&gt;&lt;rss&gt;feed URL&lt;/rss&gt;&lt;image&gt;&lt;title/&gt;&lt;description/&gt;&lt;url/&gt;&lt;/image&gt;...&lt;/data&gt;
 * (rss optional).
 */
public class EntityParser {

    private String xmlData = "";
    /**
     * Created once per parser, so a second parse() call appends to the same item list.
     */
    private ImagesHandler handler = new ImagesHandler("image");

    public EntityParser(String xml) {
        this.xmlData = xml;
    }

    public void parse() {
        try {
            Xml.parse(xmlData, handler);
        } catch (Exception e) {
            Log.w("EntityParser", e);
        }
    }

    public ArrayList<ImageItem> getItems() {
        return handler.items;
    }

    /**
     * @return the feed's URL, "" when none
     */
    public String getFeedUrl() {
        return handler.feedUrl;
    }
}
