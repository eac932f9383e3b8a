/*
 * Saves a registered cache map to its file on the IntentService worker thread while the service is
 * in the foreground, then reports the outcome by local broadcast. enterForeground is shared with
 * AudioCacheUpdater, so both show the same notification id, and a repeated call replaces that
 * notification instead of adding one. The foreground state lasts until onDestroy, which runs once
 * every queued intent has been handled.
 */
package com.zalmeno.nasidaria.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder and reports SAVED or ERROR under the AudioCacheSaver.broadcast prefix.
 */
public class AudioCacheSaver extends IntentService {

    // The foreground notification of the saver and the updater.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The saver and the updater are started with startForegroundService, so each enters the
    // foreground with every start, on the channel that AudioCacheService created.
    static void enterForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the service is in the foreground before any
        // work starts.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
        // Null when no map is registered under the name; that case is reported as ERROR and leaves
        // the file untouched.
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (audioCacheMap != null) {
            try {
                // Writes the live registered map, not a copy.
                audioCacheMap.write(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException ex) {
                // Reported as ERROR.
            }
        }
        // Only FILENAME is carried, for SAVED and ERROR alike.
        Intent i = new Intent("com.zalmeno.nasidaria.offline.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification as the service leaves the foreground.
        stopForeground(true);
        super.onDestroy();
    }
}
