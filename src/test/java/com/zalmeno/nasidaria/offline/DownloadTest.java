/*
 * Exercises the audio download path against a local HTTP server that serves one fixed payload, and
 * checks the outcomes: success, HTTP or HTML errors, no network or empty URI, an already cached
 * file, and a switch of cache file while a download runs. Each test queues intents with start,
 * steps them one at a time with runNext, and waits for the service's broadcast with await. The
 * server starts before every test and stops after it, so each test gets a fresh port in url.
 */
package com.zalmeno.nasidaria.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadTest extends AudioCacheTestBase {
    /**
     * Body of every response; the file a download saves is compared against it byte for byte.
     */
    static final byte[] AUDIO = new byte[100000];
    HttpServer server;
    String url;

    @Before
    public void startServer() throws IOException {
        // Sets one non-zero byte so a saved file of zeros of the same length would not match.
        AUDIO[1234] = 56;
        // Port 0 makes the system pick a free port; the port actually bound is read back when url
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Paths ending in .html are labelled HTML and all others MPEG audio, but the same
                // body is sent in both cases.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Any path containing "missing" gets a 404, yet still with the full body, so the
                // error comes from the status alone.
                exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO);
                out.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadCachesFileAndSavesMapWhenLastEnds() throws Exception {
        start("LOAD_CACHE", "FILENAME", "current.cache");
        runNext();
        Intent play = new Intent("play");
        Intent download = new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url + "a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // Delivers the download intent to the service, carrying a PendingIntent whose "play"
        // broadcast is checked after the download.
        controller.withIntent(download).startCommand(0, 2);
        runNext();

        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url + "a.mp3"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The last download has ended, so the map is saved to the current file.
        runNext();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(app, "current.cache");
        assertEquals(path, saved.getFilePath(url + "a.mp3"));
        assertTrue(saved.isCached(url + "a.mp3"));
    }

    @Test
    public void httpErrorAndHtmlEndInError() throws Exception {
        // Covers both failure kinds: a 404 for missing.mp3, and a 200 whose content type is HTML
        // for login.html.
        for (String uri : new String[]{url + "missing.mp3", url + "login.html"}) {
            received.clear();
            start("DOWNLOAD", "FROM_URI", uri);
            // The target path is read from the queued intent before it runs, so the test can later
            // check that no file was left there.
            String path = runNext().getStringExtra(EXTRA + "TO_PATH");
            await("ERROR");
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void downloadFailsWithoutNetworkOrUri() {
        // An empty URI is rejected while the network is still available.
        assertFalse(service.download(""));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the download must fail without starting a service.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.download(url + "a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUriWithFileIsAlreadyInCache() throws Exception {
        File file = new File(app.getCacheDir(), "b.mp3");
        assertTrue(file.createNewFile());
        // The URI is marked cached and mapped to a file that exists, which should give
        // ALREADY_IN_CACHE instead of a request.
        service.markCached(url + "b.mp3", true);
        service.cacheMap.setFilePath(url + "b.mp3", file.getPath());
        start("DOWNLOAD", "FROM_URI", url + "b.mp3");
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForFormerCacheFileIsRecordedByUpdater() throws Exception {
        start("LOAD_CACHE", "FILENAME", "first.cache");
        runNext();
        start("DOWNLOAD", "FROM_URI", url + "c.mp3");
        // Loads a second cache file while the download started under first.cache is still queued.
        start("LOAD_CACHE", "FILENAME", "second.cache");
        runNext();
        runNext();
        assertFalse(service.hasEntry(url + "c.mp3"));
        // After the two steps the URI is not in the current map; the next queued intent targets
        // AudioCacheUpdater, and the result is written to first.cache.
        Intent update = runNext();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());

        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap first = new AudioCacheMap(null);
        first.read(app, "first.cache");
        assertTrue(first.isCached(url + "c.mp3"));
        assertEquals(path, first.getFilePath(url + "c.mp3"));
    }
}
