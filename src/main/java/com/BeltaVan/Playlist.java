package com.BeltaVan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * A playlist: its id, name, link and folders, and its tracks as four arrays that line up (file,
 * title, description and track type). PlaylistLoader reads and writes it in the app's files dir,
 * as one JSON object with the time it was saved; PlaylistExpander builds it from the four arrays.
 */
public class Playlist {
	String id = "";
	String name = "";
	String link = "";
	String folder = "";
	String localDataFolder = "";
	String localPlaylistFolder = "";
	String[] files = {};
	String[] titles = {};
	String[] descriptions = {};
	String[] trackTypes = {};

	private Playlist() {
	}

	/* The playlist that the loader read. */
	Playlist(PlaylistLoader loader, Context context) {
		JSONObject data = loader.data;
		id = data.optString("id");
		name = data.optString("name");
		link = data.optString("link");
		folder = data.optString("folder");
		localDataFolder = data.optString("localDataFolder");
		localPlaylistFolder = data.optString("localPlaylistFolder");
		files = strings(data.optJSONArray("files"));
		titles = strings(data.optJSONArray("titles"));
		descriptions = strings(data.optJSONArray("descriptions"));
		trackTypes = strings(data.optJSONArray("trackTypes"));
	}

	private static String[] strings(JSONArray array) {
		String[] strings = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.optString(i);
		}
		return strings;
	}

	private JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id).put("name", name).put("link", link)
				.put("folder", folder).put("localDataFolder", localDataFolder)
				.put("localPlaylistFolder", localPlaylistFolder)
				.put("files", new JSONArray(Arrays.asList(files)))
				.put("titles", new JSONArray(Arrays.asList(titles)))
				.put("descriptions", new JSONArray(Arrays.asList(descriptions)))
				.put("trackTypes", new JSONArray(Arrays.asList(trackTypes)));
	}

	/**
	 * Loads a playlist file (PlaylistLoader()) or saves a playlist (PlaylistLoader(playlist)).
	 */
	static class PlaylistLoader {
		enum LoaderState {
			PENDING, RUNNING, CANCELLED, FAILED, FINISHED
		}

		volatile LoaderState state = LoaderState.PENDING;
		/* When the playlist was saved. */
		long timestamp;
		JSONObject data;
		private final Playlist playlist;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the file line by line and stops when the state is set to CANCELLED. Throws
		 * FileNotFoundException when the file is missing, IOException when it can't be read.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
				for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
					text.append(line).append('\n');
				}
				if (!isCancelled()) {
					data = new JSONObject(text.toString());
					timestamp = data.getLong("timestamp");
					state = LoaderState.FINISHED;
				}
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/* Writes the playlist with the time of saving. */
		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			timestamp = System.currentTimeMillis();
			try (Writer writer = new OutputStreamWriter(
					context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
				writer.write(playlist.toJson().put("timestamp", timestamp).toString(2));
				state = LoaderState.FINISHED;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist with the given id and name from four arrays that line up.
	 */
	static class PlaylistExpander {
		enum ExpanderState {
			PENDING, RUNNING, CANCELLED, FAILED, FINISHED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		String link = "";
		String folder = "";
		String localDataFolder = "";
		String localPlaylistFolder = "";
		private final Playlist playlist = new Playlist();

		PlaylistExpander(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
				if (titles.length != files.length || descriptions.length != files.length
						|| trackTypes.length != files.length) {
					state = ExpanderState.FAILED;
				} else {
					playlist.files = files;
					playlist.titles = titles;
					playlist.descriptions = descriptions;
					playlist.trackTypes = trackTypes;
					state = ExpanderState.FINISHED;
				}
			}
			return this;
		}

		/* The new playlist, or null when it was cancelled or the arrays did not line up. */
		Playlist build() {
			if (state != ExpanderState.FINISHED) {
				return null;
			}
			playlist.link = link;
			playlist.folder = folder;
			playlist.localDataFolder = localDataFolder;
			playlist.localPlaylistFolder = localPlaylistFolder;
			return playlist;
		}
	}
}
