package com.lanvavik.app.custom;

import android.content.Context;

import com.b.a.e_2;

public final class ImageLoader {
    /**
     * Throws ClassCastException unless e_2.b returns a CustomRequestManager.
     */
    public static CustomRequestManager getRequestManager(Context context){
        return (CustomRequestManager) e_2.b(context);
    }

}
