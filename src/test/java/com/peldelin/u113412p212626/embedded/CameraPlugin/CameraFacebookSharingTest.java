/*
 * Drives the Facebook sharing screen under Robolectric. Each test opens the screen with a widget
 * and an empty photo file, then calls the screen's WebViewClient callbacks by hand to play out the
 * OAuth login page and its redirect. After each simulated page, load() reads the private
 * access_token field by reflection to see which token the screen kept. Progress dialogs and toasts
 * are read back through Robolectric shadows, and the main looper is advanced explicitly because
 * the screen's reactions are queued as messages. The last test checks the settings parser on
 * well-formed and truncated XML.
 */
package com.peldelin.u113412p212626.embedded.CameraPlugin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldelin.u113412p212626.R;
import com.peldelin.u113412p212626.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraFacebookSharingTest {

    /**
     * The redirect address the screen watches. The token test shows that only a fragment on this
     * URL yields a token.
     */
    private static final String REDIRECT = "http://makerly.example/facebook.stub.php";

    /**
     * Set by open(), which every test except the parser test calls first. load() and the callbacks
     * need the built activity and the client it installed.
     */
    private CameraFacebookSharing sharing;
    private WebView webView;
    private WebViewClient client;

    private void open() throws Exception {
        // The photo file is created empty, so the path extra names an existing file. These tests
        // never check its content.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        new FileOutputStream(photo).close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFacebookSharing.class)
                .putExtra("widget", TestSupport.widget("Camera", "", "/tmp"))
                .putExtra("path", photo.getPath());
        // setup() takes the activity through create, start and resume, so the login page has
        // already been requested when the WebView is looked up.
        sharing = Robolectric.buildActivity(CameraFacebookSharing.class, intent).setup().get();
        webView = (WebView) sharing.findViewById(R.id.camera_facebook_sharing);
        // The tests call this client's callbacks directly, because Robolectric's WebView loads
        // nothing by itself.
        client = shadowOf(webView).getWebViewClient();
    }

    /** Loads the page as the WebView would and lets the screen's messages run. */
    private String load(String url) throws Exception {
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        // Idling 60 ms runs the delayed messages that the callbacks posted before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        Field token = CameraFacebookSharing.class.getDeclaredField("access_token");
        token.setAccessible(true);
        return (String) token.get(sharing);
    }

    @Test
    public void loginRedirectUploadsWithTheTokenAndClosesSayingThatFacebookCantBeReached() throws Exception {
        open();
        // The first page is the OAuth authorize URL, carrying the client id and the URL-encoded
        // redirect.
        String login = shadowOf(webView).getLastLoadedUrl();
        assertTrue(login.startsWith("https://graph.facebook.com/oauth/authorize?"));
        assertTrue(login.contains("client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=http%3A%2F%2Fmakerly.example/facebook.stub.php"));

        // Starting any page shows the Loading dialog. Finishing a page dismisses it once the
        // looper runs.
        client.onPageStarted(webView, login, null);
        assertEquals("Loading...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        client.onPageFinished(webView, "https://m.facebook.com/login.php"); // where the authorize URL leads
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        client.onPageStarted(webView, REDIRECT, null);
        // Finishing on the redirect with a token in its fragment starts the upload, which shows
        // the Uploading dialog after 10 ms.
        client.onPageFinished(webView, REDIRECT + "#access_token=AAAB12&expires_in=0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("Uploading photo...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The upload cannot reach Facebook here. The screen dismisses the dialog, shows the
        // failure toast and finishes, and waitFor is needed because this happens some time after
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        TestSupport.waitFor(sharing::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cannot upload photo to Facebook.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadWithTheReturnedTokenSaysWhenItFails() throws Exception {
        open();
        // A token delivered in a result's extras skips the WebView and uploads with that token,
        // which fails the same way.
        sharing.onActivityResult(1, 0, new Intent().putExtra("access_token", "T2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sharing.isFinishing());
        assertEquals("Cannot upload photo to Facebook.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenComesOnlyFromTheRedirectsFragment() throws Exception {
        open();
        // A token in another page's fragment is ignored, and the redirect without a fragment
        // leaves no token. The order of parameters inside the fragment does not matter.
        assertEquals("", load("https://graph.facebook.com/login#access_token=NOT_OURS"));
        assertEquals("", load(REDIRECT));
        assertEquals("T1", load(REDIRECT + "#expires_in=0&access_token=T1"));
    }

    @Test
    public void cancellingTheProgressDialogClosesTheScreen() throws Exception {
        open();
        client.onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        // Cancelling the Loading dialog is enough to make the activity finish.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sharing.isFinishing());
    }

    @Test
    public void parserReadsTheCameraSettingsAndToleratesBrokenXml() {
        // The parser takes the widget XML string directly, and parse() fills in the button type,
        // the label and the email.
        CameraParcer parser = new CameraParcer(
                "<data><button><type>facebook</type><label>Share</label></button><email>me@example.com</email></data>");
        parser.parse();
        assertEquals("facebook", parser.getButtonType());
        assertEquals("Share", parser.getButtonLabel());
        assertEquals("me@example.com", parser.getEmail());

        // Truncated XML makes every getter return empty text instead of throwing.
        parser = new CameraParcer("<data><button>");
        parser.parse();
        assertEquals("", parser.getButtonType());
        assertEquals("", parser.getButtonLabel());
        assertEquals("", parser.getEmail());
    }
}
