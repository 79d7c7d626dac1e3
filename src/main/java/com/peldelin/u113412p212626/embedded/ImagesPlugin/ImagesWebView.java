package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * The image viewer's WebView: tells whether the page is at its left or right edge, so that a swipe
 * turns the image only there, and hands its touches to a listener.
 */
public class ImagesWebView extends WebView {

    private View.OnTouchListener listener = null;

    public ImagesWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOverScrollLeft() {
        return getScrollX() <= 0;
    }

    public boolean isOverScrollRight() {
        return getScrollX() + getWidth() >= computeHorizontalScrollRange();
    }

    public void setListener(View.OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null && listener.onTouch(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
