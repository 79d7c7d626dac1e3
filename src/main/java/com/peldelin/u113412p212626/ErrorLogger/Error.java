/*
 * Serializable record of one error report, with a getter and setter for each field. Strings start
 * as "" and the date as null until set, so a report that was never filled still serializes without
 * null text fields.
 */
package com.peldelin.u113412p212626.ErrorLogger;

import java.io.Serializable;
import java.util.Date;

/**
 * One error of the application, kept by ErrorLogger until it is sent.
 */
public class Error implements Serializable {

    /**
     * A fixed id lets stored reports still deserialize after a rebuild, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until setDate is called; no default time is filled in.
     */
    private Date date = null;
    private String description = "";
    private String deviceConfiguration = "";
    private String deviceOS = "";
    private String deviceUID = "";
    private String projectID = "";

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceConfiguration() {
        return deviceConfiguration;
    }

    public void setDeviceConfiguration(String deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }
}
