/*
 * Bound service that exposes playback through an AIDL binder and keeps a playlist, a current item
 * and that item's index. play() releases any old MediaPlayer, creates a new one for the current
 * item and prepares it asynchronously; onPrepared starts it only if status is still PLAYING. When
 * a track ends, onCompletion moves to the next entry of items and plays it. The binder calls and
 * the player callbacks share player, prepared and status. setItem must come before play(), because
 * play() does nothing while current is null.
 */
package com.peldelin.u113412p212626.embedded.MediaPlugin;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

/**
 * Plays the media module's items, also while AudioPlayer is closed.
 * When a track ends it plays the next item of its list, and stops after the last.
 */
public class BackGroundMusicService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /** Status codes, as AudioPlayer compares them. */
    static final int STATUS_PLAYING = 6;
    /**
     * Compared only by value against the other status codes.
     */
    static final int STATUS_STOPPED = 7;
    static final int STATUS_PAUSED = 18;

    /** Content types: a track of known length, or a live stream. */
    static final int CONTENT_TRACK = 18;
    static final int CONTENT_STREAM = 4;

    /**
     * Playlist in the order addItem was called; onCompletion walks it.
     */
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private MediaItem current = null;
    /**
     * Index in items of the current track, as given by setItem; onCompletion advances from it.
     */
    private int position = 0;
    private String cachePath = "";
    /**
     * Non-null only from play() until release().
     */
    private MediaPlayer player = null;
    /**
     * True only after onPrepared, so calls that need a prepared player are skipped while it is
     * still preparing.
     */
    private boolean prepared = false;
    private int status = STATUS_STOPPED;

    private final BackGroundMusicAIDL.Stub binder = new BackGroundMusicAIDL.Stub() {

        public void setCachePath(String path) {
            cachePath = path;
        }

        public void addItem(String title, String url, String description, String coverPath, String coverUrl) {
            // An item whose URL is already listed is ignored, including its other fields.
            for (MediaItem item : items) {
                if (item.getUrl().equals(url)) {
                    return;
                }
            }
            items.add(new MediaItem(title, url, description, coverPath, coverUrl));
        }

        public void setItem(String title, String url, String description, String coverPath, String coverUrl,
                            int position) {
            // Not added to items; playback after this track continues from items at position + 1,
            // whatever current was.
            current = new MediaItem(title, url, description, coverPath, coverUrl);
            BackGroundMusicService.this.position = position;
        }

        public void play() {
            BackGroundMusicService.this.play();
        }

        public void pause() {
            // Pausing during preparation only sets PAUSED, so onPrepared will not start the
            // player; a later play() sets PLAYING again, and onPrepared then starts it.
            if (status == STATUS_PLAYING) {
                if (prepared) {
                    player.pause();
                }
                status = STATUS_PAUSED;
            }
        }

        public void stop() {
            release();
        }

        public void seekTo(int msec) {
            // A seek before preparation is dropped.
            if (prepared) {
                player.seekTo(msec);
            }
        }

        public int getDuration() {
            // Returns 0 until prepared; a non-positive duration is reported as a stream.
            return prepared ? player.getDuration() : 0;
        }

        public int getStatus() {
            return status;
        }

        public int getContentType() {
            // While preparing, the item also reports CONTENT_STREAM.
            return getDuration() > 0 ? CONTENT_TRACK : CONTENT_STREAM;
        }

        public int getProgress() {
            int duration = getDuration();
            // Percentage played: 30000 ms of 120000 ms gives 25.
            return duration > 0 ? player.getCurrentPosition() * 100 / duration : 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Frees the player when the service goes away.
        release();
        super.onDestroy();
    }

    /**
     * Resumes a paused item, or starts the current one.
     */
    private void play() {
        // Resume path: keeps the existing player instead of preparing again.
        if (status == STATUS_PAUSED) {
            if (prepared) {
                player.start();
            }
            status = STATUS_PLAYING;
            return;
        }
        // Frees any old player first and resets status to STOPPED.
        release();
        if (current == null) {
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(current.getUrl());
            // Returns at once; playback begins in onPrepared, which needs status already set to
            // PLAYING.
            player.prepareAsync();
            status = STATUS_PLAYING;
        } catch (Exception e) {
            // On failure, release() leaves no player and status STOPPED.
            Log.w("BackGroundMusicService", e);
            release();
        }
    }

    /**
     * Can be called more than once; it also resets prepared and status.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        status = STATUS_STOPPED;
    }

    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Not started if pause or stop came during preparation.
        if (status == STATUS_PLAYING) {
            mp.start();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        release();
        // With 3 items and position 1, it plays index 2; at position 2 it stays STOPPED.
        if (position + 1 < items.size()) {
            position++;
            current = items.get(position);
            play();
        }
    }
}
