/*
 * Starts the launcher activity and checks that its first list row is the gallery. Tapping that row
 * must start ImagesPlugin with a Widget extra carrying the gallery's title, XML, save_picture
 * parameter and cache path.
 */
package com.peldelin.u113412p212626;

import android.content.Intent;
import android.os.Environment;

import com.peldelin.u113412p212626.embedded.ImagesPlugin.ImagesPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppBuilderTest {

    @Test
    public void tapOnTheGalleryRowStartsImagesPluginWithItsWidget() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs the activity through create, start and resume, so the list is filled before
        // it is read.
        AppBuilder appBuilder = Robolectric.buildActivity(AppBuilder.class, launcher).setup().get();
        assertEquals("Photo Gallery", appBuilder.getListView().getAdapter().getItem(0));

        shadowOf(appBuilder.getListView()).performItemClick(0);
        // The click does not really launch anything; Robolectric records the intent, which is read
        // back here.
        Intent started = shadowOf(appBuilder).getNextStartedActivity();
        assertEquals(ImagesPlugin.class.getName(), started.getComponent().getClassName());
        Widget widget = (Widget) started.getSerializableExtra("Widget");
        assertEquals("Photo Gallery", widget.getTitle());
        assertTrue(widget.getPluginXmlData().startsWith("<data><image>"));
        assertTrue(widget.hasParameter("save_picture"));
        // The cache folder is external storage plus AppBuilder and the package name.
        assertEquals(Environment.getExternalStorageDirectory() + "/AppBuilder/com.peldelin.u113412p212626",
                widget.getCachePath());
    }
}
