package com.galtenor.lbsdk.preferences.core;

/**
 * Whose store a preference lives in.
 */
public class PrefsScope {

    public enum Mode {
        USER
    }
}
