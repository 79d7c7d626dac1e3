/*
 * Wraps one MediaPlayer per buffer file with a small state field. setDataSource releases any
 * earlier player and prepares the new one asynchronously, and onPrepared marks it ready. play
 * starts it only then. onCompletion resets the state and messages the handler so the next buffer
 * can follow.
 */
package com.peldelin.u113412p212626.embedded.MediaPlugin;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

/**
 * Plays one buffer file of AudioPlayer's AAC stream. Tells the handler 15 when the buffer has played out.
 */
public class MediaPlayerCustom implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static final int STATE_PREPARING = 11;
    static final int STATE_PREPARED = 12;
    static final int BUFFER_PLAYED_OUT = 15;

    private Handler handler = null;
    private MediaPlayer player = null;
    /**
     * 0 when idle, stopped, failed or played out; otherwise STATE_PREPARING or STATE_PREPARED.
     */
    private int state = 0;

    public MediaPlayerCustom(Handler handler) {
        this.handler = handler;
    }

    public synchronized void setDataSource(String path) {
        stop();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            state = STATE_PREPARING;
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("MediaPlayerCustom", e);
            // A path the player rejects leaves the state at 0, so play does nothing and no
            // completion message is sent.
            state = 0;
        }
    }

    public int getState() {
        return state;
    }

    public synchronized void play() {
        if (state == STATE_PREPARED) {
            player.start();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        state = 0;
    }

    public void setVolume(float left, float right) {
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    public void onPrepared(MediaPlayer mp) {
        state = STATE_PREPARED;
    }

    public void onCompletion(MediaPlayer mp) {
        state = 0;
        handler.sendEmptyMessage(BUFFER_PLAYED_OUT);
    }
}
