/*
 * Tests the image gallery screen and its full-screen viewer under Robolectric. Small generated PNG
 * files are served from a local server, and widget XML is built to list them. Opening a gallery
 * waits until the grid's adapter holds the expected number of items, because images and feeds are
 * fetched in the background. The images are cached in gallery-0 under the widget's cache path,
 * next to cache.md5 and cache.data. Network state is switched through the shadow
 * ConnectivityManager to test offline reuse of the cache and the closing message when there is
 * none. A grid tap starts the viewer, which the test builds from the started intent and drives
 * with synthetic touches.
 */
package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.peldelin.u113412p212626.R;
import com.peldelin.u113412p212626.TestSupport;
import com.peldelin.u113412p212626.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import static com.peldelin.u113412p212626.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagesPluginTest {

    /**
     * The gallery's files are expected under AppBuilder inside the app cache, in a gallery-0
     * folder.
     */
    private final String cachePath = RuntimeEnvironment.getApplication().getCacheDir() + "/AppBuilder";

    /**
     * An 8 by 8 ARGB bitmap compressed to PNG gives real image bytes rather than arbitrary data.
     */
    private static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /**
     * Writes count image entries: entry i has title Image i, description About i, and the local
     * URL where its PNG is served.
     */
    private String imagesXml(int count) throws Exception {
        StringBuilder xml = new StringBuilder("<data>");
        for (int i = 0; i < count; i++) {
            xml.append("<image><title>Image ").append(i).append("</title><description>About ").append(i)
                    .append("</description><url>").append(TestSupport.serve("/image" + i + ".png", png()))
                    .append("</url></image>");
        }
        return xml.append("</data>").toString();
    }

    private ImagesPlugin open(Widget widget) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagesPlugin.class).putExtra("Widget", widget);
        return Robolectric.buildActivity(ImagesPlugin.class, intent).setup().get();
    }

    private GridView openGrid(Widget widget, int count) throws Exception {
        final GridView grid = (GridView) open(widget).findViewById(R.id.gridview);
        // The grid is filled asynchronously, so the wait covers both the adapter being set and its
        // item count.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo makes the device online. Null active network info makes it
        // offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void galleryShowsTheWidgetsImagesAndCachesThem() throws Exception {
        Widget widget = TestSupport.widget("Holidays", imagesXml(2), cachePath);
        ImagesPlugin plugin = open(widget);
        assertEquals("Holidays", plugin.getTitle().toString());
        GridView grid = (GridView) plugin.findViewById(R.id.gridview);
        // cache.md5 existing is taken as the sign that the cache has been written before the items
        // are checked.
        waitFor(() -> grid.getAdapter() != null && new File(cachePath + "/gallery-0/cache.md5").exists());
        assertEquals(2, grid.getAdapter().getCount());
        // Item paths point into the gallery-0 cache instead of the remote URLs.
        assertTrue(((ImageItem) grid.getAdapter().getItem(1)).getPath().startsWith(cachePath + "/gallery-0/"));
    }

    @Test
    public void tapOpensTheViewerWhichSwipesShowsPanelsAndSavesTheImage() throws Exception {
        // The widget is given save_picture, which the save step at the end of this test relies on.
        GridView grid = openGrid(TestSupport.widget("Holidays", imagesXml(3), cachePath, "save_picture"), 3);
        waitFor(() -> new File(cachePath + "/gallery-0/cache.data").exists());
        ImagesPlugin plugin = (ImagesPlugin) grid.getContext();
        // Clicking position 1 starts the viewer. Its title counts from one, so it reads 2 from 3.
        grid.performItemClick(null, 1, 1);
        Intent details = shadowOf(plugin).getNextStartedActivity();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // saving needs it
        ImagesDetails viewer = Robolectric.buildActivity(ImagesDetails.class, details).setup().get();
        assertEquals("2 from 3", viewer.getTitle().toString());

        // Swiping from x 300 to x 100 moves to the next image. On the last image it stays at 3
        // from 3.
        swipe(viewer, 300, 100);
        assertEquals("3 from 3", viewer.getTitle().toString());
        swipe(viewer, 300, 100);
        assertEquals("3 from 3", viewer.getTitle().toString());
        viewer.findViewById(R.id.gallery_image).scrollTo(40, 0); // not at the left edge
        // While the image is scrolled, a swipe to the right does not change the image. Only once
        // the scroll is back at 0 does it go back.
        swipe(viewer, 100, 300);
        assertEquals("3 from 3", viewer.getTitle().toString());
        viewer.findViewById(R.id.gallery_image).scrollTo(0, 0);
        swipe(viewer, 100, 300);
        assertEquals("2 from 3", viewer.getTitle().toString());

        // A tap with no movement shows the bottom panel. Its info button then opens the
        // description panel.
        touch(viewer.findViewById(R.id.gallery_image), 100, 100, 100, 100);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.images_bottom_panel).getVisibility());
        viewer.findViewById(R.id.gallery_image_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.gallery_image_description_panel).getVisibility());

        // Saving asks for confirmation first. The positive answer writes exactly one file to the
        // save folder on external storage.
        viewer.findViewById(R.id.gallery_btn_save_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to save current image?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] saved = new File(Environment.getExternalStorageDirectory(), "images/Peldelin").list();
        assertEquals(1, saved.length);
    }

    /**
     * Each swipe idles a full second, so delayed work started by the gesture finishes before the
     * title is checked.
     */
    private static void swipe(ImagesDetails viewer, float fromX, float toX) {
        touch(viewer.findViewById(R.id.gallery_image), fromX, toX, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Sends a down at the start point and an up at the end point 100 ms later, with no move events
     * in between, then runs the main looper.
     */
    private static void touch(View view, float fromX, float toX, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheIsReusedOfflineAndDroppedWhenTheWidgetChanges() throws Exception {
        String xml = imagesXml(2);
        // The first open caches both images. After that the server stops serving them, so later
        // opens can only show cached files.
        openGrid(TestSupport.widget("Holidays", xml, cachePath), 2);
        waitFor(() -> new File(cachePath + "/gallery-0/cache.md5").exists());
        TestSupport.serve("/image0.png", null);
        TestSupport.serve("/image1.png", null);

        // Offline with the same XML, the items use the cached paths, and those files exist on
        // disk.
        setOnline(false);
        GridView grid = openGrid(TestSupport.widget("Holidays", xml, cachePath), 2);
        assertTrue(new File(((ImageItem) grid.getAdapter().getItem(0)).getPath()).exists());

        setOnline(true);
        // Changing one title changes the widget data, so the old cache is dropped. The folder is
        // empty, and the first item has no local path because its image is no longer served.
        String changed = xml.replace("Image 0", "Harbour");
        grid = openGrid(TestSupport.widget("Holidays", changed, cachePath), 2);
        assertEquals("", ((ImageItem) grid.getAdapter().getItem(0)).getPath());
        assertEquals(0, new File(cachePath + "/gallery-0").list().length);
    }

    @Test
    public void feedUrlShowsTheFeedsItems() throws Exception {
        String feed = "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Feed</title>"
                + "<image><url>http://127.0.0.1:1/logo.png</url></image>"
                + "<item><title>First</title><enclosure url=\"" + TestSupport.serve("/a.png", png()) + "\"/></item>"
                + "<item><title>Second</title><media:content url=\"" + TestSupport.serve("/b.png", png()) + "\"/>"
                + "<media:title>Other</media:title></item></channel></rss>";
        String url = TestSupport.serve("/feed.xml", feed.getBytes("UTF-8"));
        // substring(6) removes the leading data tag, so the rss element comes before the three
        // image entries. Even so, the grid shows only the feed's two items.
        GridView grid = openGrid(TestSupport.widget("Feed", "<data><rss>" + url + "</rss>" + imagesXml(3).substring(6), cachePath), 2);
        // The second item keeps its item title rather than its media:title.
        assertEquals("Second", ((ImageItem) grid.getAdapter().getItem(1)).getTitle(50));
        // The media:content URL is downloaded later, which gives the item a non-empty path.
        waitFor(() -> ((ImageItem) grid.getAdapter().getItem(1)).getPath().length() > 0);
    }

    @Test
    public void emptyWidgetOrOfflineWithoutCacheCloses() throws Exception {
        // Empty widget XML shows the initialize failure toast within 200 ms, and the screen
        // finishes within five seconds.
        ImagesPlugin plugin = open(TestSupport.widget("Empty", "", cachePath));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Cannot initialize Web plugin.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(plugin.isFinishing());

        // Offline with nothing cached, the screen asks for a connection and closes the same way.
        setOnline(false);
        plugin = open(TestSupport.widget("Holidays", imagesXml(2), cachePath));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("To retrieve data, you must have an Internet connection.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(plugin.isFinishing());
    }
}
