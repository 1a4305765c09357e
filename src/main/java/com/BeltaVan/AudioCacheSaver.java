package com.BeltaVan;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files dir. Answers SAVED or ERROR with the request's extras (FILENAME).
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground. It shares the audio
     * cache's notification and channel, which AudioCacheService makes.
     */
    static void showForeground(Service service) {
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /**
     * Answers a request with the local broadcast action, carrying the request's extras, as the
     * audio cache's services do.
     */
    static void reply(Service service, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        String action = "ERROR";
        if (audioCache != null) {
            try {
                audioCache.write(this.getFileStreamPath(filename));
                action = "SAVED";
            } catch (IOException ignored) {
            }
        }
        AudioCacheSaver.reply(this, "com.BeltaVan.AudioCacheSaver.broadcast." + action, intent);
    }
}
