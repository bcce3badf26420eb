package com.lanvavik.app.toggle;

/**
 * Listener for toggle state changes
 */
public interface ToggleListener {
    /**
     * Called with the toggle's new state each time it is switched.
     */
    void onToggle(boolean enabled);
}
