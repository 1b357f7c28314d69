package com.galtenor.lbsdk.util;

import android.os.Looper;

import dalvik.system.DexClassLoader;

/**
 * The SDK's own class loaders, and what it knows of the process it runs in.
 */
public class ClassLoaderFactory {

    /**
     * Set for a standalone game, with its ename; not standalone until something sets it.
     */
    public static String ename;

    /**
     * A loader over the jar with the given parent. The one caller passes false for both flags,
     * and neither changes the loader here.
     */
    public static ClassLoader create(String dexPath, String optimizedDir, String libPath,
                                     ClassLoader parent, boolean isolated, boolean shared) {
        return new DexClassLoader(dexPath, optimizedDir, libPath, parent);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isStandaloneGame() {
        return ename != null;
    }

    public static String getEname() {
        return ename;
    }
}
