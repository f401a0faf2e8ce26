/*
 * Unit tests for Playlist and AudioItem, built on AudioServiceTest.threeTracks, a three-row asset
 * list whose rows include Digital Ring at index 1 and Soft Ring at index 2. They cover index
 * bounds, next and previous under each repeat mode, shuffle order, list and track identity, the
 * checks that depend on item type, and Parcel round trips. Tests that change playlist rely on
 * JUnit creating a new test object for each method.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Playlist playlist = AudioServiceTest.threeTracks();

    @Test
    public void indexesOutsideTheListGiveNoItem()
    {
        // Out-of-range reads return null rather than throwing.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getCurrentItem());
        // An out-of-range index results in -1, meaning no current track.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
        // isCurrentIndex(-1) is false here even though getCurrentIndex returns -1.
        assertFalse(playlist.isCurrentIndex(-1));
        assertNull(playlist.getCacheKey(5));
        playlist.setCurrentIndex(2);
        assertEquals("soft_ring.ogg", playlist.getCacheKey(2));
        assertEquals("Soft Ring", playlist.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        // With no current track, a manual next starts at 0, and previous from 0 wraps to the last
        // index, 2.
        playlist.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // The user's Next wraps; a track's end with repeat off leaves no current track.
        playlist.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.TrackAdvance.AUTOMATIC);
        // With the default repeat mode, an automatic advance past the last track ends playback.
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.TrackAdvance.AUTOMATIC);
        // ALL_TRACKS wraps from 2 back to 0 on an automatic advance.
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.TrackAdvance.AUTOMATIC);
        // ONE_TRACK repeats the current track on an automatic advance, but a manual next still
        // moves on to 1.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderButNotTheRows()
    {
        Playlist other = AudioServiceTest.threeTracks();
        assertTrue(playlist.hasSameOrder(other));
        playlist.setCurrentIndex(1);
        // Shuffle changes only the order that next walks, so getItem(1) still returns the same
        // row.
        playlist.shuffle();
        assertEquals("Digital Ring", playlist.getItem(1).title);
        Set<Integer> visited = new HashSet<Integer>();
        for (int i = 0; i < 3; i++)
        {
            visited.add(playlist.getCurrentIndex());
            playlist.next(Playlist.TrackAdvance.AUTOMATIC);
        }
        // Every track once, starting from the current one, then the end.
        assertEquals(3, visited.size());
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void listsAreTheSameByIdAndItemsByTrack()
    {
        Playlist copy = AudioServiceTest.threeTracks();
        assertTrue(playlist.isSameList(copy));
        // isIdentical is stricter than isSameList: two separately built lists with the same id
        // count as the same list but are not identical.
        assertFalse(playlist.isIdentical(copy));
        assertFalse(playlist.isSameList(null));
        copy.id = "other";
        assertFalse(playlist.isSameList(copy));

        // indexOf matches on URI and type and ignores the title. An asset titled "x" therefore
        // matches row 1, while a FILE with the same URI does not.
        assertEquals(1, playlist.indexOf(new AudioItem("digital_ring.ogg", "x", null, AudioItem.Type.ASSET)));
        assertEquals(-1, playlist.indexOf(new AudioItem("digital_ring.ogg", "x", null, AudioItem.Type.FILE)));
        assertEquals(-1, playlist.indexOf(null));
        assertEquals(2, playlist.indexOfUri("soft_ring.ogg"));
        assertEquals(-1, playlist.indexOfUri(null));
        assertFalse(AudioItem.areSameTrack(null, playlist.getItem(0)));
        assertFalse(playlist.getItem(0).isSameTrack(AudioItem.empty()));
    }

    @Test
    public void theShippedSectionsNeedNoExpansion()
    {
        // isExpandable is false for the shipped arrays. PlaylistManagerTest makes it true by
        // substituting an array that holds a playlist-type entry.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio372122_track_types,
                R.array.Audio372122_track_files));
    }

    @Test
    public void itemTypesDecideTheChecks()
    {
        // The types file, link and stream are given to items 0, 1 and 2.
        Playlist mixed = AudioServiceTest.threeTracks("file", "link", "stream");
        AudioItem file = mixed.getItem(0), link = mixed.getItem(1), stream = mixed.getItem(2);
        AudioItem asset = playlist.getItem(0);
        // Only link and stream have shareable URIs, only link is downloadable, and only stream is
        // live.
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.hasShareableUri());
        assertTrue(!file.isAsset() && !file.isDownloadable() && !file.hasShareableUri());
        assertTrue(link.isDownloadable() && link.hasShareableUri() && !link.type.isLiveStream());
        assertTrue(stream.type.isLiveStream() && !stream.isDownloadable() && stream.hasShareableUri());
    }

    @Test
    public void anItemSurvivesAParcel()
    {
        AudioItem item = playlist.getItem(1);
        // artist and year are set so the round trip covers fields that are otherwise null. album
        // is left null to check that null survives.
        item.artist = "Ringtones";
        item.year = "2026";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(item));
        assertEquals("Digital Ring", copy.title);
        assertEquals("b", copy.description);
        assertEquals("Ringtones", copy.artist);
        assertNull(copy.album);
        assertEquals("2026", copy.year);
        assertSame(AudioItem.Type.ASSET, copy.type);
    }
}
