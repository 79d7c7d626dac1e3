package com.peldelin.u113412p212626.ErrorLogger;

import android.os.Build;

/**
 * Describes the device for the error reports.
 */
public final class DeviceConfig {

    public static String get() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ", " + Build.PRODUCT + ")";
    }
}
