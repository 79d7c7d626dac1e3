package com.peldelin.u113412p212626.embedded.MediaPlugin;

/**
 * The background music service, as AudioPlayer drives it.
 */
interface BackGroundMusicAIDL {
    void setCachePath(String path);
    void addItem(String title, String url, String description, String coverPath, String coverUrl);
    void setItem(String title, String url, String description, String coverPath, String coverUrl, int position);
    void play();
    void pause();
    void stop();
    void seekTo(int msec);
    int getDuration();
    int getStatus();
    int getContentType();
    int getProgress();
}
