/*
 * SAX handler that keeps the trimmed text of the type, label and email elements. Each element
 * start clears the buffer, characters appends to it, and the end of a matching element copies it
 * into its field.
 */
package com.peldelin.u113412p212626.embedded.CameraPlugin;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the camera widget's settings:
 * &lt;data&gt;&lt;button&gt;&lt;type/&gt;&lt;label/&gt;&lt;/button&gt;&lt;email/&gt;&lt;/data&gt;
 */
public class CameraHandler extends DefaultHandler {

    private String type = "";
    private String label = "";
    private String eMail = "";
    private StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing here means a leaf element's value holds only its own text.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX can deliver one element's text in several calls, so the pieces are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // A repeated element overwrites the earlier value; elements that never appear leave "".
        if (localName.equals("type")) {
            type = text.toString().trim();
        } else if (localName.equals("label")) {
            label = text.toString().trim();
        } else if (localName.equals("email")) {
            eMail = text.toString().trim();
        }
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String geteMail() {
        return eMail;
    }
}
