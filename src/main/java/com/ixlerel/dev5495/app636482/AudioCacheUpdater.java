package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks extra KEY as downloaded to extra PATH in the cache map of the
 * playlist file named by extra AUDIO_CACHE_FILENAME (the registered map, else the one saved in
 * that file, else a new one) and saves that map. Replies SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    /** Set when the service is stopped while a request is still being handled. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.KEY");
        final String path = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.PATH");

        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);

            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.reply(this, "com.ixlerel.dev5495.app636482.AudioCacheUpdater.broadcast." + result, intent);
    }
}
