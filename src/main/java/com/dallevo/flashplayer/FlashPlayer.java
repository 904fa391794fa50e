/*
 * Sets up process-wide services when the application starts, before any activity is created. It
 * installs a handler for uncaught exceptions, configures and starts the shared Universal Image
 * Loader instance, and then installs a StrictMode VM policy.
 */
package com.dallevo.flashplayer;

import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import unnamed.CustomizedExceptionHandler;

public class FlashPlayer extends MultiDexApplication {
    @Override
    public void onCreate() {
        // Installed first, so exceptions thrown during the rest of this setup also reach this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("StackTraces"));
        // Three loader threads serve the most recently queued request first (LIFO). 2097152 bytes
        // gives a 2 MB memory cache and 52428800 bytes a 50 MB disk cache, with disk files named
        // by an MD5 hash of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(3).tasksProcessingOrder(QueueProcessingType.LIFO).memoryCacheSize(2097152).diskCacheSize(52428800).diskCacheFileNameGenerator(new Md5FileNameGenerator()).denyCacheImageMultipleSizesInMemory().imageDownloader(new BaseImageDownloader(getApplicationContext())).imageDecoder(new BaseImageDecoder(false)).writeDebugLogs().build();
        ImageLoader.getInstance().init(config);
        // An empty builder installs a VM policy with no checks, replacing whatever policy was set
        // before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        super.onCreate();
    }
}
