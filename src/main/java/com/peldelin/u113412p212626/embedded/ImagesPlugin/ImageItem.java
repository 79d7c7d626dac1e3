package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import java.io.Serializable;

/**
 * One image of the gallery: title, description, image URL and the path of its cached file.
 */
public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    String title = "";
    String description = "";
    String url = "";
    /** Path of the cached image file, "" until the image is cached. */
    String path = "";

    /**
     * @return the title, cut to at most n characters
     */
    public String getTitle(int n) {
        return title.length() > n ? title.substring(0, n) : title;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }
}
