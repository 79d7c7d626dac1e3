/*
 * Drives sharing a camera photo to Facebook: create() reads the widget and picture path from the
 * launching intent and opens the OAuth authorize page in a WebView. When the redirect page
 * finishes loading, the access token is taken from its URL and an upload is scheduled through the
 * handler. sharePhoto() then posts the file with restfb on a worker thread. UI work goes through
 * handler messages: showing and hiding the shared progress dialog, failure toasts and closing. A
 * second path, onActivityResult, uploads bytes from the intent through AsyncFacebookRunner and
 * reports back via SampleUploadListener.
 */
package com.peldelin.u113412p212626.embedded.CameraPlugin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.peldelin.u113412p212626.AppBuilderModule;
import com.peldelin.u113412p212626.R;
import com.peldelin.u113412p212626.Widget;
import com.peldelin.u113412p212626.embedded.CameraPlugin.facebook.android.AsyncFacebookRunner;
import com.peldelin.u113412p212626.embedded.CameraPlugin.facebook.android.Facebook;
import com.peldelin.u113412p212626.embedded.CameraPlugin.facebook.android.FacebookError;
import com.restfb.BinaryAttachment;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.types.FacebookType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class CameraFacebookSharing extends AppBuilderModule {

    /**
     * Message codes understood by the handler; background callbacks post these instead of touching
     * views directly.
     */
    private final int CLOSE_ACTIVITY = 1;
    private final int SHARE_PHOTO = 2;
    private final int SHOW_PROGRESS_DIALOG = 3;
    private final int HIDE_PROGRESS_DIALOG = 4;
    private final int UPLOAD_FAILED = 5;
    private final String OUR_SITE = "photoshare.example";
    private final String ACCESS_TOKEN = "access_token";
    private final String REDIRECT_URL = "makerly.example/facebook.stub.php";
    private String applicationId = "YOUR_FACEBOOK_APP_ID";
    private String access_token = "";
    private String picturePath = "";
    private String progressMessage = "";
    private Widget widget = null;
    private Facebook facebook = new Facebook(applicationId);
    private ProgressDialog progressDialog = null;
    /**
     * The handler is bound to the thread that constructs the activity, so every case below runs
     * there, including dialog and toast work requested from the upload thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case (CLOSE_ACTIVITY): {
                    closeActivity();
                    break;
                }
                case (SHARE_PHOTO): {
                    new Thread() { // the upload can't run on the main thread
                        @Override
                        public void run() {
                            sharePhoto();
                        }
                    }.start();
                    break;
                }
                case (SHOW_PROGRESS_DIALOG): {
                    showProgressDialog();
                    break;
                }
                case (HIDE_PROGRESS_DIALOG): {
                    hideProgressDialog();
                    break;
                }
                // Failure always ends the activity after the toast, so the user never stays on a
                // half-finished login page.
                case (UPLOAD_FAILED): {
                    Toast.makeText(CameraFacebookSharing.this, "Cannot upload photo to Facebook.",
                            Toast.LENGTH_LONG).show();
                    closeActivity();
                    break;
                }
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void create() {
        Intent currentIntent = getIntent();
        Bundle store = currentIntent.getExtras();
        widget = (Widget) store.getSerializable("widget");

        // This only changes the client_id sent in the authorize URL built below.
        if (widget.isHaveAdvertisement())
            applicationId = "YOUR_FACEBOOK_AD_APP_ID";

        picturePath = store.getString("path");

        setContentView(R.layout.camera_facebook_sharing);

        WebView webView = (WebView) findViewById(R.id.camera_facebook_sharing);
        webView.setBackgroundColor(Color.WHITE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // WebViewClient callbacks arrive on the UI thread, so the dialog is shown directly
                // here rather than through the handler.
                progressMessage = "Loading...";
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Every finished page hides the dialog, including the intermediate login pages.
                handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);

                if (url.contains(REDIRECT_URL)) {
                    // the access token comes back in the URL fragment
                    try {
                        URL pageUrl = null;

                        try {
                            // If this throws, pageUrl stays null and the getRef() call below
                            // raises the NullPointerException that the outer catch turns into
                            // UPLOAD_FAILED.
                            pageUrl = new URL(url);
                        } catch (MalformedURLException e) {
                            Log.d("", "");
                        }

                        // getRef() is null when the URL has no '#' part, which also ends in the
                        // NullPointerException path.
                        String ref = pageUrl.getRef();
                        String[] splitRef = ref.split("&");

                        for (int i = 0; i < splitRef.length; ++i) {
                            if (splitRef[i].contains(ACCESS_TOKEN)) {
                                // Example: a fragment of "access_token=abc&expires_in=0" splits
                                // into two pieces, and the first gives "abc". If several pieces
                                // contain the key, the last one wins.
                                access_token = splitRef[i].split("=")[1];
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.d("", "");
                        handler.sendEmptyMessage(UPLOAD_FAILED);
                        return;
                    }
                    progressMessage = "Uploading photo...";
                    handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);

                    // The 50 ms delay queues the upload after the show message, so the dialog is
                    // up before the worker thread starts.
                    handler.sendEmptyMessageDelayed(SHARE_PHOTO, 50);
                }

            }
        });

        webView.loadUrl("https://graph.facebook.com/oauth/authorize?type=user_agent&client_id="
                + applicationId
                + "&redirect_uri=http%3A%2F%2F" + REDIRECT_URL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The token comes from the result data, while the picture bytes below come from this
        // activity's own launching intent.
        String accessToken = data.getStringExtra("access_token");

        facebook.setAccessToken(accessToken);

        Bundle params = new Bundle();


        byte[] byteArray = getIntent().getByteArrayExtra("bytes");
        params.putByteArray("picture", byteArray);

        // The caption and link are added only when a widget was loaded and it carries advertising.
        if (widget != null && widget.isHaveAdvertisement()) {
            params.putString("caption", "Makerly");
            params.putString("link", "http://makerly.example");
        }

        final AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
        mAsyncRunner.request("me/photos", params, "POST", new SampleUploadListener(), null);

        // This avoids stacking a second dialog when one is already on screen.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = ProgressDialog.show(this, "", "Uploading...");
    }

    /**
     * These callbacks do no UI work themselves and report only through handler messages. Success
     * closes quietly, and every error leads to the UPLOAD_FAILED toast.
     */
    private class SampleUploadListener implements AsyncFacebookRunner.RequestListener {

        public void onComplete(final String response, final Object state) {
            Log.d("", "");
            try {
                // The session is logged out before closing; logout errors are only logged and do
                // not stop the close.
                facebook.logout(CameraFacebookSharing.this);
            } catch (MalformedURLException e) {
                Log.d("", "");
            } catch (IOException e) {
                Log.d("", "");
            }
            handler.sendEmptyMessage(CLOSE_ACTIVITY);
        }

        public void onIOException(final IOException e, final Object state) {
            Log.d("", "");
            handler.sendEmptyMessage(UPLOAD_FAILED);
        }

        public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
            Log.d("", "");
            handler.sendEmptyMessage(UPLOAD_FAILED);
        }

        public void onMalformedURLException(final MalformedURLException e, final Object state) {
            Log.d("", "");
            handler.sendEmptyMessage(UPLOAD_FAILED);
        }

        public void onFacebookError(final FacebookError e, final Object state) {
            Log.d("", "");
            handler.sendEmptyMessage(UPLOAD_FAILED);
        }

    }


    /**
     * Runs on the worker thread started by SHARE_PHOTO and uses the access_token and picturePath
     * set earlier. The file name is "photo" plus the current milliseconds, and the message and
     * link parameters are sent only for widgets with advertising.
     */
    private void sharePhoto() {
        try {
            final FacebookClient fbClient = new DefaultFacebookClient(access_token);

            try {
                if (widget.isHaveAdvertisement()) {
                    fbClient.publish("me/photos", FacebookType.class,
                            BinaryAttachment.with("photo" + System.currentTimeMillis() + ".jpg",
                                    new FileInputStream(picturePath)), Parameter.with(
                            "message", "Makerly"), Parameter.with("link",
                            "http://makerly.example"));
                } else {
                    fbClient.publish("me/photos", FacebookType.class,
                            BinaryAttachment.with("photo" + System.currentTimeMillis() + ".jpg",
                                    new FileInputStream(picturePath)));
                }
            } catch (FileNotFoundException e) {
                Log.d("", "");
                handler.sendEmptyMessage(UPLOAD_FAILED);
                return;
            } catch (Exception e) {
                Log.d("", "");
                handler.sendEmptyMessage(UPLOAD_FAILED);
                return;
            }

            Log.d("", "");
            // On success the dialog is hidden first, and the close follows 100 ms later.
            handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            handler.sendEmptyMessageDelayed(CLOSE_ACTIVITY, 100);
        } catch (Exception e) {
            Log.d("", "");
        }
    }

    private void showProgressDialog() {
        if (progressDialog != null) {
            // An already showing dialog is kept, so its text stays as it was rather than taking
            // the new progressMessage.
            if (!progressDialog.isShowing())
                progressDialog = ProgressDialog.show(this, "", progressMessage);
        } else {
            progressDialog = ProgressDialog.show(this, "", progressMessage);
        }
        progressDialog.setCancelable(true);
        // Cancelling with back closes the whole activity; the listener is set again on each call.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        });
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void closeActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The dialog is dismissed before finish() so it is not left attached to a finishing
        // activity.
        finish();
    }
}
