/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() starts nothing and
 * sends nothing anywhere; the kits' static calls work without it.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
