/*
 * Handles each intent on the IntentService worker thread, one at a time. It picks a public folder
 * from the type, opens the source stream and inserts a media-store row. It then copies the bytes
 * into that row and makes the row the system default. Every intent ends in exactly one local
 * broadcast: success, or the error intent when an IOException or RuntimeException stops the work
 * early.
 */
package com.privorix.lebih.asyik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm (extra RINGTONE_TYPE 1, 2 or 4, the
 * RingtoneManager types). It registers a copy of the track (AUDIO_ITEM: an asset, under AUDIO_FOLDER when one is
 * set, or a remote file) with the media store in the public Ringtones, Notifications or Alarms folder, writes the
 * track into it and sets it as the default sound of that type. Then it broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and action name is this prefix plus a suffix, so senders and receivers must
     * build them the same way.
     */
    private static final String PREFIX = "com.privorix.lebih.asyik.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success intent; only the catch block replaces it.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try
        {
            // Any type other than ringtone or notification lands in Alarms, an unknown value
            // included; for example 4 gives Alarms and 1 gives Ringtones.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // Last segment of the item's URI, e.g. "tones/a.mp3" gives "a.mp3"; it names the new
            // file and drives the MIME guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Only the asset branch uses this path: folder "audio" and URI "a.mp3" open asset
            // "audio/a.mp3", while a remote track is opened from item.uri as it stands.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream())
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // For types 1, 2 and 4 exactly one of the three flags is true; any other type
                // leaves all three false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                // From Android 10 the media store names the file itself, from its folder and display name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                }
                else
                {
                    // Before Android 10 the code picks the absolute file path itself, so the
                    // public folder is created first.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
                }
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri))
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                    {
                        out.write(buffer, 0, n);
                    }
                }
                // Runs only after the output stream has closed, so the default points at a fully
                // written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        // A local broadcast, so only receivers in this app's process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
