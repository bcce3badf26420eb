/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.lanvavik.app.oreoHotSpot;

public abstract class HotSpotBase {
}
