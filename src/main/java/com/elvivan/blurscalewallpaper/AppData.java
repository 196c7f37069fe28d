package com.elvivan.blurscalewallpaper;

import a.b.a.b.g;

import android.app.Application;

public class AppData extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service in this process.
        g.a(this);//在Application中初始化
    }
}
