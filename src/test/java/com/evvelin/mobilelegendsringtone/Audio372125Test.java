/*
 * Checks the error and fallback paths of Audio372125's track-info lookup. The screen is opened
 * through AndroidHost, and its private playlist is read so the first item can be pointed at a
 * missing asset, then at a stream that does not answer. A lookup for a URI the screen already
 * records as bad must show the item's own details at once. Each lookup goes through the context
 * menu, and the dialog that results is read from Robolectric's record of shown dialogs.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio372125's track info runs through its own helpers: the error and fallback paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio372125Test
{
    /**
     * Builds the item context menu for position 0, picks its first entry, runs any services that
     * started, and returns the most recent dialog.
     */
    private Dialog trackInfo(Audio372125 screen, AndroidHost host)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 0);
        screen.onContextItemSelected(menu.getItem(0));
        host.runStartedServices();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aMissingAssetEndsInTheErrorToastAndABadStreamInTheItemsOwnInfo() throws InterruptedException
    {
        AndroidHost host = new AndroidHost();
        // Opens the screen from entry 1 of the launcher list.
        Audio372125 screen = host.open(1, Audio372125.class).get();
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        AudioItem item = playlist.getItem(0);

        item.uri = "gone.ogg";
        trackInfo(screen, host);
        // The progress dialog is removed (Robolectric's removeDialog forgets it without closing it).
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        item.type = AudioItem.Type.STREAM;
        // A loopback address on port 1, where the lookup gets no answer.
        item.uri = "http://127.0.0.1:1/live";
        // A stream that does not answer ends in the item's own info, as a known bad one does.
        Dialog info = trackInfo(screen, host);
        // The lookup runs in the background, so this polls up to 500 × 10 ms = 5 s. Each pass
        // idles the main looper so the posted result can show its dialog.
        for (int i = 0; (i < 500) && !(info instanceof AlertDialog); i++)
        {
            Thread.sleep(10);
            AndroidHost.idle();
            info = ShadowDialog.getLatestDialog();
        }
        assertTrue(info.isShowing() && (info instanceof AlertDialog));
        info.dismiss();
        // Dismissed and removed so that the next lookup's dialog is a new one.
        screen.removeDialog(2);
        // Marking the URI as bad makes the lookup show the item's info straight away, which is why
        // no polling follows.
        screen.lastBadHtml = item.uri;
        info = trackInfo(screen, host);
        assertTrue(info.isShowing());
        assertEquals(item.title, ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        // The artist line is hidden for this item.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(item.description, ((TextView)info.findViewById(R.id.description_text)).getText().toString());
    }
}
