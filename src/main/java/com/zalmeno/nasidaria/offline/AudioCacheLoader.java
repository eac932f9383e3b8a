/*
 * Loads a saved cache file on the IntentService worker thread and hands the outcome back as a
 * local broadcast, so the caller never blocks on file reading. The map is registered only when
 * reading and parsing both succeed; on failure nothing is registered, but the broadcast still goes
 * out.
 */
package com.zalmeno.nasidaria.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files folder into a new AudioCacheMap, registers it under that
 * name with AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND or ERROR under the
 * AudioCacheLoader.broadcast prefix, with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
        // Built with no delete listener; deleteListener is public, so whoever takes the map later
        // can set one.
        AudioCacheMap audioCacheMap = new AudioCacheMap(null);
        String result = "LOADED";
        try {
            // A missing file throws FileNotFoundException, caught before the broader IOException
            // clause, so it gets its own result.
            audioCacheMap.read(this, filename);
            AudioCacheService.putCache(filename, audioCacheMap);
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException ex) {
            result = "ERROR";
        }
        // A missing file, for example, gives the action ending broadcast.FILE_NOT_FOUND.
        Intent i = new Intent("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.FILENAME", filename);
        // The flag is only passed through, false when the starter gave none; this service never
        // merges or deletes anything itself.
        i.putExtra("com.zalmeno.nasidaria.offline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
