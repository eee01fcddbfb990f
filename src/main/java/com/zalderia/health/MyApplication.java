/*
 * Loads native_lib once when this class initializes, before onCreate runs.
 */
package com.zalderia.health;

import android.app.Application;

public class MyApplication extends Application {

    static {
        System.loadLibrary("native_lib");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
