/*
 * Tests the audio player screen together with its background music service under Robolectric.
 * Set-up registers three track URLs with ShadowMediaPlayer, lasting 10, 20 and 30 seconds. It also
 * makes binding to the service return one real instance's binder, whose AIDL interface the tests
 * call to read status, duration and progress. Each test opens the player on the first track,
 * presses its buttons, and idles the main looper so the media player's timed events and the seek
 * bar updater run. Tear-down stops the music and clears every player's handler. A separate test
 * talks to the streaming proxy over a plain socket.
 */
package com.peldelin.u113412p212626.embedded.MediaPlugin;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.peldelin.u113412p212626.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;

import static com.peldelin.u113412p212626.TestSupport.serve;
import static com.peldelin.u113412p212626.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Track i lasts i times 10000 ms, so the service's duration shows which track is loaded.
     */
    private final ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private BackGroundMusicAIDL service;
    private AudioPlayer player;
    /**
     * Every player opened in a test, so tear-down can clear the handler of each one.
     */
    private final ArrayList<AudioPlayer> players = new ArrayList<AudioPlayer>();

    /** Host set-up: Robolectric plays registered data sources, and binds a registered binder. Track 2 has no cover. */
    @Before
    public void setUp() {
        for (int i = 1; i <= 3; i++) {
            String url = "http://music.example/track" + i + ".mp3";
            // MediaInfo takes the duration in milliseconds and a preparation delay, which is 0
            // here so preparing completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(i * 10000, 0));
            items.add(new MediaItem("Track " + i, url, "", i == 2 ? null : "", ""));
        }
        // onBind on a created service yields its binder. Registering it connects the player's
        // bindService to the same service the tests query.
        IBinder binder = Robolectric.buildService(BackGroundMusicService.class).create().get().onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackGroundMusicService.class), binder);
        service = BackGroundMusicAIDL.Stub.asInterface(binder);
    }

    /**
     * The players' delayed messages stay queued past the test: drop them, so that no later test starts
     * the seek bar updater of a player that Robolectric has told of a disconnection at unbind (a device
     * does not), and stop the music that a running updater would follow.
     */
    @After
    public void tearDown() throws Exception {
        service.stop();
        for (AudioPlayer player : players) {
            Field handler = AudioPlayer.class.getDeclaredField("handler");
            handler.setAccessible(true);
            ((Handler) handler.get(player)).removeCallbacksAndMessages(null);
        }
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayer.class)
                .putExtra("pos", 0).putExtra("items", items)
                .putExtra("cachePath", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        // setup() runs the lifecycle up to resume. Idling then delivers the service connection
        // that Robolectric posts to the main looper.
        player = Robolectric.buildActivity(AudioPlayer.class, intent).setup().get();
        players.add(player);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int playIcon() {
        // Reads which drawable resource the play button shows, to tell the play icon from the
        // pause icon.
        return shadowOf(((ImageView) player.findViewById(R.id.btnPlay_audio)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPausesAndResumes() throws Exception {
        open();
        // The first press plays track 1, which lasts 10000 ms. Each later press flips the status
        // and the icon, and the third press returns to the status of the first.
        assertEquals("Press play button.", ShadowToast.getTextOfLatestToast());
        click(R.id.btnPlay_audio);
        assertEquals(6, service.getStatus());
        assertEquals(10000, service.getDuration());
        assertEquals(R.drawable.icon_pause, playIcon());
        click(R.id.btnPlay_audio);
        assertEquals(18, service.getStatus());
        assertEquals(R.drawable.icon_play, playIcon());
        click(R.id.btnPlay_audio);
        assertEquals(6, service.getStatus());
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() throws Exception {
        open();
        click(R.id.btnPlay_audio);
        // On the first track, Previous only shows a toast. Durations then show each move: 20000
        // for track 2, back to 10000, and 30000 after two presses of Next.
        click(R.id.btnPrev_audio);
        assertEquals("This is the first music item", ShadowToast.getTextOfLatestToast());
        click(R.id.btnNext_audio);
        assertEquals(20000, service.getDuration());
        click(R.id.btnPrev_audio);
        assertEquals(10000, service.getDuration());
        click(R.id.btnNext_audio);
        click(R.id.btnNext_audio);
        assertEquals(30000, service.getDuration());
        // On track 3, Next shows a toast instead of moving.
        click(R.id.btnNext_audio);
        assertEquals("This is the last music item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarFollowsAKnownLengthTrackAndSeeks() throws Exception {
        open();
        click(R.id.btnPlay_audio);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar_audio);
        // The seek bar stays hidden at first. After 3 s of the 10 s track its progress is 30,
        // which is the percentage played.
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> seekBar.getVisibility() == View.VISIBLE);
        assertEquals(30, seekBar.getProgress());

        // A touch-up sends the seek bar's progress to the service. A value of 50 moves playback to
        // 5000 ms, which the service reports back as progress 50.
        seekBar.setProgress(50);
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, service.getProgress());

        // The updater thread is private, so reflection is used to get it. After the pause, join
        // waits up to 2 s for it to end.
        Field field = AudioPlayer.class.getDeclaredField("seekBarUpdaterThread");
        field.setAccessible(true);
        Thread updater = (Thread) field.get(player);
        click(R.id.btnPlay_audio); // pause
        updater.join(2000);
        assertFalse(updater.isAlive());
        // Resuming from 5000 ms and playing 1 s more gives progress 60, so the seek held across
        // the pause.
        click(R.id.btnPlay_audio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> seekBar.getProgress() == 60);
    }

    @Test
    public void withoutItsExtrasThePlayerSaysSoAndCloses() {
        // Built with no extras, the player shows the initialize failure toast and finishes within
        // five seconds.
        player = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Cannot initialize Media plugin.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void proxyServesTheNextRequestAfterThePlayerHangsUp() throws Exception {
        // The 1 MiB body is far longer than what the client reads before closing. The second pass
        // checks that the proxy still answers after a client hangs up mid-transfer.
        String url = serve("/stream.mp3", new byte[1 << 20]);
        StreamProxy proxy = new StreamProxy();
        // The proxy gets a main-looper handler through init before it is started.
        proxy.init(new Handler(Looper.getMainLooper()));
        proxy.start();
        for (int i = 0; i < 2; i++) {
            Socket socket = new Socket("127.0.0.1", proxy.getPort());
            socket.setSoTimeout(5000);
            // The request path is a slash followed by the full upstream URL. Only the status line
            // of the response is read.
            socket.getOutputStream().write(("GET /" + url + " HTTP/1.0\r\n\r\n").getBytes());
            assertEquals("HTTP/1.0 200 OK",
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            socket.close();
        }
        proxy.stop();
    }

    /**
     * Calls onBackPressed, idles, and returns the latest alert dialog.
     */
    private AlertDialog back() {
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void playThenBackAndAnswer(int button) {
        open();
        click(R.id.btnPlay_audio);
        AlertDialog dialog = back();
        assertEquals("Do you wish to play music in background?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backWhilePlayingCanKeepTheMusicPlaying() throws Exception {
        // The positive answer keeps the playing status, and no service is stopped.
        playThenBackAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, service.getStatus());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void backWhilePlayingCanStopTheMusicAndTheService() throws Exception {
        // The negative answer leaves the service in status 7, the same status it reports before
        // anything plays, and a stopService call is recorded.
        playThenBackAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(7, service.getStatus());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void backWhenPausedStopsTheService() throws Exception {
        // Here the music is paused before Back is pressed, and the service is still stopped.
        open();
        click(R.id.btnPlay_audio);
        click(R.id.btnPlay_audio);
        back();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void serviceGoesOnToTheNextItemAndStopsAfterTheLast() throws Exception {
        // The service is used alone here. Status 7 is what it reports before any item is played.
        assertEquals(7, service.getStatus());
        for (MediaItem item : items) {
            service.addItem(item.getTitle(), item.getUrl(), "", "", "");
        }
        // Index 1 selects track 2, which lasts 20 s.
        service.setItem("Track 2", items.get(1).getUrl(), "", "", "", 1);
        service.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18, service.getContentType());
        // After 21 s, track 2 has ended and the service has moved to track 3, which lasts 30000 ms
        // and is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(6, service.getStatus());
        assertEquals(30000, service.getDuration());
        // Another 31 s passes the end of the last track, and the status returns to 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(7, service.getStatus());
    }
}
