package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads an RSS 2.0 feed and reads one ImageItem per item.
 */
public class FeedParser {

    private String feedUrl = "";

    public FeedParser(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    /**
     * @return the feed's items; on a network or parse failure, the items read so far
     */
    public ArrayList<ImageItem> parseFeed() {
        ImagesHandler handler = new ImagesHandler("item");
        try {
            InputStream stream = new URL(feedUrl).openStream();
            try {
                Xml.parse(stream, Xml.Encoding.UTF_8, handler);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Log.w("FeedParser", e);
        }
        return handler.items;
    }
}
