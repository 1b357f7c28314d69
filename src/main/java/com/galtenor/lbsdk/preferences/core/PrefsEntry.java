package com.galtenor.lbsdk.preferences.core;

/**
 * One stored preference, its value as a string whatever type was put.
 */
public class PrefsEntry {

    private final String key;
    private final String value;

    public PrefsEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
