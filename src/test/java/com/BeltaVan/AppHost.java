/*
 * The constructor registers one receiver on the local broadcast manager for every action that
 * BROADCASTS spells out, and that receiver fills broadcasts. Such broadcasts reach receivers
 * through the main looper, so received and waitFor idle that looper before they look, and waitFor
 * keeps polling while work on other threads posts more. run builds a service from an intent's
 * component and, for an IntentService, waits until it has stopped itself for start id 1;
 * runStartedServices feeds it every start that Robolectric recorded. The start test chains these:
 * direct commands to a built service, then draining the services they set off.
 */
package com.BeltaVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric, which plays Android here. It starts services with intents,
 * runs each service that they start in turn as Android would (Robolectric only records them),
 * idles the main looper and keeps every local broadcast. The tests use it too. Run alone (see
 * README), it downloads -Daudio.url into the audio cache and loads -Dplaylist.file, printing each
 * broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Each row is an action prefix followed by the suffixes that join it, as in
     * "com.BeltaVan.FileDownloader.broadcast." + "PROGRESS"; an action missing here is never kept.
     */
    private static final String[][] BROADCASTS = {
            {"com.BeltaVan.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                    "ALREADY_IN_CACHE", "LOADED", "CANCELLED", "DELETED", "ERROR", "SAVED"},
            {"com.BeltaVan.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"},
            {"com.BeltaVan.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR"},
            {"com.BeltaVan.AudioCacheSaver.broadcast.", "SAVED", "ERROR"},
            {"com.BeltaVan.AudioCacheUpdater.broadcast.", "SAVED", "ERROR"},
            {Audioplayer_1596810289_4296fbb72d_PlaylistManager.getActionPrefix() + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
    };

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    boolean print;

    public AppHost() {
        IntentFilter filter = new IntentFilter();
        // The replies carry category DEFAULT, and a filter only matches an intent whose every
        // category it lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] group : BROADCASTS) {
            for (int i = 1; i < group.length; i++) {
                filter.addAction(group[0] + group[i]);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
    }

    /** Waits for the condition while the main looper delivers what other threads post to it. */
    static void waitFor(BooleanSupplier condition) {
        // Ten seconds of polling, 5 ms apart, before the test fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The broadcasts received so far whose action ends with the given suffix. */
    List<Intent> received(String actionSuffix) {
        // Idles first so broadcasts already posted from other threads are in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(actionSuffix)) {
                found.add(intent);
            }
        }
        return found;
    }

    Intent awaitBroadcast(String actionSuffix) {
        waitFor(() -> !received(actionSuffix).isEmpty());
        List<Intent> found = received(actionSuffix);
        // The latest match: after three PROGRESS broadcasts this is the third.
        return found.get(found.size() - 1);
    }

    /**
     * Starts the service that the intent names and, for an IntentService, waits until it has
     * handled the intent, then destroys it as Android does.
     */
    Service run(Intent intent) {
        try {
            // The intent must name a component whose class extends Service; asSubclass throws
            // ClassCastException otherwise.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags 0 and start id 1; an IntentService calls stopSelf with the start id once
            // onHandleIntent has returned, which the wait below checks.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            Service service = controller.get();
            if (service instanceof IntentService) {
                waitFor(() -> shadowOf(service).getStopSelfId() == 1);
                // Destroying runs onDestroy, which for an IntentService quits its worker looper,
                // as Android would after stopSelf.
                controller.destroy();
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the services started so far, and those that they start, until none is left. */
    void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next recorded start off the queue; services run here may add more,
        // and the loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    Intent playlistIntent(String action) {
        return new Intent(Audioplayer_1596810289_4296fbb72d_PlaylistManager.getActionPrefix() + "action." + action,
                null, app, Audioplayer_1596810289_4296fbb72d_PlaylistManager.class);
    }

    /** EXPAND from the four arrays of res/values/arrays.xml, then save to filename. */
    Intent expandIntent(String filename) {
        return playlistIntent("EXPAND")
                .putExtra("com.BeltaVan.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.BeltaVan.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.BeltaVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.BeltaVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.BeltaVan.PlaylistManager.extra.FILENAME", filename)
                .putExtra("com.BeltaVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void start() throws Exception {
        print = true;
        String url = System.getProperty("audio.url");
        if (url != null) {
            // Built and created once, so both commands below go to the same instance.
            ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
            Intent download = new Intent("com.BeltaVan.AudioCache.action.DOWNLOAD");
            cache.withIntent(download.putExtra("com.BeltaVan.extra.FROM_URI", url)).startCommand(0, 1);
            runStartedServices();
            Intent save = new Intent("com.BeltaVan.AudioCache.action.SAVE_CACHE");
            // Start id 2, since this is a second command to the same service instance.
            cache.withIntent(save.putExtra("com.BeltaVan.extra.FILENAME", "audio_cache.json")).startCommand(0, 2);
            runStartedServices();
            System.out.println("audio cache: " + cache.get().getItemPath(url) + ", "
                    + new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.json").toPath())));
        }
        String playlistFile = System.getProperty("playlist.file");
        if (playlistFile != null) {
            // Without a replace option, Files.copy fails if playlist.json already exists in the
            // files dir.
            Files.copy(new File(playlistFile).toPath(), app.getFileStreamPath("playlist.json").toPath());
            run(Audioplayer_1596810289_4296fbb72d_PlaylistManager.buildLoadIntent(app, "playlist.json"));
            // The expand intent asks for the result to be saved into the same file that was just
            // loaded.
            run(expandIntent("playlist.json"));
            // Idling delivers the pending broadcasts, so they print before the file does.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("playlist: " + new String(Files.readAllBytes(app.getFileStreamPath("playlist.json").toPath())));
        }
    }
}
