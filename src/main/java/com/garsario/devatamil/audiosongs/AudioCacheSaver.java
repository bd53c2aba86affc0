package com.garsario.devatamil.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's file of that name and tells
 * {@link AudioCacheService} through a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must go to the foreground at once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(name));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.garsario.devatamil.audiosongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garsario.devatamil.audiosongs.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
