package com.peldelin.u113412p212626.embedded.CameraPlugin.facebook.android;

/**
 * Stand-in for the error type of Facebook's old Android SDK.
 */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
