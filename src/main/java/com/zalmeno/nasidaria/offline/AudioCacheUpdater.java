/*
 * Marks one finished download as cached in a named cache file, on the IntentService worker thread
 * while in the foreground. It prefers the map registered under that name, so a live map gets the
 * change as well as the file. Otherwise it reads the file into a new map first, so the other
 * entries survive the rewrite. The outcome goes out as a local broadcast.
 */
package com.zalmeno.nasidaria.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: KEY is marked cached at
 * PATH in AUDIO_CACHE_FILENAME, which is written again. Reports SAVED, with the extras it got, or
 * ERROR under the AudioCacheUpdater.broadcast prefix.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered before super queues the intent, as AudioCacheSaver does.
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.KEY");
        // The map registered under the name, else the one in its file, else a new one.
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
        if (audioCacheMap == null) {
            audioCacheMap = new AudioCacheMap(null);
            try {
                // A file that fails to parse is overwritten below with whatever the map holds
                // after the failure, possibly only the new entry.
                audioCacheMap.read(this, filename);
            } catch (IOException | JSONException ex) {
                // No readable file: the entry goes into the new map.
            }
        }
        audioCacheMap.setFilePath(key, intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.PATH"));
        audioCacheMap.setCached(key, true);
        Intent i = new Intent("com.zalmeno.nasidaria.offline.AudioCacheUpdater.broadcast.SAVED");
        // SAVED repeats every extra of the request, so a receiver can match it by KEY, PATH or
        // AUDIO_CACHE_FILENAME.
        i.putExtras(intent);
        try {
            audioCacheMap.write(this, filename);
        } catch (IOException | JSONException ex) {
            // ERROR is a new intent carrying KEY only; the request's other extras are not sent.
            i = new Intent("com.zalmeno.nasidaria.offline.AudioCacheUpdater.broadcast.ERROR");
            i.putExtra("com.zalmeno.nasidaria.offline.extra.KEY", key);
        }
        // Added after SAVED or ERROR is chosen, so both get the category.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground and removes the shared notification once the queue is done.
        stopForeground(true);
        super.onDestroy();
    }
}
