/*
 * Holds an XML string and reads a button type, button label and e-mail from it. parse() runs a
 * CameraHandler over the XML and copies its values into fields. The getters return "" until
 * parse() has run.
 */
package com.peldelin.u113412p212626.embedded.CameraPlugin;

import android.util.Log;
import android.util.Xml;

public class CameraParcer {

    private String xmlData = "";

    private String buttonType = "";
    private String buttonLabel = "";
    private String eMail = "";

    public CameraParcer(String xml) {
        this.xmlData = xml;
    }

    public void parse() {
        CameraHandler handler = new CameraHandler();
        try {
            Xml.parse(xmlData, handler);
        } catch (Exception e) {
            // Parse errors are only logged, and the handler's values are still copied below.
            Log.w(e.toString(), e.getMessage());
        }

        this.buttonType = handler.getType();
        this.buttonLabel = handler.getLabel();
        this.eMail = handler.geteMail();
    }

    public String getButtonType() {
        return buttonType;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public String getEmail() {
        return eMail;
    }
}
