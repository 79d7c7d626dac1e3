/*
 * Drives AppPushNotificationReceiver with C2DM RECEIVE and REGISTRATION intents against Backend.
 * Received messages are counted in one notification whose intent opens AppBuilder. Opening it
 * shows all pending messages and restarts the count. The registration test checks that the device
 * is reported by the MD5 of its ANDROID_ID, together with the token.
 */
package com.peldelin.u113412p212626.PushNotification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.peldelin.u113412p212626.AppBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.security.MessageDigest;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPushNotificationReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fixed ANDROID_ID makes the device hash sent at registration predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Backend.start();
        Backend.requests.clear();
    }

    private void deliver(Intent intent) {
        // onHandleIntent is called directly, so the work finishes before deliver returns and the
        // test can check its effects at once.
        Robolectric.buildService(AppPushNotificationReceiver.class, intent).create().get().onHandleIntent(intent);
    }

    private Notification receive(String message) {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        // The notification with id 0, or null when none was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void messagesAreCountedAndShownByTheAppBuilderTheNotificationOpens() {
        Notification notification = receive("Sale today");
        assertEquals("Peldelin notification", shadowOf(notification).getContentTitle().toString());
        // The text is singular for one message and plural from two on.
        assertEquals("1 message received", shadowOf(notification).getContentText().toString());
        notification = receive("Doors open at 9");
        assertEquals("2 messages received", shadowOf(notification).getContentText().toString());

        // The intent saved inside the notification's PendingIntent is the one a tap would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppBuilder.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(AppBuilder.class, open).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Messages appear in arrival order, one per line.
        assertEquals("Sale today\nDoors open at 9", shadowOf(dialog).getMessage().toString());

        notification = receive("Last call");
        // After AppBuilder has shown the messages, the count starts again from one.
        assertEquals("1 message received", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void intentWithoutMessagePostsNothing() {
        assertNull(receive(null));
    }

    @Test
    public void appStartRegistersTheDeviceWithThePushServer() throws Exception {
        Robolectric.buildActivity(AppBuilder.class).setup();
        // Starting AppBuilder asks for registration through a started service; that same intent is
        // then fed to the receiver as the reply.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        deliver(registration);

        Backend.Request request = Backend.requests.get(0);
        assertEquals("/pushns.registration.php", request.path);
        byte[] md5 = MessageDigest.getInstance("MD5").digest("9774d56d682e549c".getBytes());
        // %032x prints the digest as 32 lowercase hex digits and keeps leading zeros. The sign
        // argument 1 keeps a digest whose first bit is set from turning negative.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), request.fields.get("device"));
        assertEquals(registration.getStringExtra("registration_id"), request.fields.get("token"));
    }

    @Test
    public void registrationErrorIsOnlyLogged() {
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // No registration is posted when the intent carries an error.
        assertTrue(Backend.requests.isEmpty());
    }
}
