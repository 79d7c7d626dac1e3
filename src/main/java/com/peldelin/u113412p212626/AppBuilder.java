/*
 * Builds the main list from the widget elements of the raw configuration resource and opens a
 * widget's module when its row is tapped. onCreate reads the widgets into the widgets field and
 * their titles into the adapter in the same order, so a row's position is also its index in
 * widgets, which onListItemClick relies on. Stored errors are sent on a background thread, and
 * push registration is requested only on a first creation. When the launching intent carries a
 * push extra, the messages stored under the cache folder are shown once and then deleted.
 */
package com.peldelin.u113412p212626;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.c2dm.C2DMessaging;
import com.peldelin.u113412p212626.ErrorLogger.ErrorLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The application's main screen: one row per widget of the configuration (res/raw/configuration.xml);
 * a tap opens the widget's module.
 */
public class AppBuilder extends ListActivity {

    /**
     * Sender id passed to C2DMessaging.register below.
     */
    private static final String SENDER_ID = "dummy@google.com";

    /**
     * Filled in document order by onCreate; index i here matches list row i.
     */
    private ArrayList<Widget> widgets = new ArrayList<Widget>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on its own thread so onCreate does not wait for the errors to be sent.
        new Thread() {
            @Override
            public void run() {
                ErrorLogger.sendStoredErrors(AppBuilder.this);
            }
        }.start();

        // The bundle is null only on a first creation, so a re-created activity does not register
        // again.
        if (savedInstanceState == null) {
            C2DMessaging.register(this, SENDER_ID);
        }

        // Shared by every widget and by the notifications file: the external storage folder, then
        // "/AppBuilder/", then the package name.
        String cachePath = Environment.getExternalStorageDirectory() + "/AppBuilder/" + getPackageName();
        ArrayList<String> titles = new ArrayList<String>();
        try {
            Document configuration = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(getResources().openRawResource(R.raw.configuration));
            // Matches widget elements at any depth, in document order.
            NodeList nodes = configuration.getElementsByTagName("widget");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                Widget widget = new Widget();
                widget.order = i;
                widget.title = node.getAttribute("title");
                widget.pluginName = node.getAttribute("plugin");
                // A missing attribute reads as "", which keeps the default colour 0; a colour that
                // Color.parseColor cannot read throws, ending the loop at the catch below, and
                // widgets already added stay listed.
                if (node.getAttribute("background").length() > 0) {
                    widget.backgroundColor = Color.parseColor(node.getAttribute("background"));
                }
                // Each parameter's trimmed text is stored as is; Widget.hasParameter compares with
                // these exact strings.
                NodeList parameters = node.getElementsByTagName("parameter");
                for (int j = 0; j < parameters.getLength(); j++) {
                    widget.parameters.add(parameters.item(j).getTextContent().trim());
                }
                // Only the first pluginData element is used.
                NodeList data = node.getElementsByTagName("pluginData");
                if (data.getLength() > 0) {
                    widget.pluginXmlData = data.item(0).getTextContent().trim();
                }
                widget.cachePath = cachePath;
                widget.appName = getString(R.string.app_name);
                widgets.add(widget);
                titles.add(widget.title);
            }
        } catch (Exception e) {
            // Any failure is only logged, so the list shows the widgets read before it, or nothing
            // if the resource could not be parsed.
            Log.w("AppBuilder", e);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));

        // Only the extra's presence is checked; its value is not read.
        if (getIntent().hasExtra("pushNotificationMessage")) {
            showNotifications(cachePath + "/.notifications");
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Widget widget = widgets.get(position);
        Intent intent = new Intent();
        // The widget's plugin attribute is used as the class name of the activity to start.
        intent.setClassName(this, widget.pluginName);
        // Widget is Serializable, so the module gets its copy under the key "Widget".
        intent.putExtra("Widget", widget);
        startActivity(intent);
    }

    /**
     * Shows the stored push messages and empties their list.
     */
    private void showNotifications(String path) {
        try {
            File file = new File(path);
            // The file holds one serialized ArrayList<String>.
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
            ArrayList<String> notifications = (ArrayList<String>) ois.readObject();
            ois.close();
            // Deleted only after a successful read, so each message is shown once; if reading
            // fails, the exception is logged and the file stays.
            file.delete();

            // Each message is followed by a newline and trim() drops the last one, so ["a", "b"]
            // gives "a\nb".
            StringBuilder text = new StringBuilder();
            for (String message : notifications) {
                text.append(message).append("\n");
            }
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name) + " notification")
                    .setMessage(text.toString().trim())
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Exception e) {
            Log.w("AppBuilder", e);
        }
    }
}
