/*
 * Checks merge across its four cases, one URI each, with real files so that the deletion can be
 * seen.
 */
package com.zalmeno.nasidaria.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergeKeepsCachedEntriesAndDeletesReplacedFiles() throws Exception {
        final List<String> deletes = new ArrayList<>();
        // Records each delete report as "uri path deleted" to compare at the end.
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.MapDeleteListener() {
            @Override
            public void onDelete(String uri, String filePath, boolean deleted) {
                deletes.add(uri + " " + filePath + " " + deleted);
            }
        });
        AudioCacheMap other = new AudioCacheMap(null);
        File kept = folder.newFile("kept.mp3");
        File replaced = folder.newFile("replaced.mp3");
        map.setCached("kept", true);
        map.setFilePath("kept", kept.getPath());
        // other's entry for kept is uncached, so merge keeps map's cached entry and leaves its
        // file.
        other.setFilePath("kept", "elsewhere.mp3");
        map.setCached("replaced", true);
        map.setFilePath("replaced", replaced.getPath());
        other.setCached("replaced", true);
        // Both cached at different paths, so map's file is deleted and other's entry wins.
        other.setFilePath("replaced", "new.mp3");
        // Not cached in map, so other's cached entry replaces it with no deletion.
        map.setFilePath("uncached", "old.mp3");
        other.setCached("uncached", true);
        other.setFilePath("uncached", "new2.mp3");
        // Only in other, so it is added along with its in-memory status.
        other.setStatus("added", CacheItem.CacheStatus.QUEUED);

        map.merge(other);

        assertTrue(map.isCached("kept"));
        assertEquals(kept.getPath(), map.getFilePath("kept"));
        assertTrue(kept.exists());
        assertEquals("new.mp3", map.getFilePath("replaced"));
        assertFalse(replaced.exists());
        // Exactly one delete is reported, and it succeeded because the file existed.
        assertEquals("[replaced " + replaced.getPath() + " true]", deletes.toString());
        assertTrue(map.isCached("uncached"));
        assertEquals("new2.mp3", map.getFilePath("uncached"));
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getItem("added").status);
    }
}
