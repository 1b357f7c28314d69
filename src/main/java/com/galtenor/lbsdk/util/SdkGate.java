package com.galtenor.lbsdk.util;

/**
 * Run-time state that the SDK's other modules set; false until they do.
 */
public class SdkGate {

    public static boolean runningOnVm;

    public static boolean blocked;

    public static boolean isRunningOnVm() {
        return runningOnVm;
    }

    public static boolean isBlocked() {
        return blocked;
    }
}
