/*
 * Exercises the player's Track info long-press dialog for bundled, downloaded and live-stream
 * tracks, plus the parser for SHOUTcast v1 status pages. Each test gets a fresh player with bound
 * services and a running MediaHost. showTrackInfo waits through Services.await until the progress
 * dialog (id 3) is gone and the info dialog (id 2) exists. Tags come from
 * ShadowMediaMetadataRetriever entries keyed by data source, and stream status comes from the
 * host, whose hit counter shows whether the status page was fetched. choose, shared with
 * RingtoneTest, drives the context menu by entry title.
 */
package com.ixlerel.dev14664.app744123;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.MediaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * REMOTE must equal a playlist URL, and the retriever entries below are keyed by it.
     */
    private static final String REMOTE = "http://localhost:8765/media/remote.wav";
    private static final String STREAM = "http://localhost:8765/stream";

    private MediaHost host;
    /**
     * Kept so tests can recreate the activity; player() reads the current instance, including
     * after a recreate.
     */
    private ActivityController<Audioplayer_1589697056_82aea3f378> controller;

    @Before
    public void setUp() {
        Services.reset();
        host = MediaHost.start(MediaHost.DEFAULT_PORT);
        controller = Services.startPlayer(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Long press, Track info: progress, then the title and the tag sections that have a value; kept across a rotation. */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void trackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        // a bundled track's tags come from its asset, told apart here by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // openFd gives the asset's file descriptor, offset and length within the package; together
        // these form the data source key the retriever looks up.
        AssetFileDescriptor asset = player().getAssets().openFd("Audioplayer_1589697056_82aea3f378/playlist_5/morning_tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Only the year is set for this track, so the artist section stays hidden.
        Dialog bundled = showTrackInfo("morning_tone.wav");
        assertEquals("Morning Tone", text(bundled, R.id.title_text));
        assertEquals("2020", text(bundled, R.id.year_text));
        assertEquals(View.GONE, bundled.findViewById(R.id.artist_heading).getVisibility());

        // These entries are found only if the retriever is given the REMOTE URL string as its data
        // source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        Dialog info = showTrackInfo(REMOTE);
        assertEquals("Remote Sample", text(info, R.id.title_text));
        assertEquals("Stand-in Band", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("A file fetched from the network", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        View scroll = info.findViewById(R.id.scrollview);
        // Scroll offset 25 must carry over the recreate and is checked on the new dialog.
        scroll.scrollTo(0, 25);
        assertEquals(25, scroll.getScrollY());
        controller.recreate();
        // the platform shows a managed dialog again after a restart; Robolectric keeps none
        player().showDialog(2);
        // idleFor advances the main clock by 100 ms, so delayed work runs as well as work that is
        // already due before the new dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog restored = shadowOf(player()).getDialogById(2);
        // A new dialog object that is showing, with the title, artist and scroll offset carried
        // over.
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Remote Sample", text(restored, R.id.title_text));
        assertEquals("Stand-in Band", text(restored, R.id.artist_text));
        assertEquals(25, restored.findViewById(R.id.scrollview).getScrollY());
    }

    /** A live stream shows its status lines from the host's 7.html, and the song title under the track's title. */
    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        host.setSongTitle("Artist, Band & Co - Song");
        // Reading the stream to its end leaves one listener that has already gone, which the
        // host's status reports as 0 current, 1 unique and a peak of 1.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.readAllBytes();
        }
        Dialog info = showTrackInfo(STREAM);
        // The lines are joined with the platform line separator, so the expected text is built
        // with it too.
        String nl = System.getProperty("line.separator");
        // The track's title, a blank line, then the song title from the status page.
        assertEquals("Stand-in Radio" + nl + nl + "Artist, Band & Co - Song", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 0 (1 unique)" + nl + "Peak listeners: 1" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // Showing the dialog makes exactly one status request.
        assertEquals(1, host.hits("/7.html"));
    }

    /** A failing status page shows the basic info, and that URL is not asked again, even after a rotation. */
    @Test
    public void failingStatusPageShowsBasicInfoAndIsNotFetchedAgain() {
        // With the status page failing the dialog still appears, showing only the basic fields.
        host.setFailing("/7.html", true);
        Dialog info = showTrackInfo(STREAM);
        assertEquals("Stand-in Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream", text(info, R.id.description_text));
        assertEquals(1, host.hits("/7.html"));

        host.setFailing("/7.html", false);
        // Even after the host recovers and the activity is recreated, hits stays at 1, so the
        // failed URL is remembered across the restart.
        info.cancel();
        controller.recreate();
        // Delivers the starts the recreated activity made.
        Services.deliver();
        info = showTrackInfo(STREAM);
        assertEquals("Stand-in Radio", text(info, R.id.title_text));
        assertEquals(1, host.hits("/7.html"));
    }

    /** Cancelling the progress dialog stops the fetch and nothing is shown. */
    @Test
    public void cancellingTheProgressShowsNothing() {
        // Holds the AsyncTask work instead of running it, so the cancel happens before the fetch
        // starts.
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        choose(player(), indexOf(STREAM), "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        Services.idle();
        // The held fetches run only after the cancel; the host is never hit and no info dialog
        // appears.
        fetches.forEach(Runnable::run);
        Services.idle();
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest one, so no other dialog was shown.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, host.hits("/7.html"));
        assertFalse(player().showingTrackInfo);
    }

    /** A restart while a bundled track's info is fetched, before the playlist is read again, still shows its info. */
    @Test
    public void restartWhileABundledTracksInfoIsFetched() {
        // The executor drops the fetch completely, so the info can only come from what the
        // recreated activity does itself.
        ShadowPausedAsyncTask.overrideExecutor(fetch -> { });
        assertTrue(choose(player(), 0, "Track info"));
        controller.recreate();
        // the platform prepares a managed dialog again after a restart; Robolectric keeps none
        player().showDialog(3);
        Services.idle();
        // Dialog 2 on the new player holds the bundled track's title even though the first fetch
        // never ran.
        assertEquals("Morning Tone", text(shadowOf(player()).getDialogById(2), R.id.title_text));
    }

    /** The rules of a SHOUTcast v1 status page and of its address. */
    @Test
    public void statusPageParsing() throws Exception {
        // The body fields are, in order, current listeners, online, peak, max, unique and bitrate,
        // then the song title; the title keeps its commas and has &amp; decoded.
        CacheResult r = StreamStatusTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,100,2,64,Band &amp; Co - One, Two</body></html>");
        assertEquals(3, r.currentListeners);
        assertEquals(1, r.online);
        assertEquals(7, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(2, r.uniqueListeners);
        assertEquals(64, r.bitrate);
        assertEquals("Band & Co - One, Two", r.getDescription());
        // Six fields with no title give an empty description, not null.
        assertEquals("", StreamStatusTask.parse("<body>0,0,0,10,0,128</body>").getDescription());
        // A body without the numeric fields, or with a non-number among them, parses to null.
        assertNull(StreamStatusTask.parse("<body>Not found</body>"));
        assertNull(StreamStatusTask.parse("<body>1,1,x,10,0,128,Song</body>"));
        // The status URL keeps scheme, host and port and replaces the path and query with /7.html.
        assertEquals("https://radio.example:8000/7.html", StreamStatusTask.statusUrl("https://radio.example:8000/;stream.mp3?x=1").toString());
    }

    private Audioplayer_1589697056_82aea3f378 player() {
        return controller.get();
    }

    private int indexOf(String url) {
        Playlist playlist = ReflectionHelpers.getField(player(), "playlist");
        return playlist.indexOfUrl(url);
    }

    /**
     * Long press on a track, Track info: the progress dialog, then the info dialog in its place.
     * (Robolectric's removeDialog forgets a dialog without closing it.)
     */
    private Dialog showTrackInfo(String url) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // After choose, index before holds the context menu and before + 1 the progress dialog.
        int before = shown.size();
        assertTrue(choose(player(), indexOf(url), "Track info"));
        assertTrue(shown.get(before + 1) instanceof ProgressDialog);
        // await keeps delivering starts and idling while the fetch runs on its own thread, until
        // id 3 is gone and id 2 is known.
        Services.await(() -> shadowOf(player()).getDialogById(3) == null && shadowOf(player()).getDialogById(2) != null);
        Dialog info = shadowOf(player()).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    /** Long press on the row of a track and choose the context menu entry of that title; false when there is none. */
    static boolean choose(Audioplayer_1589697056_82aea3f378 player, int position, String title) {
        RecyclerView list = player.findViewById(R.id.recycler);
        // Scrolls and lets layout run first, because findViewHolderForAdapterPosition only finds
        // rows that are laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull(row);
        row.itemView.performLongClick();
        Services.idle();
        // The long press shows the context menu as an android.app.AlertDialog, which is the latest
        // dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        ListAdapter adapter = entries.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i).toString())) {
                // Matches on the entry's text, and the first equal title wins.
                entries.performItemClick(null, i, adapter.getItemId(i));
                Services.idle();
                return true;
            }
        }
        // Dismissed so a leftover menu is not taken as the latest dialog by the next step.
        menu.dismiss();
        return false;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Fails unless the view is visible, so a hidden section cannot pass on leftover text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
