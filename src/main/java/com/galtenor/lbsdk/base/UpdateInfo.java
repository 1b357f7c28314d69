/*
 * Holds one offered update's type, flag, url, version, size and hash as public fields set once by
 * the constructor. Nothing here checks them.
 */
package com.galtenor.lbsdk.base;

/**
 * One module update that the update server offers.
 */
class UpdateInfo {
    public String type;
    public String flag;
    public String url;
    public int version;
    public long size;
    public String md5;

    public UpdateInfo(String type, String flag, String url, int version, long size, String md5) {
        this.type = type;
        this.flag = flag;
        this.url = url;
        this.version = version;
        this.size = size;
        this.md5 = md5;
    }
}
