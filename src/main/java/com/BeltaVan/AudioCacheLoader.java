package com.BeltaVan;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir into a new map and registers it with
 * AudioCacheService.putCache. Answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
        String action;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.read(this.getFileStreamPath(filename)));
            action = "LOADED";
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.BeltaVan.AudioCacheLoader.broadcast." + action, intent);
    }
}
