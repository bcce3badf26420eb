/*
 * Stand-in for Material Intro's SimpleSlide (com.heinrichreimersoftware.materialintro), which no
 * registry serves: a page with a title and an image on a background colour. Its layout is
 * inflated and its views named mi_title and mi_image are filled.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SimpleSlide implements Slide {

    private final int background;
    private final int backgroundDark;
    private final CharSequence title;
    private final int image;
    private final int layout;

    protected SimpleSlide(Builder builder) {
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        title = builder.title;
        image = builder.image;
        layout = builder.layout;
    }

    @Override
    public int getBackground() {
        return background;
    }

    @Override
    public int getBackgroundDark() {
        return backgroundDark;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(layout, container, false);
        ((TextView) find(view, "mi_title")).setText(title);
        ((ImageView) find(view, "mi_image")).setImageResource(image);
        return view;
    }

    /** The view of the given id name, looked up in the app's resources (where the layout lives). */
    private static View find(View root, String idName) {
        Context context = root.getContext();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return root.findViewById(id);
    }

    public static class Builder {

        private int background;
        private int backgroundDark;
        private CharSequence title;
        private int image;
        private int layout;

        public Builder background(int backgroundRes) {
            background = backgroundRes;
            return this;
        }

        public Builder backgroundDark(int backgroundDarkRes) {
            backgroundDark = backgroundDarkRes;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder image(int imageRes) {
            image = imageRes;
            return this;
        }

        public Builder layout(int layoutRes) {
            layout = layoutRes;
            return this;
        }

        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
