package com.lanvavik.app.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.b.a.e_2;
import com.b.a.h.e;
import com.b.a.k;

public class CustomRequestManager extends com.b.a.l {

    public CustomRequestManager(e_2 glide, com.b.a.e.h lifecycle, com.b.a.e.m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public k a(Class resourceClass) {
        return createRequestBuilder(resourceClass);
    }

    @Override
    public k a(String string) {
        return load(string);
    }

    @Override
    public k f() {
        return asBitmap();
    }

    @Override
    public k g() {
        return asDrawable();
    }

    /**
     * Options that are not yet CustomRequestOptions are applied onto a fresh instance. What
     * reaches super.a is therefore always the subclass the option casts rely on.
     */
    @Override
    protected void a(e requestOptions) {
        if (requestOptions instanceof CustomRequestOptions){
            super.a(requestOptions);
        } else {
            super.a(new CustomRequestOptions().applyOptions(requestOptions));
        }
    }

    public CustomRequestBuilder<Bitmap> asBitmap() {
        return (CustomRequestBuilder<Bitmap>) super.f();
    }

    public CustomRequestBuilder<Drawable> asDrawable() {
        return (CustomRequestBuilder<Drawable>) super.g();
    }

    public CustomRequestBuilder<Drawable> load(String string) {
        return (CustomRequestBuilder<Drawable>) super.a(string);
    }

    /**
     * The inherited a and b fill the constructor's glide and context parameters. Every builder
     * this manager creates is a CustomRequestBuilder.
     */
    public <ResourceType> CustomRequestBuilder<ResourceType> createRequestBuilder(
            Class<ResourceType> resourceClass) {
        return new CustomRequestBuilder<>(a, this, resourceClass, b);
    }
}
