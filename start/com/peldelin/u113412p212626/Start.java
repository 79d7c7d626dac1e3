package com.peldelin.u113412p212626;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListAdapter;

import com.peldelin.u113412p212626.PushNotification.AppPushNotificationReceiver;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs AppBuilder from the launcher intent as Android would, under Robolectric,
 * with the backend stand-in up, and prints what the main screen shows.
 * `mvn -q test-compile exec:exec` runs it in a forked JVM (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Backend.start();
        // a device has its ANDROID_ID set
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppBuilder appBuilder = Robolectric.buildActivity(AppBuilder.class, launcher).setup().get();

        // Android would start the services that AppBuilder asked for: here, the push registration
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(AppPushNotificationReceiver.class, service).create().get().onHandleIntent(service);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + appBuilder.getTitle() + " ==");
        ListAdapter rows = appBuilder.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  " + rows.getItem(i));
        }
    }
}
