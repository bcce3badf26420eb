/*
 * Declares a model type with no fields and no methods of its own.
 */
package com.lanvavik.app.model;

public class WifiItem {
}
