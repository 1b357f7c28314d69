package com.galtenor.lbsdk;

/**
 * The SDK's entry.
 */
public class LebianSdk {

    /**
     * The must jar's class loader, set by SdkManager.load.
     */
    public static ClassLoader MUST_CL;
}
