package com.peldelin.u113412p212626.embedded.CameraPlugin.facebook.android;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook class of Facebook's old Android SDK (a sign-in service that can't be
 * reached here): it only keeps the session's access token.
 */
public class Facebook {

    private final String appId;
    private String accessToken = null;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * Forgets the access token.
     */
    public String logout(Context context) throws MalformedURLException, IOException {
        accessToken = null;
        return "true";
    }
}
