package com.galtenor.lbsdk.preferences.core;

/**
 * A store that entries can be removed from.
 */
public interface PrefsEditor {

    void remove(String key);
}
