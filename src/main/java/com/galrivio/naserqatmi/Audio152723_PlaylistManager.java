package com.galrivio.naserqatmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, expanding and saving of Playlists. The save and expand
 * actions work on the {@link Playlist} held in this manager's static current
 * playlist field.
 * <p>
 * Call {@link #isExpanding} or {@link #isLoadingOrExpanding} to find out whether
 * this manager is expanding or loading. These read the last status stored in
 * the shared preferences.
 */
public class Audio152723_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives each service instance. It is set by LOAD and EXPAND results
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand runs on the main thread and sets the cancel state, while
	 * onHandleIntent uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true. Once it is set, later LOAD and EXPAND intents handled by this
	 * instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audio152723_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio152723_PlaylistManager");
	}

	/**
	 * Creates a new load Intent.
	 *
	 * @param context Context to build the Intent in.
	 * @param playlistFileName Name of the file from which to load the
	 *		Playlist.
	 * @return Intent to load the specified Playlist.
	 */
	/* package */ static Intent createLoadIntent(
		final Context context,
		final String playlistFileName)
	{
		final Intent loadIntent =
			new Intent("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.LOAD", null, context,
				Audio152723_PlaylistManager.class);

		loadIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", playlistFileName);
		// 0 means no age limit. Without this extra, onHandleIntent would apply its default of
		// 86400000 ms.
		loadIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return loadIntent;
	}

	/**
	 * Loads the {@link Playlist} stored in a particular file.
	 *
	 * @param playlistFileName Name of file from which to load the Playlist.
	 * @param maxAgeMillis Maximum age of the file; 0 or less for no limit.
	 * @return The loaded Playlist, or <code>null</code> if the file couldn't
	 *		be found / loaded, or if the maximum age of
	 *		<code>maxAgeMillis</code>
	 *		was exceeded.
	 */
	private Playlist loadPlaylist(
		final String playlistFileName,
		final long maxAgeMillis)
	{
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (loader == null)
		{
			return null;
		}

		try
		{
			// Taken before readFile, so the time spent reading is not added to the file's age.
			final long now = System.currentTimeMillis();

			loader.readFile(this, playlistFileName);

			if (loader.isCancelled() || loader.isBusy())
			{// File loading was interrupted / cancelled
				// Returns without setting a status. onHandleIntent then reports CANCELLED_LOADING
				// or, for a read left busy alone, PLAYLIST_NOT_LOADED with status still LOADING.
				return null;
			}
			else
			{
				final long age = now - loader.timestamp;

				// With a limit of 0 or less, any age is accepted. A negative age means the
				// timestamp is later than now, and that also counts as stale. For example, with a
				// limit of 86400000, a file written 90000000 ms ago is stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{// File is too old
					setStatus(PlaylistStatus.STALE);

					return null;
				}
			}

			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before onHandleIntent makes this the current playlist.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (final FileNotFoundException e)
		{
			// This catch must come before IOException because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Gets the status of the Playlist manager operation last stored in the
	 * specified context's preferences.
	 *
	 * @param context The Context whose preferences hold the status.
	 * @return The status of the manager's last operation, or
	 *		PlaylistStatus.UNKNOWN if no status has been stored.
	 */
	/* package */ static PlaylistStatus getStatus(final ContextWrapper context)
	{
		final SharedPreferences preferences =
			context.getSharedPreferences("com.galrivio.naserqatmi.Audio152723.PlaylistManager", MODE_PRIVATE);

		// The stored string must be a PlaylistStatus name, or valueOf throws
		// IllegalArgumentException. saveStatus writes name(), so the value round-trips.
		if (preferences != null && preferences.contains("STATUS"))
		{
			return PlaylistStatus.valueOf(
				preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return PlaylistStatus.UNKNOWN;
	}

	/**
	 * Gets the PlaylistManager's action namespace prefix.
	 *
	 * @return The action namespace prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.galrivio.naserqatmi.Audio152723.PlaylistManager.";
	}

	/**
	 * Sets a new current Playlist for the app.
	 *
	 * @param playlist The new Playlist that becomes the current one.
	 */
	/* package */ static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a particular {@link Playlist} to disk.
	 *
	 * @param playlist Playlist to save to disk.
	 * @param playListFileName Filename with which to save the Playlist. If
	 * 		<code>null</code> or an empty string, no saving will occur.
	 */
	private void savePlaylist(final Playlist playlist, final String
		playListFileName)
	{
		// A null or empty filename counts as ERROR_SAVING. The error broadcast omits the filename
		// extra when it is null.
		if (playlist == null || playListFileName == null ||
			"".equals(playListFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playListFileName, null);
		}
		else
		{// We have a Playlist to save and a filename
			setStatus(PlaylistStatus.SAVING);

			// The loader now holds the writer. onDestroy does not cancel it while the status is
			// SAVING.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.writeFile(this, playListFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playListFileName);
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playListFileName, null);
			}
		}
	}

	/**
	 * Sets a new load/save status. Updates the status field and saves the
	 * status to SharedPreferences so that it can be accessed by e.g. the UI
	 * thread.
	 *
	 * @param newStatus new load/save status.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// broadcastError reads this field for its STATUS extra, so the status must be set before
		// any error broadcast.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Builds and sends a broadcast indicating that the manager successfully
	 * saved a playlist.
	 *
	 * @param playlistFileName Name of file in to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(final String playlistFileName)
	{
		final Intent broadcast = new Intent();

		broadcast.setAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", playlistFileName);

		// LocalBroadcastManager only reaches receivers registered in this process.
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves the current status string into preferences.
	 *
	 * @param statusKey Key under which to save the status.
	 * @param newStatus Status value to store in preferences.
	 */
	private void saveStatus(final String statusKey, final PlaylistStatus
		newStatus)
	{
		final SharedPreferences preferences =
			getSharedPreferences("com.galrivio.naserqatmi.Audio152723.PlaylistManager", MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(statusKey, newStatus.name());
				// commit() writes synchronously, so getStatus called from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Builds and sends a broadcast indicating that the manager encountered a
	 * problem. Only the extras relevant to the type of error being signalled
	 * will be added. Pass <code>null</code> as any of the parameters that won't
	 * be needed.
	 *
	 * @param playlistFileName Name of file to which the playlist is being
	 *		written, or
	 *		<code>null</code> to omit.
	 * @param playlistId Id of playlist when an error occurred, or
	 *		<code>null</code> to omit.
	 */
	private void broadcastError(
		final String playlistFileName,
		final String playlistId)
	{
		final Intent broadcast = new Intent();

		broadcast.setAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.STATUS", status.name());

		if (playlistFileName != null)
		{
			broadcast.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", playlistFileName);
		}

		if (playlistId != null)
		{
			broadcast.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Gets the current Playlist.
	 *
	 * @return The <code>Playlist</code> most recently loaded or expanded by any
	 *		PlaylistManager instance, or <code>null</code> if no Playlists have
	 *		yet been
	 *		loaded.
	 */
	/* package */ static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Whether the last stored status of the specified <code>Context</code> is
	 * expanding a {@link Playlist}.
	 *
	 * @return <code>true</code> if the stored status is expanding;
	 *		<code>false</code> otherwise.
	 */
	/* package */ static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the last stored status of the specified <code>Context</code> is
	 * loading or expanding a {@link Playlist}.
	 *
	 * @return <code>true</code> if the stored status is loading or expanding;
	 *		<code>false</code> otherwise.
	 */
	/* package */ static boolean isLoadingOrExpanding(final ContextWrapper
		context)
	{
		final PlaylistStatus managerStatus = getStatus(context);
		return managerStatus == PlaylistStatus.LOADING || managerStatus ==
			PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the last stored status of the specified <code>Context</code> is
	 * saving or expanding a {@link Playlist}.
	 *
	 * @return <code>true</code> if the stored status is saving or expanding;
	 *		<code>false</code> otherwise.
	 */
	/* package */ static boolean isSavingOrExpanding(final ContextWrapper
		context)
	{
		final PlaylistStatus managerStatus = getStatus(context);
		return managerStatus == PlaylistStatus.SAVING || managerStatus ==
			PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Skipped while saving, so a write that has started always runs to the end.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isReading() || loader.isWriting())
			{// PlaylistManager was loading before being destroyed, set the
				// cancelled state so its thread exits
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{// PlaylistManager was expanding before being destroyed, cancel
				// it so its thread exits
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent.getStringExtra
					("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME");

				// The default when the extra is absent is one day: 24 × 60 × 60 × 1000 = 86400000
				// ms.
				final long maxAgeMillis =
					intent.getLongExtra("com.galrivio.naserqatmi.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000l);

				if (playlistFileName == null || "".equals(playlistFileName))
				{// Need a valid filename at all times
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);

					return; // Invalid filename specified
				}

				final Playlist playlist =
					loadPlaylist(playlistFileName, maxAgeMillis);

				// Checked after loading, so a load that has finished but was cancelled meanwhile
				// is still reported as cancelled. An expander left from an earlier EXPAND on this
				// instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander
					!=
					null && expander.isCancelled()))
				{// Load was cancelled in the interval between loading
					// completion and now
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				}
				else if (playlist == null)
				{// Playlist wasn't loaded
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the read was interrupted.
					final Intent failure = new Intent();

					failure.setAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					failure.addCategory(Intent.CATEGORY_DEFAULT);
					failure.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.STATUS", status.name());
					failure.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", playlistFileName);

					localBroadcastManager.sendBroadcast(failure);
				}
				else if (playlist != null)
				{// Playlist was loaded, tell the world
					final Intent success = new Intent();

					success.setAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_LOADED");
					success.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before the broadcast goes out, so receivers calling getCurrentPlaylist
					// get the new playlist.
					currentPlaylist = playlist; // Make the loaded Playlist the
					// current one

					success.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME",
						playlistFileName);
					success.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					localBroadcastManager.sendBroadcast(success);
				}
			}
			else if ("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// A snapshot of the static field. A later setCurrentPlaylist does not change the
				// playlist being expanded.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;

				boolean savePlaylist = false;

				if (playlist == null)
				{// Current Playlist is null for some reason
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				playlistId = playlist.id;

				// Each resource id defaults to 0, which is not a valid resource id. getStringArray
				// would throw Resources.NotFoundException, so all four extras must be supplied.
				final int filesResId =
					intent.getIntExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId =
					intent
					.getIntExtra("com.galrivio.naserqatmi.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId =
					intent.getIntExtra("com.galrivio.naserqatmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);

				final int trackTypesResId =
					intent.getIntExtra("com.galrivio.naserqatmi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);

				final String playlistFileName =
					intent.getStringExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME");

				// A null filename passes this check. Saving is then attempted and reported as
				// ERROR_SAVING.
				if (!"".equals(playlistFileName))
				{// playlistFileName is not empty
					savePlaylist =
						intent.getBooleanExtra(
							"com.galrivio.naserqatmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
				}

				if (cancelled)
				{// PlaylistManager was cancelled in the interval between
					// loading completion and now. Signal that it cancelled and
					// don't expand.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{// Playlist was loaded
					final Resources resources = getResources();

					if (resources != null)
					{// Got resources
						expander =
							new Playlist.PlaylistBuilder(playlist.id,
								playlist.name);

						if (expander != null)
						{// expander is valid
							final String[] playlistFiles =
								resources.getStringArray
									(filesResId);
							final String[] playlistTitles =
								resources.getStringArray(
									titlesResId);

							final String[] playlistDescriptions =
								resources
								.getStringArray(
									descriptionsResId);

							final String[] trackTypes =
								resources
								.getStringArray(
									trackTypesResId);

							// The defaults are copied from the source playlist, so the expanded
							// one keeps the same directories, image extension and track type.
							expander.folder = playlist.folder;
							expander.defaultImagesDir = playlist.defaultImagesDir;
							expander.imageFilesExtension = playlist.imageFilesExtension;
							expander.defaultTrackType = playlist.defaultTrackType;

							expandedPlaylist =
								expander.addTracks(playlistFiles, playlistTitles,
									playlistDescriptions, trackTypes).build();
						}
					}
				}

				// Tested before the result, so a cancelled expansion is reported as cancelled even
				// if build returned a playlist.
				if (expander != null && expander.isCancelled())
				{// Cancelled, so the Playlist can't have been built
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{// We have the expanded Playlist, tell the world
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before the current playlist
					// switches to it.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					final Intent success = new Intent();

					success.setAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					success.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expandedPlaylist;

					success.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.PLAYLIST_ID",
						expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(success);

					if (savePlaylist)
					{// Playlist should be saved
						// Saving runs after the EXPANDED broadcast. The stored status then moves
						// on to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, playlistFileName);
					}
				}
				else
				{// Couldn't build the Playlist, so we have an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE always writes the static current playlist, whichever instance loaded or
				// expanded it.
				setStatus(PlaylistStatus.SAVING);

				final String playlistFileName =
					intent.getStringExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME");

				savePlaylist(getCurrentPlaylist(), playlistFileName);
			}
			else if ("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.CANCEL".equals(action))
			{// Cancel is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// CANCEL is handled here on the main thread. onHandleIntent takes intents one at a
			// time, so there it would only run after the current job.
			if ("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// After the service stops, onDestroy cancels the loader and expander again if they
				// are still started or running.
				stopSelf();
			}
		}

		// The CANCEL intent is still handed to super, so it is also queued. onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
