package com.peldelin.u113412p212626.embedded.CameraPlugin.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the AsyncFacebookRunner of Facebook's old Android SDK. Facebook can't be reached
 * from here: every request ends in the listener's onIOException.
 */
public class AsyncFacebookRunner {

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, Bundle parameters, String httpMethod,
                        RequestListener listener, Object state) {
        listener.onIOException(new IOException("Facebook can't be reached: " + graphPath), state);
    }

    public static interface RequestListener {

        public void onComplete(String response, Object state);

        public void onIOException(IOException e, Object state);

        public void onFileNotFoundException(FileNotFoundException e, Object state);

        public void onMalformedURLException(MalformedURLException e, Object state);

        public void onFacebookError(FacebookError e, Object state);
    }
}
