/*
 * Exercises Audioplayer_1596810289_4296fbb72d_PlaylistManager by building its intents and having
 * the host run them. Each test then checks three things: the broadcasts, the status that
 * readStatus returns from shared preferences, and the static current playlist. Load reads a JSON
 * file from the files directory. Expand rebuilds the current playlist from resource arrays and
 * then saves it. Save writes the current playlist to a file. The current playlist is static state,
 * so the tests set it to null whenever they need none.
 */
package com.BeltaVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The playlist manager through its intents, each handled on the service's own thread as Android
 * delivers it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This prefix differs from the cache service's; EXTRA + "STATUS" carries a LoadStatus name.
     */
    private static final String EXTRA = "com.BeltaVan.PlaylistManager.extra.";
    /**
     * Loaded with no maximum age this text is FRESH, while with MAX_AGE_MILLISECS of 60,000 the
     * test expects STALE.
     */
    private static final String PLAYLIST =
            "{\"id\": \"p1\", \"name\": \"Morning\", \"link\": \"http://host/p1\", \"files\": [\"a.mp3\"], \"timestamp\": 0}";
    private final AppHost host = new AppHost();

    private void write(String filename, String text) throws IOException {
        Files.write(host.app.getFileStreamPath(filename).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void load(String filename) {
        host.run(Audioplayer_1596810289_4296fbb72d_PlaylistManager.buildLoadIntent(host.app, filename));
    }

    private LoadStatus status() {
        return Audioplayer_1596810289_4296fbb72d_PlaylistManager.readStatus(host.app);
    }

    /**
     * valueOf needs the exact enum name and throws on any other string, including a missing extra.
     */
    private static LoadStatus status(Intent broadcast) {
        return LoadStatus.valueOf(broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReadsThePlaylistAndTellsAudioService() throws IOException {
        write("p.json", PLAYLIST);
        load("p.json");
        // One load sets the broadcast id, the stored FRESH status, AudioService.playlistId and the
        // current playlist's fields.
        assertEquals("p1", host.awaitBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        assertEquals("p1", AudioService.playlistId);
        Playlist playlist = Audioplayer_1596810289_4296fbb72d_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://host/p1", playlist.link);
        assertArrayEquals(new String[] {"a.mp3"}, playlist.files);
    }

    @Test
    public void loadReportsAMissingStaleUnreadableOrUnnamedFile() throws IOException {
        // Four distinct failures: a missing file gives NOT_FOUND and a too-old one gives STALE,
        // both through PLAYLIST_NOT_LOADED. Unparseable text gives ERROR_LOADING the same way. An
        // empty filename gives ERROR_LOADING through broadcast.ERROR instead.
        load("none.json");
        assertEquals(LoadStatus.NOT_FOUND, status(host.awaitBroadcast("PLAYLIST_NOT_LOADED")));
        write("old.json", PLAYLIST);
        host.run(Audioplayer_1596810289_4296fbb72d_PlaylistManager.buildLoadIntent(host.app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L));
        assertEquals(LoadStatus.STALE, status(host.awaitBroadcast("PLAYLIST_NOT_LOADED")));
        write("bad.json", "not a playlist");
        load("bad.json");
        assertEquals(LoadStatus.ERROR_LOADING, status(host.awaitBroadcast("PLAYLIST_NOT_LOADED")));
        load("");
        assertEquals(LoadStatus.ERROR_LOADING, status(host.awaitBroadcast("broadcast.ERROR")));
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistFromTheArraysThenSaves() throws IOException {
        write("p.json", PLAYLIST);
        load("p.json");
        // Expanding broadcasts EXPANDED and then SAVED for the given file, stores SAVED as the
        // status, keeps the link and takes the titles from R.array.playlist_titles.
        host.run(host.expandIntent("expanded.json"));
        assertEquals("p1", host.awaitBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", host.awaitBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, status());
        Playlist expanded = Audioplayer_1596810289_4296fbb72d_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://host/p1", expanded.link);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.playlist_titles), expanded.titles);

        // Reloading the saved file must give back the same track types, so expansion survives a
        // save and load round trip.
        load("expanded.json");
        assertArrayEquals(expanded.trackTypes, Audioplayer_1596810289_4296fbb72d_PlaylistManager.getCurrentPlaylist().trackTypes);
    }

    @Test
    public void expandFailsWithoutACurrentPlaylistOrWithArraysThatDoNotLineUp() throws IOException {
        Audioplayer_1596810289_4296fbb72d_PlaylistManager.setCurrentPlaylist(null);
        host.run(host.expandIntent(""));
        assertEquals(LoadStatus.ERROR_EXPANDING, status(host.awaitBroadcast("broadcast.ERROR")));

        write("p.json", PLAYLIST);
        load("p.json");
        // Clearing the recorded broadcasts keeps the earlier ERROR from satisfying the next wait.
        host.broadcasts.clear();
        // A titles array that does not line up with the other arrays makes the expansion fail with
        // ERROR_EXPANDING, and the error still names the current playlist.
        host.run(host.expandIntent("").putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes));
        Intent error = host.awaitBroadcast("broadcast.ERROR");
        assertEquals(LoadStatus.ERROR_EXPANDING, status(error));
        assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() {
        String[] none = {};
        // A playlist expanded from four empty arrays is enough to save and load back under its id.
        Playlist playlist = new Playlist.PlaylistExpander("p2", "Evening").expand(none, none, none, none).build();
        Audioplayer_1596810289_4296fbb72d_PlaylistManager.setCurrentPlaylist(playlist);
        host.run(host.playlistIntent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("saved.json", host.awaitBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        load("saved.json");
        assertEquals("p2", host.awaitBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        Audioplayer_1596810289_4296fbb72d_PlaylistManager.setCurrentPlaylist(null);
        host.run(host.playlistIntent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(LoadStatus.ERROR_SAVING, status(host.awaitBroadcast("broadcast.ERROR")));
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws IOException {
        write("p.json", PLAYLIST);
        Intent[] jobs = {
                Audioplayer_1596810289_4296fbb72d_PlaylistManager.buildLoadIntent(host.app, "p.json"),
                host.expandIntent("")};
        LoadStatus[] cancelled = {LoadStatus.CANCELLED_LOADING, LoadStatus.CANCELLED_EXPANDING};
        // Each job gets a fresh manager that receives CANCEL as start id 1 and the job as start id
        // 2. Waiting for stopSelf with id 2 ensures the job has finished before the test expects
        // exactly one ERROR and the matching stored status.
        for (int i = 0; i < jobs.length; i++) {
            host.broadcasts.clear();
            ServiceController<Audioplayer_1596810289_4296fbb72d_PlaylistManager> manager =
                    Robolectric.buildService(Audioplayer_1596810289_4296fbb72d_PlaylistManager.class).create();
            manager.withIntent(host.playlistIntent("CANCEL")).startCommand(0, 1);
            manager.withIntent(jobs[i]).startCommand(0, 2);
            AppHost.waitFor(() -> shadowOf(manager.get()).getStopSelfId() == 2);
            List<Intent> errors = host.received("broadcast.ERROR");
            assertEquals(1, errors.size());
            assertEquals(cancelled[i], status(errors.get(0)));
            assertEquals(cancelled[i], status());
            manager.destroy();
        }
    }

    @Test
    public void statusReadersFollowTheStoredStatus() {
        // Before anything is stored, the status reads as UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, status());
        SharedPreferences preferences = host.app.getSharedPreferences(
                "com.BeltaVan.Audioplayer_1596810289_4296fbb72d.PlaylistManager", 0);
        // Writing the status straight into the manager's preferences tests the readers alone.
        // LOADING counts as loading and EXPANDING counts for both helpers that include it, while
        // SAVING counts only as saving.
        preferences.edit().putString("STATUS", LoadStatus.LOADING.name()).commit();
        assertTrue(Audioplayer_1596810289_4296fbb72d_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audioplayer_1596810289_4296fbb72d_PlaylistManager.isSavingOrExpanding(host.app));
        preferences.edit().putString("STATUS", LoadStatus.SAVING.name()).commit();
        assertTrue(Audioplayer_1596810289_4296fbb72d_PlaylistManager.isSavingOrExpanding(host.app));
        assertFalse(Audioplayer_1596810289_4296fbb72d_PlaylistManager.isExpanding(host.app));
        preferences.edit().putString("STATUS", LoadStatus.EXPANDING.name()).commit();
        assertTrue(Audioplayer_1596810289_4296fbb72d_PlaylistManager.isExpanding(host.app));
        assertTrue(Audioplayer_1596810289_4296fbb72d_PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
