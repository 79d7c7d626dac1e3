package com.peldelin.u113412p212626;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that writes its word (android:contentDescription) across its image, so that a
 * plain placeholder image still tells what the button does.
 */
public class LabelledImageView extends ImageView {

    /**
     * One paint serves every draw, so the label's colour, alignment and size are set once in the
     * constructor.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // 14 is in scaled pixels, so the label follows the user's font-size setting; at
        // scaledDensity 2 it is 28 px.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the label ends up on top of it.
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // ascent() is negative, so this baseline centres the text vertically; at height 100,
            // ascent -13 and descent 3 it gives 55.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
