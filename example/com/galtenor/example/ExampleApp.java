package com.galtenor.example;

import android.app.Application;

import com.galtenor.lbsdk.LebianSdk;

/**
 * A game's Application: it starts the SDK, and that is all it does.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LebianSdk.start(this);
    }
}
