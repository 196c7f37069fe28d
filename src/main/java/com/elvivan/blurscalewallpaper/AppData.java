/*
 * Initializes the shared utility library with the application context once, when the app process
 * starts.
 */
package com.elvivan.blurscalewallpaper;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

public class AppData extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);//在Application中初始化
    }
}
