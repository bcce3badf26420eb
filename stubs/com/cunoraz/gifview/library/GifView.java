/*
 * Stand-in for GifView (com.cunoraz.gifview.library), which no registry serves. The app's layout
 * gives it no GIF resource, so it draws nothing of its own; play() and pause() do nothing.
 */
package com.cunoraz.gifview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play() {
    }

    public void pause() {
    }
}
