/*
 * Stand-in for GifView (com.cunoraz.gifview.library), which no registry serves. The app's layout
 * gives it no GIF resource, so as placeholder art it draws one solid orange circle while it plays
 * (between play() and pause()), and nothing when paused.
 */
package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF8F00);
    }

    public void play() {
        playing = true;
        invalidate();
    }

    public void pause() {
        playing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (playing) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 3f, paint);
        }
    }
}
