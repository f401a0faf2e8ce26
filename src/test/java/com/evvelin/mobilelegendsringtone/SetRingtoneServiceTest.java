/*
 * Tests the ringtone-setting IntentService. A start Intent is built the way a screen builds it,
 * onHandleIntent is called directly, and then the default sound URI, its MediaStore row and the
 * copied bytes are read back. A receiver registered in @Before on the local broadcast manager
 * records what follows the shared prefix of each RINGTONE_SET or ERROR action, so tests can check
 * the number and order of outcomes. The main looper is idled after each request so that posted
 * broadcasts and toasts are delivered before the assertions.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the service's action and extra names. The receiver strips it, so answers
     * hold RINGTONE_SET or ERROR.
     */
    private static final String S = "com.evvelin.mobilelegendsringtone.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category match as well
        // as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent.getAction().substring(S.length()));
            }
        }, filter);
    }

    /** Runs the request a screen starts, as the host runs an IntentService. */
    private void set(String asset, int type)
    {
        // An ASSET item titled "Soft Ring". That title is what the toast and the MediaStore TITLE
        // column must show.
        AudioItem item = new AudioItem(asset, "Soft Ring", "", AudioItem.Type.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", AudioServiceTest.FOLDER);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread against the created service, and idle then
        // delivers what it posted to the main looper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetBecomesTheDefaultSoundOfEachType() throws Exception
    {
        byte[] bytes;
        try (InputStream in = app.getAssets().open(AudioServiceTest.FOLDER + "/soft_ring.ogg"))
        {
            // available() is taken as the whole asset length; the next assert checks that one read
            // returned all of it.
            bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // For each type the default URI must point to a row in that type's folder, with only that
        // type's flag set to 1.
        for (int i = 0; i < 3; i++)
        {
            set("soft_ring.ogg", types[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor cursor = app.getContentResolver().query(sound, null, null, null, null))
            {
                assertTrue(cursor.moveToFirst());
                assertEquals(folders[i] + "/", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals("soft_ring.ogg", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                assertEquals("Soft Ring", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (int j = 0; j < 3; j++)
                    assertEquals((i == j) ? 1 : 0, cursor.getInt(cursor.getColumnIndexOrThrow(flags[j])));
            }
            try (InputStream copy = app.getContentResolver().openInputStream(sound))
            {
                // One spare byte, so a copy longer than the asset shows up as a length mismatch
                // instead of being cut off.
                byte[] copied = new byte[bytes.length + 1];
                int length = 0;
                // Stops at end of stream (-1), or when the buffer is full and a zero-length read
                // returns 0.
                for (int read = copy.read(copied); read > 0; read = copy.read(copied, length, copied.length - length))
                    length += read;
                assertArrayEquals(bytes, Arrays.copyOf(copied, length));
            }
        }
        // Setting it again reuses its entry.
        Uri first = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        set("soft_ring.ogg", RingtoneManager.TYPE_RINGTONE);
        // Setting the same asset as ringtone again yields the same URI, not a new row.
        assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Four successes: one for each of the three types plus the repeat.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", answers.toString());
        assertEquals("Soft Ring is now your ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingAssetSetsNothing()
    {
        set("gone.ogg", RingtoneManager.TYPE_NOTIFICATION);
        // A missing asset gives exactly one ERROR, no default for that type, and the failure toast
        // naming the type.
        assertEquals("[ERROR]", answers.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
    }
}
