package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra FILENAME (AudioCacheService.getMap) to the
 * app-private file of that name, and replies SAVED, CANCELLED or ERROR with the request's extras.
 * It is started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.ixlerel.dev5495.app636482.extra.FILENAME";

    /** Set when the service is stopped while a request is still being handled. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getMap(fileName);

        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(this, "com.ixlerel.dev5495.app636482.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * The notification of the cache services' foreground state, on the channel that
     * AudioCacheService creates before it starts them.
     */
    static Notification foregroundNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Sends action as a local broadcast carrying all of the request's extras.
     */
    static void reply(final Context context, final String action, final Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
