package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Collects one ImageItem per item element (image in the widget's XML, item in an RSS feed):
 * its title, description and image URL, given as url text or as the url attribute of an
 * enclosure or media:content. Keeps the widget's rss feed URL too.
 */
class ImagesHandler extends DefaultHandler {

    final ArrayList<ImageItem> items = new ArrayList<ImageItem>();
    String feedUrl = "";

    private final String itemTag;
    private ImageItem item = null;
    private StringBuilder text = new StringBuilder();

    ImagesHandler(String itemTag) {
        this.itemTag = itemTag;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (localName.equals(itemTag)) {
            item = new ImageItem();
        } else if (item != null && (localName.equals("enclosure") || localName.equals("content"))) {
            item.url = attributes.getValue("url");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        if (item == null) {
            if (localName.equals("rss")) {
                feedUrl = value;
            }
        } else if (localName.equals(itemTag)) {
            items.add(item);
            item = null;
        } else if (uri.length() == 0) {
            if (localName.equals("title")) {
                item.title = value;
            } else if (localName.equals("description")) {
                item.description = value;
            } else if (localName.equals("url")) {
                item.url = value;
            }
        }
    }
}
