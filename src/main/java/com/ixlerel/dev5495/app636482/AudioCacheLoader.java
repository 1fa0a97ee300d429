package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache map file named by extra FILENAME, registers the map under that name
 * (AudioCacheService.registerMap) and replies LOADED; a missing file gives FILE_NOT_FOUND, a
 * broken one ERROR. Replies carry the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    /** Set when the service is stopped while a request is still being handled. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);

        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, fileName);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast." + result, intent);
    }
}
