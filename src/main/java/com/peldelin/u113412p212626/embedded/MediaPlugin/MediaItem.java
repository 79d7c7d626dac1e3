/*
 * Serializable record of one audio item, built by BackGroundMusicService from the values passed to
 * its binder calls. The text fields are set only by the constructor and read through getters, and
 * the service matches items by getUrl(). The one mutable field is state, which starts as STOP and
 * changes only through setState.
 */
package com.peldelin.u113412p212626.embedded.MediaPlugin;

import java.io.Serializable;

/**
 * One audio item of the media module.
 */
public class MediaItem implements Serializable {

    /**
     * A fixed id keeps serialized items readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * STOP is the only value, and it is also the initial state.
     */
    public enum states {
        STOP
    }

    private String title = "";
    private String url = "";
    private String description = "";
    private String coverPath = "";
    private String coverUrl = "";
    private states state = states.STOP;

    public MediaItem(String title, String url, String description, String coverPath, String coverUrl) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.coverPath = coverPath;
        this.coverUrl = coverUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setState(states state) {
        this.state = state;
    }
}
