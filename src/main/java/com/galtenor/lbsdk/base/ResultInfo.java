/*
 * Plain holder pairing an integer result code with a message.
 */
package com.galtenor.lbsdk.base;

class ResultInfo {
    public int code;
    public String message;
}
