package com.ZalnoRio.Socially;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Receives the daily alarm Topics sets while auto-clear is on, and clears the image loader's disk
 * and memory caches as Settings does.
 */
public class ClearCache extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
        ImageLoader.getInstance().init(config);

        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
    }
}
