package com.dallevo.flashplayer;

import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import j2.c_2;

import m2.g_2;

import n2.a_2;

import unnamed.CustomizedExceptionHandler;

public class FlashPlayer extends MultiDexApplication {
    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("StackTraces"));
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).C(3).B(g_2.LIFO).A(2097152).w(52428800).v(new c_2()).u().y(new p2.a_2(getApplicationContext())).x(new a_2(false)).D().t();
        ImageLoader.getInstance().init(config);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        super.onCreate();
    }
}
