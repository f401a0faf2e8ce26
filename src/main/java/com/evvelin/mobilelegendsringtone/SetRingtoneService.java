/*
 * Runs on IntentService's worker thread, one request at a time. It reads the item, its asset
 * folder and the ringtone type from the extras, copies the sound into shared storage and makes it
 * the system default for that type. save opens the track from assets, a URL or a file path, finds
 * or creates the matching MediaStore row, writes the bytes and returns the row's content uri. The
 * outcome is announced twice: by a local broadcast whose action ends in RINGTONE_SET or ERROR, and
 * by a toast posted to the main thread.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * public folder for that kind of sound, registers it with MediaStore and sets it with
 * RingtoneManager. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The prefix of the extra names and of the two broadcast actions.
     */
    private static final String PREFIX = "com.evvelin.mobilelegendsringtone.SetRingtoneService.";

    /**
     * Bound to the main looper, so toasts are shown from the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to a ringtone when the extra is missing.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action, so every failure path reports ERROR.
        String result = PREFIX + "ERROR";
        String message;
        // Any type other than alarm or notification is labelled as a ringtone.
        String typeName = getString((type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone);
        try
        {
            // Catching RuntimeException as well means a missing item extra or a failed settings
            // write still ends in an error broadcast and toast instead of a crash.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
            result = PREFIX + "RINGTONE_SET";
            message = getString(R.string.sound_set, item.title, typeName);
        }
        catch (IOException | RuntimeException e)
        {
            message = getString(R.string.unable_to_set_sound, typeName);
        }
        // CATEGORY_DEFAULT lets receivers whose filters declare that category match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
        // Copied to a final local so the Runnable can use it.
        final String text = message;
        // Toasts need a looper, which the worker thread lacks, so the toast is posted to the main
        // thread.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the item's sound into the public Ringtones, Notifications or Alarms folder and
     * registers it with MediaStore as a sound of the type; an earlier copy is replaced.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException
    {
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment: "sounds/hero.mp3" gives "hero.mp3", and a uri
        // without a slash is used whole, since lastIndexOf gives -1 and the substring starts at 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Exactly one of the three flags is true, matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        InputStream in;
        // Assets are read relative to the folder when one is given, so folder "tones" and uri
        // "a.ogg" open "tones/a.ogg". Downloadable items are fetched from their URL, and anything
        // else is opened as a file path.
        if (item.isAsset())
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        else if (item.isDownloadable())
            in = new URL(item.uri).openStream();
        else
            in = new FileInputStream(item.uri);
        try
        {
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = getContentResolver();
            String selection;
            String[] arguments;
            OutputStream out = null;
            // From API 29 the row carries a relative path and a display name, and the bytes go
            // through the resolver. Earlier versions write the file directly and store its
            // absolute path in DATA.
            if (Build.VERSION.SDK_INT >= 29)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                arguments = new String[] {directory + "/", name};
            }
            else
            {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder if needed; if it cannot be created, the copy stops
                // with an IOException.
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                    throw new IOException("Cannot create " + file.getParent());
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                selection = MediaStore.MediaColumns.DATA + "=?";
                arguments = new String[] {file.getAbsolutePath()};
            }
            Uri sound = null;
            // Looks for a row that already points at the same place, so setting the same sound
            // again updates that row instead of adding a duplicate.
            Cursor known = resolver.query(table, new String[] {MediaStore.MediaColumns._ID}, selection, arguments, null);
            if (known != null)
            {
                if (known.moveToFirst())
                    sound = ContentUris.withAppendedId(table, known.getLong(0));
                known.close();
            }
            if (sound != null)
                resolver.update(sound, values, null, null);
            else
                sound = resolver.insert(table, values);
            // insert returns null when the provider refuses the row; that becomes an IOException
            // and the error broadcast.
            if (sound == null)
                throw new IOException("MediaStore refused " + name);
            // On API 29 and later the stream opens only now, once the row exists; "wt" truncates,
            // so a replaced copy keeps no bytes of the old one.
            if (out == null)
                out = resolver.openOutputStream(sound, "wt");
            try
            {
                // Copies in 8 KB chunks until read returns -1 at the end of the source.
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer))
                    out.write(buffer, 0, read);
            }
            finally
            {
                out.close();
            }
            // The content uri that onHandleIntent sets as the default.
            return sound;
        }
        finally
        {
            // The source is closed whatever happened, including a failed MediaStore write.
            in.close();
        }
    }
}
