package com.lanvavik.app.custom;

import android.content.Context;

import com.b.a.e_2;
import com.b.a.h.d;
import com.b.a.h.e;
import com.b.a.k;

/**
 * Request builder whose chaining methods return CustomRequestBuilder. Each raw base override
 * forwards to its typed counterpart.
 */
public class CustomRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    /**
     * Package-private, so it can only be built from this package, as
     * CustomRequestManager.createRequestBuilder does.
     */
    CustomRequestBuilder(e_2 glide, com.b.a.l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public k a(d target) {
        return into(target);
    }

    @Override
    public k a(e requestOptions) {
        return apply(requestOptions);
    }

    @Override
    public k a(Object model) {
        return load(model);
    }

    @Override
    public k a(String string) {
        return load(string);
    }

    @Override
    public k b() {
        return copy();
    }

    @Override
    public Object clone() {
        return copy();
    }

    public CustomRequestBuilder<TranscodeType> apply(e requestOptions) {
        return (CustomRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    /**
     * The cast is unchecked because the raw override passes any d here, whatever its resource
     * type.
     */
    @SuppressWarnings("unchecked")
    public CustomRequestBuilder<TranscodeType> into(d<TranscodeType> target) {
        return (CustomRequestBuilder<TranscodeType>) super.a(target);
    }

    public CustomRequestBuilder<TranscodeType> load(Object model) {
        return (CustomRequestBuilder<TranscodeType>) super.a(model);
    }
    public CustomRequestBuilder<TranscodeType> load(String string) {
        return (CustomRequestBuilder<TranscodeType>) super.a(string);
    }
    public CustomRequestBuilder<TranscodeType> copy() {
        return (CustomRequestBuilder<TranscodeType>) super.b();
    }
}
