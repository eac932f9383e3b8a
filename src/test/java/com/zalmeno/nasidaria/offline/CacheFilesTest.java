/*
 * Runs the cache-file round trips end to end: SAVE_CACHE and LOAD_CACHE go through the service,
 * which starts the saver or loader, and the tests run those helpers by hand and watch the
 * service's broadcasts. They also cover ONLY_IF_CHANGED, which starts a save only when the map
 * changed after the last written save, and merging an old file into the current map.
 */
package com.zalmeno.nasidaria.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class CacheFilesTest extends AudioCacheTestBase {

    @Test
    public void savedCacheLoadsInNewServiceAndBecomesCurrent() throws Exception {
        service.markCached("http://a/1.mp3", true);
        service.cacheMap.setFilePath("http://a/1.mp3", "/x/1.mp3");
        // Starts a saver for saved.cache; runNext runs it and delivers its result.
        start("SAVE_CACHE", "FILENAME", "saved.cache");
        runNext();
        assertEquals("saved.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        controller.destroy();
        // Clears the registered map, so the new service has to read the file instead of reusing
        // the map.
        AudioCacheService.putCache("saved.cache", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        start("LOAD_CACHE", "FILENAME", "saved.cache");
        runNext();
        assertEquals("saved.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://a/1.mp3"));
        assertEquals("/x/1.mp3", service.getFilePath("http://a/1.mp3"));

        // With no FILENAME, the saver gets saved.cache, the name that was last loaded.
        start("SAVE_CACHE");
        assertEquals("saved.cache", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void onlyIfChangedSkipsUnchangedMap() throws Exception {
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.QUEUED);
        start("SAVE_CACHE", "FILENAME", "a.cache");
        runNext();
        await("SAVED");
        start("SAVE_CACHE", "FILENAME", "a.cache", "ONLY_IF_CHANGED", true);
        // Nothing changed since the save, so no saver is started.
        assertNull(shadowOf(app).getNextStartedService());
        // The pause puts the next change at a later clock reading than the save.
        Thread.sleep(2);
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.READY);
        start("SAVE_CACHE", "FILENAME", "a.cache", "ONLY_IF_CHANGED", true);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void changeWhileSaveIsInFlightIsSavedLater() throws Exception {
        start("SAVE_CACHE", "FILENAME", "a.cache");
        Intent save = shadowOf(app).getNextStartedService();
        // Runs the saver like run does but without idling the main looper, so the file is written
        // while SAVED waits undelivered.
        Service saver = Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(2);
        // Written, but its SAVED is not yet delivered.
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.QUEUED);
        Thread.sleep(2);
        // Delivers the pending SAVED only now, after the change.
        await("SAVED");
        // The change came after the write, so ONLY_IF_CHANGED still starts a saver.
        start("SAVE_CACHE", "FILENAME", "a.cache", "ONLY_IF_CHANGED", true);
        runNext();
        AudioCacheMap saved = new AudioCacheMap(null);
        // Read straight from the file: the entry created by setStatus is there, with only its path
        // and cached flag.
        saved.read(app, "a.cache");
        assertTrue(saved.hasEntry("http://a/1.mp3"));
    }

    @Test
    public void loadingMissingFileSendsError() throws Exception {
        // The loader reports FILE_NOT_FOUND, and the service's broadcast awaited here is ERROR.
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        runNext();
        await("ERROR");
    }

    @Test
    public void mergeAndDeleteTakesOldFileIntoCurrentMap() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://a/old.mp3", true);
        old.setFilePath("http://a/old.mp3", "/x/old.mp3");
        // Written directly as the old file, bypassing the service.
        old.write(app, "old.cache");
        service.setStatus("http://a/new.mp3", CacheItem.CacheStatus.QUEUED);

        // Runs the loader directly, with MERGE_AND_DELETE set.
        run(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://a/old.mp3"));
        assertTrue(service.hasEntry("http://a/new.mp3"));
        // isNotFound reports the old name once its entries have been merged.
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
        File file = app.getFileStreamPath("old.cache");
        // The file is removed off the test thread, so it is polled for up to about five seconds.
        for (int n = 0; n < 500 && file.exists(); n++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }
}
