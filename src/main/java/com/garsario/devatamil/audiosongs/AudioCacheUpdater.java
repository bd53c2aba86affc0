package com.garsario.devatamil.audiosongs;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the stored cache AUDIO_CACHE_FILENAME, which is not the current
 * one: KEY is cached at PATH. Goes to the foreground as {@link AudioCacheSaver} does and tells
 * {@link AudioCacheService} through a SAVED or ERROR broadcast.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.garsario.devatamil.audiosongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(name);
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                if (file.exists())
                    map.read(file);
            }
            map.setPath(key, intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came
        Intent broadcast = new Intent("com.garsario.devatamil.audiosongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
