/*
 * Runs each request on the IntentService worker thread: it reads the track, asset folder and sound
 * type from the intent extras, copies the track into the public folder for that type, adds it to
 * the media store and makes the new entry the default sound. One local broadcast goes out per
 * intent.
 */
package com.mivorio.dev485702.app442561;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it to the shared
 * storage folder of that kind of sound, adds it to the media store and sets it as the default.
 * Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and both broadcast actions are this prefix plus a suffix, so senders and
     * receivers must build them the same way.
     */
    private static final String PREFIX = "com.mivorio.dev485702.app442561.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone. Any value other than alarm or notification also
        // lands in the ringtones folder, with all three IS_ flags set false.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The success action is set first and replaced by ERROR only when a step below throws.
        String action = PREFIX + "RINGTONE_SET";
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types exactly one of these flags is true; a notification
            // sound, for example, sets only IS_NOTIFICATION.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The content URI is picked from the file's path, and the row URI that insert returns
            // is what becomes the default.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            action = PREFIX + "ERROR";
        }
        // Sent with the default category, so receivers whose filters list that category get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The file is named after the last path segment of the track's uri, so a uri ending in
     * /songs/bell.mp3 becomes bell.mp3 in the target folder. A file of that name already there is
     * overwritten.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        // The result of mkdirs is not checked; if the folder is missing, opening the output stream
        // throws an IOException.
        target.getParentFile().mkdirs();
        // The source is chosen in this order: assets (folder "tones" with uri "a.mp3" opens
        // "tones/a.mp3"), then a remote URL, else a local file path. Both streams close even when
        // the copy fails.
        try (InputStream in = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
        return target;
    }
}
