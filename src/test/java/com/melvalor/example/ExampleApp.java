package com.melvalor.example;

import android.app.Application;

import com.melvalor.android.Melvalor;

/** The example host app: the SDK is initialized and started when the app starts. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Melvalor.initialize(this);
        Melvalor.getInstance().start("acme", "shop");
    }
}
