/*
 * Handles push-messaging callbacks. On registration it hashes the device's ANDROID_ID to a
 * 32-character MD5 hex string and reports it with the registration token to a push server through
 * an HTTP GET. On each message it appends the text to a serialized list of strings in a
 * per-package hidden file on external storage. It then uses the list's size as the text of a
 * status-bar notification that opens AppBuilder. The notification text fields are instance state
 * that onMessage overwrites just before posting.
 */
package com.peldelin.u113412p212626.PushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.peldelin.u113412p212626.AppBuilder;
import com.peldelin.u113412p212626.R;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Class allow to handle events of registration and receiving push notifications.
 * It receives notifications by Google Cloud to Device Messaging service.
 */
public class AppPushNotificationReceiver extends C2DMBaseReceiver {

    private final String TAG = "AppPushNotificationReceiver";
    /**
     * The two titles are replaced from the app_name string on every message. notificationText
     * keeps its default only until a message is stored successfully.
     */
    private String notificationBarTitle = "Nimbus message";
    private String notificationTitle = "Notification Title";
    private String notificationText = "Notification brief description";
    /**
     * onRegistered appends the device and token parameters to this field in place.
     */
    private String pushRegistrationUrl = "http://push.example/pushns.registration.php?project=2984&platform=android";

    /**
     * Passes a fixed sender id to the base class. The second constructor lets a caller supply it.
     */
    public AppPushNotificationReceiver() {
        super("dummy@google.com");
    }

    public AppPushNotificationReceiver(String senderId) {
        super(senderId);
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "Registration ID arrived: Fantastic!!!");
        // If md5 returns null, the literal text "null" ends up in the device parameter.
        String UID = md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        pushRegistrationUrl += "&device=" + UID;
        pushRegistrationUrl += "&token=" + registrationId;

        try {
            // openStream issues the GET. Any failure, network or malformed URL, is only logged,
            // and this method does not retry registration.
            URL url = new URL(pushRegistrationUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder builder = new StringBuilder();

            try {
                String line;
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Registration failed", e);
        }
    }

    @Override
    public void onUnregistered(Context context) {
        Log.w(TAG, "onUnregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        if (message != null) {
            Log.w(TAG, message);
            notificationBarTitle = getResources().getString(R.string.app_name) + " notification";
            notificationTitle = getResources().getString(R.string.app_name) + " notification";

            try {
                ArrayList<String> notifications = new ArrayList<String>();
                // The folder is named after the package, so each app keeps its own notification
                // list.
                String folderPath = Environment.getExternalStorageDirectory() + "/AppBuilder/" + getPackageName();
                File dir = new File(folderPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String path = folderPath + "/.notifications";
                File file = new File(path);
                // On the first message the new file is empty and cannot be read as an object
                // stream. The in-memory list therefore starts empty instead.
                if (!file.exists()) {
                    file.createNewFile();
                } else {
                    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                    notifications = (ArrayList<String>) ois.readObject();
                    ois.close();
                }

                notifications.add(message);
                // For example, storing the first message yields "1 message received", and a third
                // yields "3 messages received".
                int nc = notifications.size();

                if (nc == 1) {
                    notificationText = nc + " message received";
                } else {
                    notificationText = nc + " messages received";
                }

                // FileOutputStream truncates the file, so the whole list, including the new
                // message, replaces the old contents.
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(notifications);
                oos.close();

            } catch (Exception e) {
                // After a storage failure the notification is still posted. It carries whatever
                // notificationText held before, the default or an earlier count.
                Log.w(TAG, "Cannot store the notification", e);
            }

            Intent resultIntent = new Intent(this, AppBuilder.class);
            // This extra is how the launched activity learns that a stored message is waiting.
            resultIntent.putExtra("pushNotificationMessage", "hasMessage");
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.icon_notification, notificationBarTitle, System.currentTimeMillis());
            // A constant id makes each new notification replace the previous one rather than
            // stack. FLAG_CANCEL_CURRENT likewise swaps the old PendingIntent for one with the
            // current extras, and auto-cancel dismisses the notification when tapped.
            int NOTIFICATION_ID = 0;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            PendingIntent contentIntent = PendingIntent.getActivity(this.getBaseContext(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(context, notificationTitle, notificationText, contentIntent);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.w(TAG, "onError: " + errorId);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
     * if MD5 is unavailable.
     */
    private String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking before shifting drops sign extension. A byte of -1 (0xFF) gives high
                // nibble 15 and low nibble 15, appended as "ff".
                hexString.append(Character.forDigit((messageDigest[i] & 0xF0) >> 4, 16));
                hexString.append(Character.forDigit(messageDigest[i] & 0x0F, 16));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.w("WebPlugin CREATE MD5", e);
        }
        return null;
    }
}
