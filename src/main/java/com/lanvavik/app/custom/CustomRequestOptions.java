package com.lanvavik.app.custom;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.b.a.d.d.a.j;
import com.b.a.d.i;
import com.b.a.h.e;
import com.b.a.i_2;

/**
 * Request options whose setters return this type instead of the base options type.
 */
public final class CustomRequestOptions extends e implements Cloneable {
    /**
     * Each base override forwards to a typed public method, so chained calls made through the base
     * type still yield this subclass.
     */
    @Override
    public e a() {
        return copy();
    }

    @Override
    public e a(float multiplier) {
        return withMultiplier(multiplier);
    }

    @Override
    public e a(int value) {
        return withValue(value);
    }

    @Override
    public e a(int width, int height) {
        return withSize(width, height);
    }

    @Override
    public e a(Drawable drawable) {
        return withDrawable(drawable);
    }

    @Override
    public e a(j sampling) {
        return withSampling(sampling);
    }

    @Override
    public e a(i option, Object value) {
        return withOption(option, value);
    }

    @Override
    public e a(com.b.a.d.m transformation) {
        return withTransformation(transformation);
    }

    @Override
    public e a(e options) {
        return applyOptions(options);
    }

    @Override
    public e a(i_2 priority) {
        return withPriority(priority);
    }

    @Override
    public e a(boolean enabled) {
        return withFlag(enabled);
    }

    @Override
    public e b(int value) {
        return withSecondValue(value);
    }

    @Override
    public e b(com.b.a.d.b.i strategy) {
        return withStrategy(strategy);
    }

    @Override
    public e b(com.b.a.d.h key) {
        return withKey(key);
    }

    @Override
    public e b(Class resourceClass) {
        return withResourceClass(resourceClass);
    }

    @Override
    public e b(boolean enabled) {
        return withSecondFlag(enabled);
    }

    /**
     * Goes through copy(), so a clone carries the same subclass type as the other builders'
     * results.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public e d() {
        return firstPreset();
    }

    @Override
    public e e() {
        return secondPreset();
    }

    @Override
    public e f() {
        return thirdPreset();
    }

    @Override
    public e g() {
        return fourthPreset();
    }

    @Override
    public e h() {
        return fifthPreset();
    }

    @Override
    public e i() {
        return sixthPreset();
    }

    /**
     * Every cast below holds only while the superclass returns this instance or a copy of it as
     * CustomRequestOptions. Any other result throws ClassCastException.
     */
    public final CustomRequestOptions withMultiplier(float multiplier) {
        return (CustomRequestOptions) super.a(multiplier);
    }

    public final CustomRequestOptions withFlag(boolean enabled) {
        return (CustomRequestOptions) super.a(enabled);
    }

    public final CustomRequestOptions withStrategy(com.b.a.d.b.i strategy) {
        return (CustomRequestOptions) super.b(strategy);
    }

    public final CustomRequestOptions withPriority(i_2 priority) {
        return (CustomRequestOptions) super.a(priority);
    }

    public final CustomRequestOptions withDrawable(Drawable drawable) {
        return (CustomRequestOptions) super.a(drawable);
    }

    public final CustomRequestOptions withValue(int value) {
        return (CustomRequestOptions) super.a(value);
    }

    public final CustomRequestOptions withSecondFlag(boolean enabled) {
        return (CustomRequestOptions) super.b(enabled);
    }

    public final CustomRequestOptions withSize(int width, int height) {
        return (CustomRequestOptions) super.a(width, height);
    }

    public final CustomRequestOptions withSecondValue(int value) {
        return (CustomRequestOptions) super.b(value);
    }

    public final CustomRequestOptions withKey(com.b.a.d.h key) {
        return (CustomRequestOptions) super.b(key);
    }

    public final CustomRequestOptions copy() {
        return (CustomRequestOptions) super.a();
    }

    /**
     * T ties the value to the option's type. The raw override above passes unchecked arguments, so
     * that check does not apply there.
     */
    public final <T> CustomRequestOptions withOption(i<T> option, T value) {
        return (CustomRequestOptions) super.a(option, value);
    }

    public final CustomRequestOptions withResourceClass(Class<?> resourceClass) {
        return (CustomRequestOptions) super.b(resourceClass);
    }

    public final CustomRequestOptions withSampling(j sampling) {
        return (CustomRequestOptions) super.a(sampling);
    }

    /**
     * The six preset methods only narrow the return types of d() through i(). What each one sets
     * lives in the base class.
     */
    public final CustomRequestOptions firstPreset() {
        return (CustomRequestOptions) super.d();
    }

    public final CustomRequestOptions secondPreset() {
        return (CustomRequestOptions) super.e();
    }

    public final CustomRequestOptions thirdPreset() {
        return (CustomRequestOptions) super.f();
    }

    public final CustomRequestOptions fourthPreset() {
        return (CustomRequestOptions) super.g();
    }

    /**
     * This method accepts only a Bitmap transformation. The raw base override forwards any m here
     * unchecked.
     */
    public final CustomRequestOptions withTransformation(com.b.a.d.m<Bitmap> transformation) {
        return (CustomRequestOptions) super.a(transformation);
    }

    /**
     * Used by CustomRequestManager to copy foreign options onto a fresh instance of this type.
     */
    public final CustomRequestOptions applyOptions(e options) {
        return (CustomRequestOptions) super.a(options);
    }

    public final CustomRequestOptions fifthPreset() {
        return (CustomRequestOptions) super.h();
    }

    public final CustomRequestOptions sixthPreset() {
        return (CustomRequestOptions) super.i();
    }
}
