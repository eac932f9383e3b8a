/*
 * Gives each test a fresh AudioCacheService under Robolectric and a receiver that logs its
 * broadcasts into received. Tests send commands with start, run the helper service a command
 * started with runNext or run, and wait for outcomes with await. Helpers do their work on their
 * own looper, and local broadcasts are delivered only when the main looper is idled, so run and
 * await both idle it.
 */
package com.zalmeno.nasidaria.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

// Creates an AudioCacheService, records what it broadcasts, and runs the helper services it
// starts as Android would.
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {
    /**
     * The helpers use their own prefixes, so their direct broadcasts are not recorded here.
     */
    static final String BROADCAST = "com.zalmeno.nasidaria.offline.AudioCache.broadcast.";
    static final String ACTION = "com.zalmeno.nasidaria.offline.AudioCache.action.";
    static final String EXTRA = "com.zalmeno.nasidaria.offline.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as broadcasts are delivered; each test gets a new list because
     * JUnit creates a new instance per test.
     */
    final List<Intent> received = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void createService() {
        // Both are static and would carry over from the test before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded; any other broadcast from the service never reaches
        // received.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // Needed because the broadcasts carry CATEGORY_DEFAULT, and an intent matches only a
        // filter listing all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service exists, so broadcasts sent from onCreate are caught too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create runs onCreate only; no start command has run yet.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    void start(String action, Object... extras) {
        Intent intent = new Intent(ACTION + action);
        // extras alternate name and value, as in start("SAVE_CACHE", "FILENAME", "a.cache",
        // "ONLY_IF_CHANGED", true), and each name gets the EXTRA prefix.
        for (int n = 0; n < extras.length; n += 2) {
            // Only Boolean and String values are handled; any other type throws
            // ClassCastException.
            if (extras[n + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[n], (Boolean) extras[n + 1]);
            } else {
                intent.putExtra(EXTRA + extras[n], (String) extras[n + 1]);
            }
        }
        // Calls onStartCommand with flags 0 and start id 1; services started by it are only
        // recorded by Robolectric, not run.
        controller.withIntent(intent).startCommand(0, 1);
    }

    // Starts the next service that was started, with its intent, waits for its work and delivers
    // what it broadcast. Returns the intent.
    Intent runNext() throws Exception {
        // Started intents come back in order, each once; null when none is left, which makes run
        // throw NullPointerException.
        Intent intent = shadowOf(app).getNextStartedService();
        run(intent);
        return intent;
    }

    void run(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name an explicit class.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Runs onCreate and onStartCommand with the intent; an IntentService only queues the
        // intent there.
        Service helper = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // IntentService's private worker looper, read by reflection.
        Looper looper = ReflectionHelpers.getField(helper, "mServiceLooper");
        // Runs the queued onHandleIntent on that looper.
        shadowOf(looper).idle();
        // Then delivers the local broadcasts, which are posted to the main thread.
        shadowMainLooper().idle();
    }

    // The last broadcast of the action, waiting for it up to five seconds.
    Intent await(String action) throws InterruptedException {
        // 500 rounds with a 10 ms sleep bound the wait at about five seconds, giving work on
        // background threads time to finish.
        for (int n = 0; n < 500; n++) {
            shadowMainLooper().idle();
            // Searched from the newest, so a repeated action yields its latest broadcast.
            for (int i = received.size() - 1; i >= 0; i--) {
                if ((BROADCAST + action).equals(received.get(i).getAction())) {
                    return received.get(i);
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below is never reached; the language still requires it.
        fail("no " + action);
        return null;
    }
}
