package com.BeltaVan;

/**
 * The playback service is not part of this code. These two calls are all the playlist manager
 * asks of it: they record which playlist playback is to use, by id.
 */
final class AudioService {
	static volatile String playlistId;

	static void playlistLoaded(Playlist playlist) {
		playlistId = playlist.id;
	}

	/* The expanded playlist keeps the id of the one it was expanded from. */
	static void playlistExpanded(Playlist oldPlaylist) {
		playlistId = oldPlaylist.id;
	}
}
