package com.BeltaVan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded and cached at PATH in the cache file
 * AUDIO_CACHE_FILENAME, which need not be current: its registered map, else the file, else a new
 * map. Writes that file and answers SAVED or ERROR with the request's extras (KEY, PATH, ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.BeltaVan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.BeltaVan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.BeltaVan.extra.KEY");
        String action = "ERROR";
        try {
            File file = this.getFileStreamPath(filename);
            AudioCacheMap audioCache = AudioCacheService.getCache(filename);
            if (audioCache == null) {
                audioCache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            audioCache.setPath(key, intent.getStringExtra("com.BeltaVan.extra.PATH"));
            audioCache.setFlag(key, true);
            audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);
            audioCache.write(file);
            action = "SAVED";
        } catch (IOException ignored) {
        }
        AudioCacheSaver.reply(this, "com.BeltaVan.AudioCacheUpdater.broadcast." + action, intent);
    }
}
