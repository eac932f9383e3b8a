/*
 * Drives a live AudioCacheService created by AudioCacheTestBase and checks its notification
 * channel, binder, status broadcast and deletion, mostly through the broadcasts the base class
 * records.
 */
package com.zalmeno.nasidaria.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class AudioCacheServiceTest extends AudioCacheTestBase {

    @Test
    public void createsChannelAndBinds() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // onCreate must have made the audio_cache channel that the helpers' foreground
        // notification uses.
        assertNotNull(nm.getNotificationChannel("audio_cache"));
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        // The binder hands back the very service instance.
        assertSame(service, binder.getService());
    }

    @Test
    public void setStatusBroadcastsStatusChange() throws Exception {
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.QUEUED);
        Intent change = await("STATUS_CHANGE");
        // STATUS is sent as the enum's name and FILE as the URI.
        assertEquals("http://a/1.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesFileAndUnmarks() throws Exception {
        File file = new File(app.getCacheDir(), "1.mp3");
        assertTrue(file.createNewFile());
        service.markCached("http://a/1.mp3", true);
        service.cacheMap.setFilePath("http://a/1.mp3", file.getPath());
        // delete returns true for a cached entry, and DELETED names the removed file as TO_PATH.
        assertTrue(service.delete("http://a/1.mp3"));
        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://a/1.mp3"));
    }

    @Test
    public void deleteEndingAfterDestroyUnmarksTheMap() throws Exception {
        File file = new File(app.getCacheDir(), "3.mp3");
        assertTrue(file.createNewFile());
        // Kept from before destroy, to show that the deletion still updates this map afterwards.
        AudioCacheMap map = service.cacheMap;
        service.markCached("http://a/3.mp3", true);
        map.setFilePath("http://a/3.mp3", file.getPath());
        assertTrue(service.delete("http://a/3.mp3"));
        // Destroyed while the deletion may still be running; await keeps idling the main thread
        // until DELETED arrives.
        controller.destroy();
        await("DELETED");
        assertFalse(map.isCached("http://a/3.mp3"));
    }

    @Test
    public void deleteOfMissingFileOnlyUnmarksAndOfUncachedFails() {
        service.markCached("http://a/2.mp3", true);
        service.cacheMap.setFilePath("http://a/2.mp3", new File(app.getCacheDir(), "gone.mp3").getPath());
        assertTrue(service.delete("http://a/2.mp3"));
        // Runs the main thread's queued work so that everything triggered by the delete has
        // happened before the checks.
        shadowMainLooper().idle();
        assertFalse(service.isCached("http://a/2.mp3"));
        // A file that was never there gets no DELETED, yet the entry is still unmarked.
        for (Intent intent : received) {
            assertFalse((BROADCAST + "DELETED").equals(intent.getAction()));
        }
        // A second delete fails because the entry is no longer cached.
        assertFalse(service.delete("http://a/2.mp3"));
    }
}
