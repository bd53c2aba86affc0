package com.garsario.devatamil.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache, registers it under that name and tells
 * {@link AudioCacheService} through a LOADED, FILE_NOT_FOUND or ERROR broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String extraMerge = "com.garsario.devatamil.audiosongs.extra.MERGE_AND_DELETE";
        String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
        File file = getFileStreamPath(name);
        String result = "LOADED";
        // a file that markNotFound recorded as merged and deleted is not loaded again
        if (!file.exists() || getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + name, false)) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            try {
                map.read(file);
                AudioCacheService.registerCache(name, map);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garsario.devatamil.audiosongs.extra.FILENAME", name);
        broadcast.putExtra(extraMerge, intent.getBooleanExtra(extraMerge, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
