package com.galtenor.lbsdk.base;

public class BuildInfo {
    
    /**
     * SDK版本
     */
    public static final int SDK_VERSION = 250403;

    /**
     * 平台类型
     */
    public static final int PLATFORM_TYPE = 109;

    /**
     * 平台类型
     */
    public static final int PLATFORM_TYPE_BWBX = 209;
}
