/*
 * Connects PublicPrivateNodeActivity's four annotated view fields to views found under a given
 * root view, and clears them again. The constructor fills the fields; unbind empties them and
 * drops its own target reference, so it can run only once.
 */
package com.lanvavik.app.activity.nodecreation;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

public class PublicPrivateNodeActivity_ViewBinding implements Unbinder {
    private PublicPrivateNodeActivity target;

    public PublicPrivateNodeActivity_ViewBinding(PublicPrivateNodeActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent from source or the view has a different type, and
        // the quoted field name appears in that error.
        target.button1 = Utils.findRequiredViewAsType(source, R.id.button1, "field 'button1'", RelativeLayout.class);
        target.button2 = Utils.findRequiredViewAsType(source, R.id.button2, "field 'button2'", RelativeLayout.class);
        target.button1Text = Utils.findRequiredViewAsType(source, R.id.b1text, "field 'button1Text'", TextView.class);
        target.button2Text = Utils.findRequiredViewAsType(source, R.id.b2text, "field 'button2Text'", TextView.class);
    }

    @Override
    public void unbind() {
        PublicPrivateNodeActivity target = this.target;
        // A second unbind finds target already null and throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.button1 = null;
        target.button2 = null;
        target.button1Text = null;
        target.button2Text = null;
    }
}
