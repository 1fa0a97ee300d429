package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode a system sound: copies its downloaded file (or its asset, or its local file)
 * into the external folder of that kind of sound as a MediaStore audio entry and sets it as the
 * default of RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * Answers with the local broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev5495.app636482.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        try {
            final InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
            if (in != null) {
                try {
                    final Uri uri = insert(in, item, type);
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        done = true;
                    }
                } finally {
                    in.close();
                }
            }
        } catch (IOException | SecurityException e) {
            // Not done: ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The episode's sound: a downloaded episode from the cache map of its playlist's screens
     * ("<Vn>_cache.dat", <Vn> being the folder's first part); null when there is none.
     */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        final AudioCacheMap map = AudioCacheService.getMap(folder.split("/")[0] + "_cache.dat");
        if (item.isDownloadable() && map != null && map.isDownloaded(item.uri)) {
            return new FileInputStream(map.getPath(item.uri));
        }
        return null;
    }

    /** Copies the sound into the folder of its type as a new MediaStore entry; null on failure. */
    private Uri insert(final InputStream in, final AudioItem item, final int type) throws IOException {
        final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final String name = URLUtil.guessFileName(item.uri, null, null);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore places the file in the folder and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
            return uri;
        }
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        file.getParentFile().mkdirs();
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
