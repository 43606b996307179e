/*
 * Launches the screen under Robolectric against a fresh AppHost. It then drives the screen through
 * its views, toolbar menu, row context menus and managed dialogs. After each action it waits with
 * runUntil for started services and main-thread work to settle before asserting. setUp gives the
 * media player shadow the length of the two bundled tones and names each asset's descriptor by its
 * package offset. start launches the screen and waits for its first rows. The helpers all read the
 * controller field, so after a restart or a configuration change, screen() and view() reach the
 * new activity. tearDown destroys the screen before the host is closed.
 */
package com.galrivio.naserqatmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen as its launcher starts it, with the services and the podcast host run by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio152723Test {
    /**
     * The titles in adapter order after the first load. The first three must also be on screen as
     * text.
     */
    private static final String[] TRACKS = {"Tone A", "Tone E", "Tone E, low", "Loopback Radio",
        "Episode 2: Tone D", "Episode 1: Tone C"};

    private AppHost host;
    private ActivityController<Audio152723> controller;
    /**
     * Set when any poll during start sees the refresh action view expanded. It is never cleared,
     * so after a restart it keeps its earlier value.
     */
    private boolean spinnerShown;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // An asset's descriptor is known by its offset in the package, so the test can name it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] {"tone_440.wav", "tone_660.wav"}) {
            // Each tone is reported as 1000 ms long, with no preparation delay. The key matches
            // because the transform above is set before asset() builds the source.
            ShadowMediaPlayer.addMediaInfo(asset(tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        start();
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test: the screen leaves it as it does on stop
        controller.pause().stop().destroy();
        // Closed after the screen is gone, so the host's services, proxy and server outlive the
        // screen's own teardown.
        host.close();
    }

    private DataSource asset(String name) throws Exception {
        // The descriptor is closed on return. Only its offset and length live on in the data
        // source.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Starts the screen as its launcher does and waits for its list. */
    private void start() throws Exception {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the activity through create, start and resume and makes its window
        // visible. The poll then waits for at least one row view.
        controller = Robolectric.buildActivity(Audio152723.class, launch).setup();
        host.runUntil(() -> {
            // Checked on every poll because the spinner can come and go between two rounds. The
            // option is null until the toolbar menu exists.
            spinnerShown |= (option(R.id.refresh) != null) && option(R.id.refresh).isActionViewExpanded();
            return list().getChildCount() > 0;
        });
    }

    private Audio152723 screen() {
        return controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    private View view(int id) {
        return screen().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static List<String> texts(View view, List<String> found) {
        // Collects only shown text views, in depth-first order of the hierarchy. The dialog
        // assertions compare lists in exactly this order.
        if ((view instanceof TextView) && view.isShown()) found.add(((TextView) view).getText().toString());
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        host.runUntil(() -> true);
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void contextMenu(int row, String entry) throws Exception {
        // Scrolling first makes sure the row exists as a view, so the long press has a target.
        list().scrollToPosition(row);
        host.runUntil(() -> list().getLayoutManager().findViewByPosition(row) != null);
        list().getLayoutManager().findViewByPosition(row).performLongClick();
        // The context menu is an AlertDialog list. The item whose label equals entry is clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItem(i).toString())) shadowOf(menu).clickOnItem(i);
        }
        host.runUntil(() -> true);
    }

    private MenuItem option(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    private void choose(int id) throws Exception {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.runUntil(() -> true);
    }

    private Dialog waitForDialog(String title) throws Exception {
        // Waits for a showing dialog whose shown texts include the title, because the latest
        // dialog may still be an earlier or loading one.
        host.runUntil(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains(title));
        return ShadowDialog.getLatestDialog();
    }

    private List<String> close(Dialog dialog) throws Exception {
        // The texts are captured before the OK click dismisses the dialog.
        List<String> shown = texts(dialog);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it: removed, the next
        // showDialog prepares it again as Android does
        screen().removeDialog(2);
        host.runUntil(() -> true);
        return shown;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads one byte at a time until -1, which is enough for the small bundled assets.
            for (int b = stream.read(); b != -1; b = stream.read()) out.write(b);
            return out.toByteArray();
        }
    }

    private String sharedText() {
        // Consumes the next started activity, so consecutive calls return the share intents in the
        // order they were sent.
        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListShowsTheArraysTracksAndRefreshExpandsItWithTheSpinnerShownThenHidden() throws Exception {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        assertEquals(Arrays.asList(TRACKS), titles);
        assertTrue(texts(list(), new ArrayList<>()).containsAll(Arrays.asList("Tone A", "Tone E", "Tone E, low")));

        // without a saved list the screen had it expanded, with the spinner up meanwhile
        assertTrue(spinnerShown);
        assertFalse(option(R.id.refresh).isActionViewExpanded());

        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The action view expands at once on the tap. The expand request is queued as the next
        // started service and is not delivered until runUntil.
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        // Delivering that request and running the looper must collapse the view again with the
        // full list kept.
        host.runUntil(() -> !option(R.id.refresh).isActionViewExpanded());
        assertEquals(TRACKS.length, list().getAdapter().getItemCount());
    }

    @Test
    public void playPausePreviousAndNextReachTheServiceAndTheControlBarFollowsIt() throws Exception {
        AudioService service = host.audioService;
        click(R.id.play);
        // Each click runs only one round, so playback is awaited separately before the control bar
        // is checked.
        host.runUntil(service::isPlaying);
        assertEquals(0, service.trackIndex);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        click(R.id.pause);
        host.runUntil(service::isPaused);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // paused, the time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.next);
        // Next moves from index 0 to 1, and previous moves back to 0; each waits for playback to
        // resume.
        host.runUntil(() -> service.isPlaying() && (service.trackIndex == 1));
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        host.runUntil(() -> service.isPlaying() && (service.trackIndex == 0));
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void aRowTapPlaysItsTrackAndTheOptionsStopItAndGoToTheCurrentTrack() throws Exception {
        AudioService service = host.audioService;
        // Before anything has played, going to the current track only shows a toast.
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // Cleared so the later assertNull proves that going to a playing track shows no toast.
        ShadowToast.reset();
        ((LinearLayoutManager) list().getLayoutManager()).findViewByPosition(1).performClick();
        host.runUntil(() -> service.isPlaying() && (service.trackIndex == 1));
        assertEquals("Tone E", text(R.id.track_title));
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // Scrolls to the end until row 1 leaves the top, so bringing it back can only come from
        // the option.
        list().scrollToPosition(TRACKS.length - 1);
        host.runUntil(() -> rows.findFirstVisibleItemPosition() > 1);
        choose(R.id.goto_current_track);
        host.runUntil(() -> rows.findViewByPosition(1) != null);
        assertNull(ShadowToast.getLatestToast());

        choose(R.id.stop);
        host.runUntil(service::isStopped);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping brings back the play button and resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndSurviveARestart() throws Exception {
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        ImageView play = (ImageView) view(R.id.play);
        // An indicator that is off is tinted differently from the play button, and once it is on,
        // its tint matches.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // Repeating one track swaps the repeat icon for its repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

        // A full teardown and fresh launch, after which the new screen must show the chosen modes
        // as icons, tints and checked options.
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertNotEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        assertTrue(option(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheDialogAndListPositionSurviveARotation() throws Exception {
        DataSource tone = asset("tone_440.wav");
        // Tags are keyed by the asset's data source, so a retriever opened on tone_440.wav returns
        // them.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        contextMenu(0, "Track info");
        List<String> shown = texts(waitForDialog("Ann Artist"));
        // Texts in hierarchy order: dialog title, track name, label and value pairs, the
        // description, then the OK button.
        assertEquals(Arrays.asList("Track info", "Tone A", "Artist", "Ann Artist", "Album", "Tones", "Year", "2020",
                "Description", "One second of a 440 Hz tone, bundled with the app.", "OK"), shown);
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        // Row 2 at the top gives a list position the rotation must keep.
        host.runUntil(() -> ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 2);

        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change recreates the activity, so controller.get() now returns the new
        // screen.
        controller.configurationChange();
        // Robolectric recreates the screen without showing its window, as Android does
        controller.visible();
        host.runUntil(() -> ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 2);
        // Robolectric's activity leaves restoring managed dialogs out: shown as Android restores it
        assertTrue(screen().showingTrackInfo);
        // Dialog id 2 is the track info dialog, the same id that close removes.
        screen().showDialog(2);
        assertEquals(shown, texts(ShadowDialog.getLatestDialog()));

        // turned while the tags are read, the new screen reads them again, with its list still loading
        close(ShadowDialog.getLatestDialog());
        // The paused executor holds the tag lookups until runAll, so the rotation below happens
        // while the lookup is still pending.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        contextMenu(0, "Track info");
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        controller.visible();
        // Dialog id 3 is the progress dialog shown while the tags load.
        screen().showDialog(3);
        // Runs the held lookups only after the rotation, and the final dialog must match the one
        // shown before it.
        lookups.runAll();
        assertEquals(shown, texts(waitForDialog("Ann Artist")));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageOnceItFailsNotAgainAndWithoutATrackAToast() throws Exception {
        // Row 3 is the live stream, whose Station section comes from a status page served by the
        // loopback host.
        contextMenu(3, "Track info");
        Dialog info = waitForDialog("Station");
        assertTrue(texts(info).contains("Loopback Radio\n\nTone G"));
        assertTrue(texts(info).contains("On the air\nListeners: 1 (1 unique)\nPeak listeners: 2\n"
                + "Maximum listeners: 32\nBitrate: 64 kbit/s"));
        close(info);

        // With the page removed, the server answers 404, so the lookup fails and no Station
        // section is shown.
        byte[] statusPage = host.pages.remove("/7.html");
        contextMenu(3, "Track info");
        assertFalse(close(waitForDialog("Loopback Radio")).contains("Station"));
        // The failing stream's URL is remembered. Its host and port do not matter, since the proxy
        // sends every request to the loopback server.
        assertEquals("http://127.0.0.1:8000/live.wav", screen().lastBadHtml);
        // the stream that failed is not asked again
        host.pages.put("/7.html", statusPage);
        contextMenu(3, "Track info");
        assertFalse(close(waitForDialog("Loopback Radio")).contains("Station"));
        // and the control bar follows the service again once the dialog is closed
        click(R.id.play);
        host.runUntil(host.audioService::isPlaying);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        screen().showDialog(3);
        // Showing the progress dialog with no track chosen ends in this toast.
        host.runUntil(() -> "Could not get the selected track".equals(ShadowToast.getTextOfLatestToast()));
        // the progress dialog is removed, which on Android dismisses it (Robolectric only forgets it)
        assertNull(shadowOf(screen()).getDialogById(3));
    }

    @Test
    public void setAsRingtoneCopiesTheTrackAsTheDefaultWithBothPermissionsAndNotWithoutThem() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as ringtone");
        // Waits until the app has set the copied tone as the default ringtone.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor sound = host.app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals(1, sound.getInt(sound.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            // The copy is marked as a ringtone and placed in the ringtones folder, and the next
            // assertion checks that it holds the asset byte for byte.
            assertEquals(Environment.DIRECTORY_RINGTONES, sound.getString(sound.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
        assertArrayEquals(read(host.app.getAssets().open("tone_440.wav")), read(host.app.getContentResolver().openInputStream(ringtone)));

        // With settings writes refused through app ops, the notification choice shows a dialog,
        // and its OK opens the system write-settings screen for this package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(host.app));
        contextMenu(1, "Set as notification sound");
        close(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.galrivio.naserqatmi"), settings.getData());
        // Cancelling that screen must leave the notification sound unset, as checked below.
        shadowOf(screen()).receiveResult(settings, Activity.RESULT_CANCELED, null);

        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Now settings may be written but storage may not, and the storage permission request is
        // answered with a denial.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, "Set as alarm sound");
        int request = shadowOf(screen()).getLastRequestedPermission().requestCode;
        screen().onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.runUntil(() -> true);
        // After the denial, no service is started and neither default is set.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrackFromTheContextMenuAndThePlayingOneFromTheOptionsMenu() throws Exception {
        contextMenu(1, "Share");
        // From a row, the text names that row's title and file. From the options menu, it names
        // the playing track, or the app when nothing plays.
        assertEquals("Listening to Tone E tone_660.wav", sharedText());
        choose(R.id.share);
        assertEquals("Listening to Naser Qatmi", sharedText());
        click(R.id.play);
        host.runUntil(host.audioService::isPlaying);
        choose(R.id.share);
        assertEquals("Listening to Tone A tone_440.wav", sharedText());
    }
}
