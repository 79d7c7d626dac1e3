package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The image viewer's bottom panel: title, info and save buttons.
 */
public class ImagesBottomPanel extends LinearLayout {

    public ImagesBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
