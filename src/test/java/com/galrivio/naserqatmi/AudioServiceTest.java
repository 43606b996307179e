/*
 * Drives AudioService with start intents built from its own action getters, playing the two
 * bundled tone assets through Robolectric's shadow MediaPlayer. setUp gives each tone a one-second
 * media info and collects every player shadow in creation order in players, so a test can tell
 * whether a command reused a player or made a new one. command starts the service and lets posted
 * work run, and idle moves the main looper's clock forward to reach a track's end. Broadcasts from
 * the service land in seen, which states and last read back. The cache test registers a static
 * cache map and removes it again.
 */
package com.galrivio.naserqatmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it; the shadow MediaPlayer plays one-second tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.galrivio.naserqatmi.extra.";
    private static final String BROADCAST = "com.galrivio.naserqatmi.broadcast.";
    /**
     * Asset names, used both as playlist track files and to build the data sources the shadow
     * player matches.
     */
    private static final String[] TONES = {"tone_440.wav", "tone_660.wav"};

    private AppHost host;
    private Application app;
    private List<Intent> seen;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        // An asset's descriptor is known by its offset in the package, so the test can name it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(1000, 0) is a duration of 1000 ms with no preparation delay, so prepare
        // completes without waiting and idle(1000) reaches the end of a track.
        for (String tone : TONES) ShadowMediaPlayer.addMediaInfo(asset(tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Creation order is kept, so players.get(0) is the first player the service made and
        // players.size() counts how many it has made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        seen = host.listen(BROADCAST, "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR");
        service = host.audioService;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private DataSource asset(String name) throws Exception {
        // Opened the same way as for the service's player, so the two sources compare equal;
        // try-with-resources closes the descriptor.
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private static Playlist tones(String id, Playlist.RepeatMode repeatMode) {
        // Index 0 is tone_440 titled Tone A and index 1 is tone_660 titled Tone E; the repeat mode
        // is set on the built list.
        Playlist list = new Playlist.PlaylistBuilder(id, "Tones")
                .addTracks(TONES, new String[] {"Tone A", "Tone E"}, null, null).build();
        list.repeatMode = repeatMode;
        return list;
    }

    private void command(String action, Intent extras) throws Exception {
        // An explicit intent to AudioService; extras are copied across only when given.
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (extras != null) intent.putExtras(extras);
        app.startService(intent);
        // Lets the command and whatever it posts be handled before the caller checks the service.
        host.runUntil(() -> true);
    }

    private void play(int index) throws Exception {
        // PLAYER_TYPE 0 comes back in the STATE_CHANGED broadcast, as the first test checks.
        command(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void idle(long millis) {
        // idleFor moves the looper's clock forward and runs what falls due; the idle after it runs
        // anything those tasks posted at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        // Collects the STATE extra of every STATE_CHANGED broadcast, in the order sent.
        List<String> states = new ArrayList<>();
        for (Intent intent : seen) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    private Intent last(String action) {
        // found is overwritten on each match, so the result is the most recent broadcast with the
        // action, or null when there is none.
        Intent found = null;
        for (Intent intent : seen) {
            if (intent.getAction().equals(BROADCAST + action)) found = intent;
        }
        return found;
    }

    @Test
    public void playOfABundledTrackReachesPlayingThenPausesResumesAndStops() throws Exception {
        Playlist list = tones("list", Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        play(1);

        // play(1) picks the second track, so the first player must be given tone_660.
        assertEquals(asset("tone_660.wav"), players.get(0).getDataSource());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, list.state);
        // Exactly two state broadcasts so far: Preparing, then Playing once the zero-delay prepare
        // completes.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        Intent playing = last("STATE_CHANGED");
        assertEquals(0, playing.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertEquals("Tone E", ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Tone E", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(1, service.trackIndex);
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        // After 400 ms of play, the pause reports a position of 400 for the track's file.
        idle(400);
        command(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertEquals("tone_660.wav", last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        // Play on the paused track resumes it where it was.
        play(1);
        // One player only: the resume reuses the paused player instead of preparing the file
        // again.
        assertTrue(service.isPlaying());
        assertEquals(1, players.size());
        assertEquals(400, service.getPosition());

        // Stop releases the player, leaving its shadow in END, and resets the position to -1 and
        // the now-playing text to empty.
        command(service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // A track that cannot be opened stops the service with an error the screens show.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(new String[] {"missing.wav"}, new String[] {"Gone"}, null, null).build());
        // missing.wav is not among the assets, so opening it fails; the message is the
        // audio_service_unable_to_play string filled with the track title.
        play(0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.audio_service_unable_to_play, "Gone"),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void nextPrevAndTheEndOfATrackFollowTheRepeatMode() throws Exception {
        // OFF: no wrap at either end, and the list stops after its last track.
        service.setPlaylist(tones("off", Playlist.RepeatMode.OFF));
        // PREV on the first track stays at index 0; the following second of play runs track 0 to
        // its end, which moves on to index 1 with a new player for tone_660.
        play(0);
        command(service.getPrevAction(), null);
        assertEquals(0, service.trackIndex);
        idle(1000);
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
        assertEquals(asset("tone_660.wav"), players.get(players.size() - 1).getDataSource());
        // NEXT on the last track does not wrap, and the end of that track stops the service.
        command(service.getNextAction(), null);
        assertEquals(1, service.trackIndex);
        idle(1000);
        assertTrue(service.isStopped());

        // ONE_TRACK: the end of a track plays it again; NEXT and PREV still move.
        service.setPlaylist(tones("one", Playlist.RepeatMode.ONE_TRACK));
        play(0);
        // created is the player count before the track ends; replaying the same index makes
        // exactly one more.
        int created = players.size();
        idle(1000);
        assertEquals(0, service.trackIndex);
        assertEquals(created + 1, players.size());
        assertTrue(service.isPlaying());
        command(service.getNextAction(), null);
        assertEquals(1, service.trackIndex);
        command(service.getPrevAction(), null);
        assertEquals(0, service.trackIndex);

        // ALL_TRACKS: both ends wrap.
        service.setPlaylist(tones("all", Playlist.RepeatMode.ALL_TRACKS));
        // Starting on index 1, the end of the track wraps to index 0; PREV from 0 then wraps to 1,
        // and NEXT from 1 back to 0.
        play(1);
        idle(1000);
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());
        command(service.getPrevAction(), null);
        assertEquals(1, service.trackIndex);
        command(service.getNextAction(), null);
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aRemoteTrackPlaysTheDownloadedCopyWhenTheCacheHoldsOne() throws Exception {
        String uri = "http://127.0.0.1/episode.wav";
        // An empty temp file in the app's cache dir, recorded below as the downloaded copy of uri.
        File download = File.createTempFile("episode", ".wav", app.getCacheDir());
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setCachedPath(uri, download.getPath());
        // The map records both the path and the DOWNLOADED state; with these, the service is
        // expected to play the file instead of the URL.
        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
        // Registered statically under audio_cache.dat; the finally block removes it so it cannot
        // carry over into later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both sources get a one-second media info, so whichever one the service picks can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service.setPlaylist(new Playlist.PlaylistBuilder("remote", "Remote")
                .addTracks(new String[] {uri}, new String[] {"Episode"}, null, null).build());
        try {
            play(0);
            assertEquals(DataSource.toDataSource(download.getPath()), players.get(0).getDataSource());
            assertFalse(service.isStreaming());

            // A screen without the cache has the service stream the track.
            service.setActive(false);
            // The second play makes a new player, players.get(1), and it is given the URL itself.
            play(0);
            assertEquals(DataSource.toDataSource(uri), players.get(1).getDataSource());
            assertTrue(service.isStreaming());
            assertTrue(service.isPlaying());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playWithALoadIntentLoadsTheListItDoesNotHoldThenPlaysFromIt() throws Exception {
        String id = "com.galrivio.naserqatmi.Audio152723";
        // Written through Playlist.PlaylistFile under the file name the load intent below reads,
        // with the id the PLAY intent asks for.
        new Playlist.PlaylistFile(tones(id, Playlist.RepeatMode.OFF)).writeFile(app, "Audio152723_playlist.json");
        // The service holds a list with a different id, so the PLAY cannot be served from it.
        service.setPlaylist(tones("another", Playlist.RepeatMode.OFF));

        // The PLAY intent as the screen builds it for its download's autoplay.
        Intent extras = new Intent().putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio152723_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Tone E")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio152723_PlaylistManager.createLoadIntent(app, "Audio152723_playlist.json"), 0));
        // The PLAY is answered before the list arrives: the service waits in Preparing, shows the
        // TITLE extra and holds no playlist.
        command(service.getPlayAction(), extras);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("Tone E", service.getTrackTitle());
        assertNull(service.getPlaylist());

        // The load intent brings the list in, after which the service plays track 1 from it and
        // the manager reports FRESH.
        host.runUntil(() -> service.isPlaying());
        assertEquals(id, service.getPlaylist().id);
        assertEquals(1, service.trackIndex);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(PlaylistStatus.FRESH, Audio152723_PlaylistManager.getStatus(app));

        // A list that cannot be loaded ends the wait with an error.
        extras.putExtra(EXTRA + "PLAYLIST_ID", "gone").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2,
                Audio152723_PlaylistManager.createLoadIntent(app, "missing.json"), 0));
        // Request codes 1 and 2 keep the two pending intents apart, since Android treats pending
        // intents with equal intents and the same request code as one, even when their extras
        // differ.
        command(service.getPlayAction(), extras);
        // Loading missing.json fails, which ends the wait with an ERROR broadcast and a stopped
        // service; the manager's status reads NOT_FOUND.
        host.runUntil(() -> last("ERROR") != null);
        assertTrue(service.isStopped());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio152723_PlaylistManager.getStatus(app));
    }
}
