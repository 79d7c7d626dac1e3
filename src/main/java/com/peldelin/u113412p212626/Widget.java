package com.peldelin.u113412p212626;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One module of the application, as the configuration describes it.
 * Filled by AppBuilder and handed to the module's activity with the extra "Widget".
 */
public class Widget implements Serializable {

    private static final long serialVersionUID = 1L;

    String title = "";
    String pluginName = "";
    String pluginXmlData = "";
    String cachePath = "";
    String appName = "";
    int order = 0;
    int backgroundColor = 0;
    ArrayList<String> parameters = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    public String getPluginXmlData() {
        return pluginXmlData;
    }

    public String getCachePath() {
        return cachePath;
    }

    public int getOrder() {
        return order;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean hasParameter(String name) {
        return parameters.contains(name);
    }

    public String getAppName() {
        return appName;
    }

    /**
     * There is no advertisement service in this build.
     */
    public boolean isHaveAdvertisement() {
        return false;
    }
}
