/*
 * Checks Playlist and its nested helpers under Robolectric: PlaylistBuilder turning file and feed
 * entries into tracks, PlaylistFile writing a playlist to the app's files directory and reading it
 * back, and the index moves made by advance, previous and shuffle. Each test gets a fresh AppHost
 * that serves FEED at /channel.xml, so builder entries under BASE are fetched from it over HTTP.
 * The host is closed after every test. Giving the host a semaphore gate lets one test catch a
 * build while it is still fetching.
 */
package com.galrivio.naserqatmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.galrivio.naserqatmi.AudioItem.TrackType;
import com.galrivio.naserqatmi.Playlist.AdvanceMode;
import com.galrivio.naserqatmi.Playlist.PlaylistBuilder;
import com.galrivio.naserqatmi.Playlist.PlaylistFile;
import com.galrivio.naserqatmi.Playlist.RepeatMode;
import com.galrivio.naserqatmi.Playlist.ShuffleMode;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three items: one with every field, one without an enclosure, which must give no track, and
     * one with only a title, a plain-seconds duration and an enclosure with no type.
     */
    private static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Channel</title><description>About the channel</description>"
            + "<item><title>Full</title><description><![CDATA[<p>Shown</p>]]></description>"
            + "<pubDate>Mon, 01 Jun 2020 09:30:00 +0000</pubDate><itunes:author>Ann</itunes:author>"
            + "<itunes:subtitle>Sub</itunes:subtitle><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://host/full.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title><description>Text only</description></item>"
            + "<item><title>Bare</title><itunes:duration>95</itunes:duration>"
            + "<enclosure url=\"http://host/bare.mp3\"/></item>"
            + "</channel></rss>";

    /**
     * Address the test host answers on; a path appended to it is looked up in host.pages, so a
     * path never put there, such as missing.xml, fails to load.
     */
    private static final String BASE = "http://127.0.0.1:8000/";

    /**
     * Robolectric's application, whose files directory PlaylistFile reads and writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void startHost() throws IOException {
        // A new host per test, so pages and a gate set by one test do not carry into the next.
        host = new AppHost();
        host.pages.put("/channel.xml", FEED.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopHost() {
        host.close();
    }

    /**
     * Builds a list of size tracks named t0.wav, t1.wav and so on, each file name also used as its
     * title, with null for the other two per-track arrays; listOf(3) gives t0.wav to t2.wav.
     */
    private static Playlist listOf(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        return new PlaylistBuilder("list", "List").addTracks(files, files, null, null).build();
    }

    @Test
    public void aFeedEntryExpandsIntoOneTrackPerEnclosureWithEveryField() {
        // Two entries: a local file with an empty type, kept as one AUDIO track, and the feed
        // marked PODCAST, which expands to its two items that have enclosures, so 1 + 2 gives the
        // 3 tracks checked below.
        Playlist list = new PlaylistBuilder("id", "name").addTracks(
                new String[] {"a.wav", BASE + "channel.xml"}, new String[] {"A", "Feed"},
                new String[] {"first", ""}, new String[] {"", "PODCAST"}).build();

        assertEquals(3, list.size());
        AudioItem first = list.getItem(0);
        assertEquals("a.wav", first.uri);
        assertEquals("A", first.title);
        assertEquals(TrackType.AUDIO, first.type);
        AudioItem full = list.getItem(1);
        assertEquals("http://host/full.mp3", full.uri);
        assertEquals("Full", full.title);
        // The CDATA wrapper is removed, but the HTML inside it is kept as it is.
        assertEquals("<p>Shown</p>", full.description);
        assertEquals("Mon, 01 Jun 2020 09:30:00 +0000", full.date);
        assertEquals("Ann", full.author);
        assertEquals("Sub", full.subtitle);
        // 1:02:03 is read as hours, minutes and seconds: 1 × 3600 + 2 × 60 + 3 = 3723.
        assertEquals(3723, full.duration);
        assertEquals(TrackType.AUDIO, full.type);
        AudioItem bare = list.getItem(2);
        assertEquals("Bare", bare.title);
        assertEquals(95, bare.duration);
        // Fields absent from the feed item stay null rather than empty.
        assertNull(bare.description);
        assertNull(bare.author);
    }

    @Test
    public void aFailedOrCancelledBuildGivesNoPlaylist() throws Exception {
        // The feed path is not in host.pages, so the fetch fails; build then returns null, and the
        // builder ends finished but not cancelled.
        PlaylistBuilder failing = new PlaylistBuilder("id", "name").addTracks(
                new String[] {BASE + "missing.xml"}, null, null, new String[] {"PODCAST"});
        assertNull(failing.build());
        assertTrue(failing.isFinished());
        assertFalse(failing.isCancelled());

        // Cancelling before build is ever called is enough for build to return null.
        PlaylistBuilder early = new PlaylistBuilder("id", "name");
        early.cancel();
        assertNull(early.build());

        PlaylistBuilder slow = new PlaylistBuilder("id", "name").addTracks(
                new String[] {BASE + "channel.xml"}, null, null, new String[] {"PODCAST"});
        // A gate with no permits holds the host's response, so the build running on the worker
        // thread stays inside its fetch.
        host.gate = new Semaphore(0);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<Playlist> result = worker.submit(slow::build);
            // Waits until a thread is blocked on the gate, which shows the build has reached the
            // fetch before it is checked and cancelled.
            host.runUntil(host.gate::hasQueuedThreads);
            assertTrue(slow.isRunning());
            slow.cancel();
            // The gate is opened only after cancel, so the build completes its fetch and then sees
            // the cancel, returning null instead of a playlist. The 10 second limit keeps a hung
            // build from stalling the test.
            host.gate.release(2);
            assertNull(result.get(10, TimeUnit.SECONDS));
            assertTrue(slow.isCancelled());
        } finally {
            // shutdownNow interrupts the worker if an assertion failed while the build was still
            // blocked.
            worker.shutdownNow();
        }
    }

    @Test
    public void aPlaylistFileReadsBackWhatWasWritten() throws Exception {
        Playlist list = listOf(3);
        list.folder = "audio";
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.startMode = Playlist.StartMode.AUTOMATIC;
        // The hint read back is the part of this class name after its last dot.
        list.episodeClassName = "com.galrivio.naserqatmi.Podcast23095_Episode";
        list.setCurrentIndex(2);
        AudioItem item = list.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2020";
        item.date = "Mon, 01 Jun 2020";
        item.author = "Author";
        item.subtitle = "Subtitle";
        item.duration = 61;
        item.type = TrackType.LIVE_STREAM;

        // Taken before writing, so the stored timestamp must fall between this value and the time
        // after reading.
        long before = System.currentTimeMillis();
        new PlaylistFile(list).writeFile(context, "list.json");
        PlaylistFile reader = new PlaylistFile();
        reader.readFile(context, "list.json");
        assertTrue(reader.timestamp >= before && reader.timestamp <= System.currentTimeMillis());
        assertFalse(reader.isBusy());
        Playlist read = reader.createPlaylist(context);

        assertTrue(read.isSameAs(list));
        assertTrue(read.hasSameItems(list));
        assertEquals("List", read.name);
        assertEquals("audio", read.folder);
        assertEquals(RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.StartMode.AUTOMATIC, read.startMode);
        assertEquals(list.episodeClassName, read.episodeClassName);
        assertEquals("Podcast23095_Episode", read.classNameHint);
        assertEquals(2, read.getCurrentIndex());
        assertArrayEquals(list.trackFiles, read.trackFiles);
        AudioItem back = read.getItem(1);
        // All eight fields are joined into one string so that one assertion covers them, including
        // the duration and the LIVE_STREAM type.
        assertEquals("Artist Album 2020 Mon, 01 Jun 2020 Author Subtitle 61 LIVE_STREAM",
                back.artist + " " + back.album + " " + back.year + " " + back.date + " "
                + back.author + " " + back.subtitle + " " + back.duration + " " + back.type);
    }

    @Test
    public void aMissingCorruptOrCancelledPlaylistFileIsNotRead() throws Exception {
        try {
            new PlaylistFile().readFile(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Writes a truncated JSON document straight into the files directory to serve as a corrupt
        // playlist file.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            out.write("{\"timestamp\": ".getBytes(StandardCharsets.UTF_8));
        }
        // FileNotFoundException is a subclass of IOException, so it is caught first; this makes
        // sure the corrupt file fails to parse rather than being reported as missing.
        try {
            new PlaylistFile().readFile(context, "bad.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
        }

        new PlaylistFile(listOf(1)).writeFile(context, "kept.json");
        PlaylistFile cancelledRead = new PlaylistFile();
        // With the state set to CANCELLED before reading, readFile returns without an error but
        // leaves the reader cancelled, so createPlaylist throws.
        cancelledRead.state = PlaylistFile.PlaylistFileState.CANCELLED;
        cancelledRead.readFile(context, "kept.json");
        assertTrue(cancelledRead.isCancelled());
        try {
            cancelledRead.createPlaylist(context);
            fail();
        } catch (IOException expected) {
        }
        PlaylistFile cancelledWrite = new PlaylistFile(listOf(2));
        cancelledWrite.state = PlaylistFile.PlaylistFileState.CANCELLED;
        try {
            // The cancelled write throws. The read below still finds the one-track list written
            // earlier, so the two-track list never replaced it.
            cancelledWrite.writeFile(context, "kept.json");
            fail();
        } catch (IOException expected) {
        }
        PlaylistFile reader = new PlaylistFile();
        reader.readFile(context, "kept.json");
        assertEquals(1, reader.createPlaylist(context).size());
    }

    @Test
    public void navigationFollowsTheRepeatModeAtBothEnds() {
        Playlist list = listOf(3);
        // An empty list cannot advance.
        assertFalse(listOf(0).advance(AdvanceMode.MANUAL));
        // On a new list the first advance returns true and lands on index 0, the first track.
        assertTrue(list.advance(AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // With the starting repeat mode, previous at the first track fails and does not move.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // At the last track, neither advance mode moves on, and the index stays at 2.
        assertFalse(list.advance(AdvanceMode.AUTOMATIC));
        assertFalse(list.advance(AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from index 2 advance goes to 0, and from 0 previous goes
        // back to 2.
        assertTrue(list.advance(AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK holds only automatic advance on the current track. A manual advance still
        // moves, and at the end it stops as it did before repeat was set.
        assertTrue(list.advance(AdvanceMode.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.advance(AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.advance(AdvanceMode.MANUAL));
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        // Shuffling with track 5 current and then playing to the end must visit each of the 8
        // indexes exactly once; set.add returns false on any repeat.
        Playlist list = listOf(8);
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.setCurrentIndex(5);
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        while (list.advance(AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(8, played.size());
        list.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the wrap comes back to 5, so the shuffled order starts with the track
        // that was current when shuffle was called.
        assertTrue(list.advance(AdvanceMode.MANUAL));
        assertEquals(5, list.getCurrentIndex());
        // From the start, previous wraps to the last track of the shuffled order, which cannot be
        // 5, and advance then wraps forward to 5 again.
        assertTrue(list.previous());
        int last = list.getCurrentIndex();
        assertTrue(list.advance(AdvanceMode.MANUAL));
        assertEquals(5, list.getCurrentIndex());
        assertTrue(last != 5);
    }
}
