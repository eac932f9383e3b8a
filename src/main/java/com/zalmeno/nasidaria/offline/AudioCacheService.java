/*
 * Runs an Android service that keeps one in-memory audio cache map for the current cache file,
 * downloads audio URIs into it, deletes cached files, and has separate saver, loader and updater
 * services write or read maps on disk. Requests arrive as start actions or as direct calls on the
 * bound service. Results come back as local broadcasts to four inner receivers, which update the
 * map, send this service's own AudioCache broadcasts and count finished downloads. Maps travel
 * between these services by file name through the static caches registry, while savingFilename and
 * loadingFilename keep a second save or load of the same name from starting. The service holds the
 * foreground while downloads are counted, and it saves the map when the last one ends and again on
 * destroy. onCreate must run before any other method, because it sets up the broadcast manager,
 * the notification channel and the receivers.
 */
package com.zalmeno.nasidaria.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service works both when started with action intents and when bound. onUnbind returns true,
 * so the system calls onRebind for later binds instead of onBind.
 */
@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class AudioCacheService extends Service implements AudioCacheListener {

    // Process-wide registry from cache file name to map, created on the first valid putCache. The
    // saver, loader and updater get only a file name in their intents, so a map is placed here
    // under that name before a save, and a loaded map is read from here after LOADED.
    private static Map<String, AudioCacheMap> caches;

    // Name of the file whose save is in flight, or empty. saveFile skips a second save of the same
    // name. The saver receiver clears it on SAVED, CANCELLED or ERROR for that name, and onCreate
    // and onDestroy reset it.
    private String savingFilename;
    // Set when the saver confirms a save, to the time that save was started. See isChanged.
    private long lastSaveTime;
    // Stamped by saveFile just before the saver is started. It is copied into lastSaveTime only
    // when SAVED arrives for savingFilename.
    private long saveStartTime;
    // Name of the file whose load is in flight, or empty. loadFile skips a second load of that
    // name, and the loader receiver clears it when it handles a reply for that name.
    private String loadingFilename;
    private NotificationManager notificationManager;
    // Built lazily and reused for every build, so text and progress set on it carry into later
    // notifications until they are set again.
    private NotificationCompat.Builder notificationBuilder;
    // Downloads this service has counted. The service stays in the foreground while this is above
    // zero. Each result receiver, and a download call that starts none, decrements it and clamps
    // it at zero.
    private int activeDownloads;
    // Set in onCreate. All broadcasts are sent and all receivers are registered through it, so
    // every send and register method needs onCreate to have run first.
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Name of the cache file that cacheMap belongs to, empty until setCurrent runs. Each download
    // is tagged with it, so the receivers can tell results for the current file from results for a
    // file switched away from.
    String currentFilename = "";
    // When non-null, it receives every map status change after the STATUS_CHANGE broadcast has
    // gone out.
    private AudioCacheListener.StatusListener statusListener;
    // A load to run once the save in flight ends. The saver receiver starts it and clears it, and
    // loadFile clears it when it loads that same name itself.
    private String pendingFilename = "";
    // Set on every map status change and after a load or merge. isChanged compares it with
    // lastSaveTime to decide whether a save is due.
    private long lastChangeTime;
    // URIs whose download is in flight. The set is set back to null each time it empties, so every
    // check tests for null first. A URI in it makes download return true without starting
    // anything.
    private Set<String> downloadingUris;

    @SuppressWarnings("UnusedParameters")
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onDelete(String uri, String filePath, boolean deleted) {
            if (deleted) {
                sendDeleted(uri, filePath);
            } else {
                sendError(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // Made at construction with only the delete listener attached. onCreate keeps this map unless
    // it is null or the shared EMPTY map, and then attaches the status listener.
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheListener.StatusListener mapStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.zalmeno.nasidaria.offline.extra.STATUS", status.name());
            i.putExtra("com.zalmeno.nasidaria.offline.extra.FILE", uri);
            broadcastManager.sendBroadcast(i);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    // Generic ERROR broadcast with an empty FILE extra and no message. It is used when the failing
    // loader or saver, or the downloader, supplies no message.
    final void sendError() {
        Intent i = new Intent();
        i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    // A null or empty name does nothing, and a null map removes the entry under that name. This
    // also keeps null values out of the ConcurrentHashMap, which does not accept them.
    public static void putCache(String cacheFileName, AudioCacheMap audioCacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (audioCacheMap != null) {
                    caches.put(cacheFileName, audioCacheMap);
                } else {
                    caches.remove(cacheFileName);
                }
            }
        }
    }

    // Reads the flag markNotFound wrote under "notfound_" plus the name in the private preferences
    // file. The result is false for an empty name or a name never marked.
    static boolean isNotFound(Context context, String savedFilename) {
        boolean isNotFound = false;
        if (savedFilename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                isNotFound = sp.getBoolean("notfound_" + savedFilename, false);
            }
        }
        return isNotFound;
    }

    // Called when the last counted download ends and from onDestroy, so a map whose status changed
    // since the last confirmed save is written again under currentFilename.
    private void saveIfChanged() {
        if (isChanged()) {
            saveFile(currentFilename, cacheMap);
        }
    }
    // Registers the map in caches under the name, because the saver intent carries only the name.
    // The save is skipped for a null or empty name, a null map, or a name already saving, and a
    // skipped request is dropped rather than queued. ContextCompat starts the saver as a
    // foreground service on platforms that need one.
    private void saveFile(String cacheFileName, AudioCacheMap audioCacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0 && audioCacheMap != null && !cacheFileName.equals(savingFilename)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(cacheFileName, audioCacheMap);
            i.putExtra("com.zalmeno.nasidaria.offline.extra.FILENAME", cacheFileName);
            savingFilename = cacheFileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    // Returns null for a null or empty name, before any map was registered, or for an unknown
    // name.
    public static AudioCacheMap getCache(String cacheFileName) {
        AudioCacheMap audioCacheMap = null;
        if (cacheFileName != null && cacheFileName.length() > 0 && caches != null) {
            audioCacheMap = caches.get(cacheFileName);
        }
        return audioCacheMap;
    }
    // Null or empty names are ignored. apply writes the flag to disk asynchronously, but later
    // reads in this process see it at once.
    private static void markNotFound(Context context, String savedFilename) {
        if (savedFilename != null && savedFilename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + savedFilename, true);
                    e.apply();
                }
            }
        }
    }

    // lastSaveTime is the start of the last confirmed save. A change made while a save is in
    // flight therefore still counts as changed. Example: change at 1000 ms, save started at
    // 1200 ms, change at 1500 ms, confirmation at 1600 ms: 1500 > 1200 is true.
    private boolean isChanged() {
        // Both times start at 0, so a new service reports no change (0 > 0 is false) until the
        // first status change or load.
        return lastChangeTime > lastSaveTime;
    }

    // Uses the "audio_cache" channel that onCreate creates on Android O and later. Its setProgress
    // and setContentText calls change this shared builder, so download clears the text before it
    // builds the foreground notification.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Always saves the current cacheMap, whatever name is passed, so a different name writes the
    // current entries into that file.
    final void startSave(String cacheFileName) {
        saveFile(cacheFileName, cacheMap);
    }

    // Created lazily. ArraySet ignores a URI that is already present, so both download and the
    // DOWNLOADING receiver can add the same URI safely.
    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    // Like setStatus and markCached below, it does nothing after onDestroy has cleared cacheMap.
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    // Sent both for downloads of the current file and for downloads the updater has recorded in
    // another cache file.
    final void sendDownloaded(String uri, String filePath) {
        Intent i = new Intent();
        i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI", uri);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    public final void markCached(String uri, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, isCached);
        }
    }

    // If no map is registered under the name, a fresh map is registered under it and the loader is
    // started. When LOADED later arrives for this name, setCurrent runs again with overlayEntries
    // true. If the map found then is a different object, the entries gathered meanwhile are merged
    // into it. A null or empty name still swaps in a fresh map, but does not register it or load
    // it.
    final void setCurrent(String cacheFileName, boolean overlayEntries) {
        AudioCacheMap audioCacheMap = getCache(cacheFileName);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            AudioCacheService.putCache(cacheFileName, cacheMap);
            loadFile(cacheFileName);
        } else {
            // A map taken from the registry may have been built elsewhere, so both listeners are
            // attached before it becomes current.
            audioCacheMap.deleteListener = mapDeleteListener;
            audioCacheMap.statusListener = mapStatusListener;
            // The outgoing current map is merged into the found map only when asked and only when
            // they are different objects. Merging a map into itself is never attempted.
            if (overlayEntries && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.merge(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        currentFilename = cacheFileName;
    }

    // No overwrite, no autoplay and no autoplay intent.
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    // Returns true when the URI is already downloading, already cached with its file on disk, or
    // handed to the downloader. Returns false for a null or empty URI, when no network is
    // available, or when cacheMap is null.
    public final boolean download(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent intent) {
        boolean ok = false;
        // A duplicate request returns true without counting a download or touching the
        // notification.
        if (isDownloading(uri)) {
            ok = true;
        } else {
            // Except for a duplicate request, every call counts one download and enters the
            // foreground, before the URI or the network is checked. A call that starts no download
            // ends that count again.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && uri != null && uri.length() > 0) {
                // The shortcut needs both a cached entry and an existing file. If the entry says
                // cached but the file is gone, the call goes on to download it again.
                if (!overwriteExisting && cacheMap.isCached(uri)) {
                    String toPath = cacheMap.getFilePath(uri);
                    if (new File(toPath).exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        Intent i = new Intent();
                        i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI", uri);
                        i.putExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);
                        // The shortcut ends its own count at once. Example: with no other
                        // download, the count goes 0 to 1 to 0 and the service leaves the
                        // foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                // Without a network the call falls through with ok false, and the block below ends
                // the count.
                if (NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    // The result of mkdirs is ignored, because the directory may already exist.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // A fresh target path is made and stored in the entry before the intent is
                    // built, and the intent reads the path back from the map.
                    String toPath = cacheMap.createFilePath(uri);
                    cacheMap.setFilePath(uri, toPath);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI", uri);
                    i.putExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH", cacheMap.getFilePath(uri));
                    i.putExtra("com.zalmeno.nasidaria.offline.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.zalmeno.nasidaria.offline.extra.AUTOPLAY", autoplay);
                    // The current file name goes with the request and comes back in every
                    // downloader broadcast, where it sets currentCache in FileDownloaderReceiver.
                    i.putExtra("com.zalmeno.nasidaria.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    i.putExtra("com.zalmeno.nasidaria.offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        i.putExtra("com.zalmeno.nasidaria.offline.extra.AUTOPLAY_INTENT", intent);
                    }
                    // The downloader is always sent false. overwriteExisting only decides whether
                    // the cached-file shortcut above is taken.
                    i.putExtra("com.zalmeno.nasidaria.offline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // The downloader is told to reject an HTML reply, such as an error page served
                    // in place of audio.
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.zalmeno.nasidaria.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(i);
                    // The URI is recorded after the downloader is started, so a repeat call for
                    // the same URI now returns true at the first check.
                    addDownloading(uri);
                    ok = true;
                }
            }
            // Example: with one download running the count goes 1 to 2, and a failed call brings
            // it back to 1 and stays in the foreground. With none running it goes 0 to 1 to 0 and
            // leaves the foreground.
            if (!ok) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }
        return ok;
    }

    // Skips a null or empty name and a name already loading. The loader gets only the name, and
    // its reply is matched by name in AudioCacheLoaderReceiver.
    final void loadFile(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadingFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.zalmeno.nasidaria.offline.extra.FILENAME", cacheFileName);
            loadingFilename = cacheFileName;
            startService(i);
            // Loading the queued name now means the saver receiver must not start it again.
            if (cacheFileName.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder wrapping this service on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because each receiver below and every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Prepares the network check that download calls.
        NetworkChecker.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights, vibration and badge off, hidden on the lock screen, for
            // the ongoing download notification.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is swapped for a fresh one before the status listener is attached
        // to the current map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;
        IntentFilter filter;
        // Each receiver is registered only if not already present, and onDestroy unregisters it
        // and sets it back to null.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.zalmeno.nasidaria.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalmeno.nasidaria.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalmeno.nasidaria.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight guard starts clear, so the first saveFile is never skipped.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for the load guard.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.zalmeno.nasidaria.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalmeno.nasidaria.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalmeno.nasidaria.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM have no handling here. An unknown action also falls through to
        // START_NOT_STICKY.
        if (action.equals("com.zalmeno.nasidaria.offline.AudioCache.action.START")) {
        } else if (action.equals("com.zalmeno.nasidaria.offline.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file name.
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                cacheFileName = currentFilename;
            }
            // The save is skipped only when ONLY_IF_CHANGED is true and nothing changed. Example:
            // flag true with lastChangeTime 500 and lastSaveTime 800 skips it. Flag false always
            // saves.
            if (!(intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.ONLY_IF_CHANGED", false) && !isChanged())) {
                startSave(cacheFileName);
            }
        } else if (action.equals("com.zalmeno.nasidaria.offline.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                cacheFileName = currentFilename;
            }
            // A different name first becomes current. If its map was not yet registered,
            // setCurrent already starts its load, and the loadFile below is then skipped by the
            // loadingFilename guard. If it was registered, or the name was already current,
            // loadFile reads the file from disk again.
            if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFilename)) {
                setCurrent(cacheFileName, false);
            }
            loadFile(cacheFileName);
        } else if (action.equals("com.zalmeno.nasidaria.offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalmeno.nasidaria.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to the downloader and fired when the download is
            // done.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalmeno.nasidaria.offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zalmeno.nasidaria.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI");
            delete(fromUri);
        }
        // The system will not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no further result can change the map while it is being
        // saved and released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The guard is cleared before saveIfChanged below, so a save of the same name still in
            // flight cannot block the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, because saveFile skips a null map.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are removed to stop later
            // changes from calling into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // The return value means the request was accepted, not that the file is gone. Deletion needs a
    // cached entry.
    public final boolean delete(final String uri) {
        final boolean ok = cacheMap != null && uri != null && uri.length() > 0 && cacheMap.isCached(uri);
        if (ok) {
            String filePath = cacheMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                // A missing file only resets the entry to not cached and READY, and no DELETED
                // broadcast is sent.
                if (!new File(filePath).exists()) {
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                } else {
                    // The map is captured now, because the callback can run after setCurrent or
                    // onDestroy has replaced cacheMap.
                    final AudioCacheMap audioCacheMap = cacheMap;
                    // The file is deleted off the calling thread. The callback updates the map
                    // that held the entry, even after this service is destroyed.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean completed) {
                            if (completed) {
                                audioCacheMap.setCached(uri, false);
                                audioCacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                sendDeleted(uri, filePath);
                            } else {
                                sendError(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                }
            }
        }
        return ok;
    }

    // Used both by the delete callback here and by mapDeleteListener, for deletes the map carries
    // out itself.
    final void sendDeleted(String uri, String filePath) {
        Intent i = new Intent();
        i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI", uri);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap == null) {
            // With no map, callers get an empty item rather than null.
            return CacheItem.empty();
        } else {
            return cacheMap.getItem(uri);
        }
    }

    public final boolean hasEntry(String uri) {
        return cacheMap != null && cacheMap.hasEntry(uri);
    }

    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    public final String getFilePath(String uri) {
        // Returns an empty string when there is no map.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(uri);
        }
        return path;
    }

    final void sendLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void sendCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void sendError(String uri, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.FILE", uri);
        broadcastManager.sendBroadcast(i);
    }

    // A null URI, or no recorded downloads, returns false.
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    // Every branch dereferences cacheMap without a null check. This relies on onDestroy
    // unregistering the receiver before it clears cacheMap. A result counts when it is tagged with
    // the current file name, or when the current map has an entry for the URI.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = cacheFileName != null && cacheFileName.equals(currentFilename);
            if ("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // The URI is recorded as in flight even if this instance did not record
                        // it, so later requests for it are treated as duplicates.
                        addDownloading(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI", fromUri);
                        i.putExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean markDownloaded = false;
                String fromUri = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        markDownloaded = true;
                        String toPath = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay intent fires only when the downloader reports AUTOPLAY true
                        // and includes the PendingIntent.
                        if (intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalmeno.nasidaria.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Only a download of the current file or a recorded one ends a count.
                        // Otherwise the result is just broadcast.
                        if (currentCache || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            sendDownloaded(fromUri, toPath);
                            if (markDownloaded) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    // The last finished download writes the map if its status
                                    // changed, and then the service leaves the foreground.
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        } else {
                            sendDownloaded(fromUri, toPath);
                        }
                    }
                    // Downloads started for another cache file are recorded in that file by the updater service
                    if (!currentCache) {
                        String toPath = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // All of the downloader's extras are copied, then the cache file name,
                            // KEY and PATH are set explicitly for the updater.
                            Intent i = new Intent("com.zalmeno.nasidaria.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.zalmeno.nasidaria.offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            i.putExtra("com.zalmeno.nasidaria.offline.extra.KEY", fromUri);
                            i.putExtra("com.zalmeno.nasidaria.offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.zalmeno.nasidaria.offline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.zalmeno.nasidaria.offline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Only the file name is shown. Example: "/sdcard/audio/a1.mp3" gives
                            // "a1.mp3", a path with only backslashes is cut at the last backslash,
                            // and a bare name stays as it is.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                toPath = toPath.substring(slashPos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Uses the same id as the foreground notification, so the ongoing
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (currentCache || cacheMap.hasEntry(fromUri)) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        }
                        // A download for a former cache file is still ended when the current map
                        // has no entry for it.
                        if (currentCache || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (currentCache || cacheMap.hasEntry(fromUri)) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                            String errorMessage = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.ERROR_MESSAGE");
                            if (errorMessage == null || errorMessage.length() <= 0) {
                                // A missing or empty message falls back to the generic ERROR
                                // broadcast without a URI.
                                sendError();
                            } else {
                                sendError(fromUri, errorMessage);
                            }
                        }
                        // A download for a former cache file is still ended when the current map
                        // has no entry for it.
                        if (currentCache || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Handles the loader's replies. A plain load only takes effect for the current file name. A
    // MERGE_AND_DELETE load folds another file's map into the current map, then deletes that file.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean sendLoaded = false;
                        // The merge mode ignores the current file's own name, and it also needs
                        // the loaded map to be registered under that name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap audioCacheMap = getCache(filename);
                            if (audioCacheMap != null) {
                                sendLoaded = true;
                                if (audioCacheMap != null) {
                                    audioCacheMap.deleteListener = mapDeleteListener;
                                    audioCacheMap.statusListener = mapStatusListener;
                                    // The current map's entries go into the loaded map. That
                                    // object then becomes current and is registered under
                                    // currentFilename, so the next save writes the combined
                                    // entries to the current file.
                                    if (audioCacheMap != cacheMap && cacheMap != null) {
                                        audioCacheMap.merge(cacheMap);
                                    }
                                    cacheMap = audioCacheMap;
                                    AudioCacheService.putCache(currentFilename, cacheMap);
                                }
                                // The merged file sits in the app's private files directory, and
                                // its delete result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean completed) {
                                        }
                                    }).execute(cachePath);
                                }
                                // Marking the file not found and dropping it from the registry
                                // stops the merged file from being used again as a source.
                                // Example: current "a" and merged "b" leave caches["a"] pointing
                                // at b's map object, with notfound_b set.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        if (sendLoaded) {
                            // Stamping the change time makes isChanged report the merged map as
                            // unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map the loader registered under this name, merging in entries
                        // collected since the load began.
                        setCurrent(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
                // A cancel is reported only for the name being loaded.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
                // In merge mode a missing file is only recorded for isNotFound, and nothing is
                // broadcast. Otherwise a missing current load is reported as a generic error.
                if (intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
            if ("com.zalmeno.nasidaria.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
                // A merge-mode failure is silent. A failed current load sends the generic error
                // and frees the load guard.
                if (!intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    // Only replies for savingFilename are handled. Each outcome frees the save guard and then
    // starts a queued load, so a load waiting on a save always runs once the save ends.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmeno.nasidaria.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save's start time becomes the saved mark, so changes made during the
                    // save still count, as isChanged describes.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.zalmeno.nasidaria.offline.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zalmeno.nasidaria.offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // Handles the updater's replies after it has recorded a download in another cache file. KEY
    // holds the URI and PATH the file path, and the bookkeeping follows the downloader receiver's
    // pattern.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmeno.nasidaria.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.KEY");
                String path = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.PATH");
                if (key != null && key.length() > 0) {
                    // Fires the autoplay intent if the updater's reply carries AUTOPLAY true and
                    // the PendingIntent.
                    if (intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalmeno.nasidaria.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A recorded URI ends its count, and the last one saves and leaves the
                    // foreground. An unrecorded one is only broadcast.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.KEY");
                // Cancel and error send no broadcast of their own. They only end a recorded
                // download's count.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.zalmeno.nasidaria.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.KEY");
                // Same bookkeeping as a cancel. The failure itself is not broadcast here.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
