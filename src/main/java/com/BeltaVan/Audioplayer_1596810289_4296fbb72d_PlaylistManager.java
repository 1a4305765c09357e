/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a local broadcast, and stores the latest LoadStatus in private SharedPreferences.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through a
 * Playlist.PlaylistLoader and checks its age. EXPAND rebuilds the current playlist from four
 * string-array resources through a Playlist.PlaylistExpander, then may save it. SAVE writes the
 * current playlist. The static currentPlaylist is replaced on each successful load or expansion.
 * CANCEL is handled in onStartCommand, which runs on the main thread, so it can flag a running job
 * through the volatile fields.
 */
package com.BeltaVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596810289_4296fbb72d_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.BeltaVan";
	private static final String PACKAGENAME =
			"com.BeltaVan.Audioplayer_1596810289_4296fbb72d.PlaylistManager";
	private static final String ACTIONPREFIX =
			"com.BeltaVan.Audioplayer_1596810289_4296fbb72d.PlaylistManager.";
	public static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
			ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTIONPREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Key under which the last status is kept in SharedPreferences. */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by all instances and static callers; written by sendPlaylistLoaded,
	 * sendPlaylistExpanded and setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/* Default max age of a loaded playlist, in milliseconds. */
	private static final long DEFAULTMAXAGE = 1000 * 60 * 60 * 24;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread; setStatus also
	 * mirrors it into SharedPreferences for readStatus.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy on the main thread can cancel a
	 * load, save or expansion that onHandleIntent is still running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Makes an intent that makes the PlaylistManager load the given playlist file and
	 * broadcast the result locally.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// Explicit intent addressed to this service; because the max age extra is set to 0 below,
		// loads started this way skip the age check instead of using DEFAULTMAXAGE.
		Intent intent =
				new Intent(ACTION_LOAD, null, context,
						Audioplayer_1596810289_4296fbb72d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		/* Maximum age in milliseconds. 0 disables the age check. */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1596810289_4296fbb72d_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1596810289_4296fbb72d_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every send method broadcasts through it;
		// onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true to other
				// components while the file is read.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (one day) applies only when the extra is absent;
				// buildLoadIntent always puts 0.
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULTMAXAGE);
				// A null filename gives an error broadcast with no filename extra, since sendError
				// skips nulls; an empty one is put as is.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(LoadStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even a non-null playlist is then not
					// broadcast and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						/* Cancelled before done loading or while expanding. */
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (newPlaylist != null) {
						sendPlaylistLoaded(newPlaylist, filename);
					} else {
						// Here status holds NOT_FOUND, STALE or ERROR_LOADING as set by
						// loadPlaylist, and sendPlaylistNotLoaded forwards it in EXTRA_STATUS.
						sendPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// playlist in the middle of this expansion.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					// All four IDs must name string-array resources; an absent extra yields 0.
					int filesResID =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter =
							!"".equals(filename) &&
									intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, false);
					// Sees only a cancel that arrived before expansion starts; a cancel during
					// expand is caught through expander.isCancelled below.
					if (cancelled) {
						/* Cancelled before starting to expand. */
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylist.id);
					} else {
						/* Expand the playlist and create a new one with that. */
						Resources res = this.getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander =
									new Playlist.PlaylistExpander(oldPlaylist.id,
											oldPlaylist.name);
							if (expander != null) {
								String[] files =
										res.getStringArray(filesResID);
								String[] titles =
										res.getStringArray(titlesResID);
								String[] descriptions =
										res.getStringArray(
												descriptionsResID);
								String[] trackTypes =
										res.getStringArray(trackTypesResID);
								// Copies the link and folder fields so the expanded playlist keeps
								// the old playlist's locations.
								expander.link = oldPlaylist.link;
								expander.folder = oldPlaylist.folder;
								expander.localDataFolder = oldPlaylist.localDataFolder;
								expander.localPlaylistFolder = oldPlaylist.localPlaylistFolder;
								newPlaylist =
										expander
												.expand(files,
														titles,
														descriptions,
														trackTypes)
												.build();
							}
						}
					}
					// Checked before the result, so an expansion cancelled midway is discarded
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						/* Cancelled while expanding. */
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylist.id);
					} else if (newPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.playlistExpanded(oldPlaylist);
						sendPlaylistExpanded(newPlaylist);
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendError(null, oldPlaylist.id);
					}
				} else {
					// There is no loaded playlist to expand, so the error carries neither filename
					// nor playlist id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// currentPlaylist may be null; savePlaylist turns a null playlist or filename into
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}

	/* Return the Playlist loaded by loadPlaylist, or null if it failed to load. */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist newPlaylist = null;
		// Assigned before load so a CANCEL handled in onStartCommand can set this loader's state
		// to CANCELLED while it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from loader.timestamp to the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader sets no status here; a FAILED one sets ERROR_LOADING. Both
				// return null.
				if (!loader.isCancelled() &&
						!(loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
					/* No exception = playlist found. */
					long age = now - loader.timestamp;
					// A maxAge of 0 or less disables the check, and a negative age counts as
					// stale. Example: maxAge 86,400,000 and age 90,000,000 gives STALE and a null
					// result.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						newPlaylist = new Playlist(loader, this);
						setStatus(LoadStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation.
						AudioService.playlistLoaded(newPlaylist);
					} else {
						/* The playlist was older than maxAge. */
						setStatus(LoadStatus.STALE);
					}
				} else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileMissing) {
				// Caught ahead of IOException because FileNotFoundException is its subclass, which
				// gives a missing file its own NOT_FOUND status.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ACTION_PLAYLIST_LOADED);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before the broadcast, so receivers calling
		// getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		sendIntent.putExtra(EXTRA_FILENAME, filename);
		sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(sendIntent);
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(sendIntent);
	}

	private void sendPlaylistNotLoaded(String filename) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The enum name travels as a string; receivers can turn it back with LoadStatus.valueOf,
		// as readStatus does.
		sendIntent.putExtra(EXTRA_STATUS, status.name());
		sendIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(sendIntent);
	}

	/**
	 * Each identifying extra is added only when non-null, so receivers must check for its
	 * presence.
	 */
	private void sendError(String filename, String playlistID) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ACTION_ERROR);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			sendIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(sendIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches a job already running in onHandleIntent; the CANCEL intent itself later does
			// nothing there.
			if (ACTION_CANCEL.equals(action)) {
				/* Set a flag so that onHandleIntent sees the cancellation. */
				cancelled = true;
				if (loader != null) {
					loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		/*
		 * Cancel a running load unless saving, and cancel a running expansion.
		 */
		if (status != LoadStatus.SAVING && loader != null
				&& (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
						loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
			// Skipped while status is SAVING, because the loader field then holds the saving
			// loader made by savePlaylist.
			loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Only a pending or running expander is cancelled; a finished one is left alone.
		if (expander != null
				&& (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
						|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(LoadStatus status) {
		// The field serves onDestroy and sendError in this instance; the preference copy serves
		// the static readers.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, LoadStatus status) {
		// Same preferences file that readStatus opens. commit writes synchronously, which is
		// acceptable here because this runs on the worker thread.
		SharedPreferences prefs = getSharedPreferences(PACKAGENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename each fail with ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			/* Failed to save */
			setStatus(LoadStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// Reuses the loader field, so a CANCEL or onDestroy sees this saving loader rather
			// than the last loading one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ACTION_PLAYLIST_SAVED);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(sendIntent);
	}

	/* ---------------------------------------------------------------- */
	/* STATIC METHODS */
	/* ---------------------------------------------------------------- */

	/**
	 * Get the status of the last operation from SharedPreferences.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		// Returned unchanged when no status has been stored yet.
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PACKAGENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a LoadStatus
			// constant name.
			status =
					LoadStatus.valueOf(prefs.getString(PREF_STATUS,
							LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The prefix common to all PlaylistManager actions.
	 */
	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	/**
	 * Get the playlist last loaded from PlaylistManager.
	 */
	static Playlist getCurrentPlaylist() {
		// Plain static access with no synchronization; callers on other threads may briefly see an
		// older playlist.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Return a boolean indicating whether a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, not the field, so it works from any component without a
		// service instance.
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * Return a boolean indicating whether a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING ||
				status == LoadStatus.EXPANDING;
	}

	/**
	 * Return a boolean indicating whether a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING ||
				status == LoadStatus.EXPANDING;
	}
}
