/*
 * Robolectric tests that drive MainActivity through the top-listened station list, the play bar,
 * the toolbar's favorite action, the interstitial's muting and activity recreation. setUp
 * registers fake media for every stream URL and then launches the activity, so MediaPlayer can
 * prepare each station the tests tap. The helpers share the controller and the current activity in
 * main. tap() clicks a row and returns only after the connecting dialog has closed. volume() reads
 * the player that the radio service holds at the moment of the call. Tests that recreate the
 * activity must reassign main, because the earlier instance is destroyed.
 */
package com.quavilix.radiosapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilix.radiosapp.activity.MainActivity;
import com.quavilix.radiosapp.fragment.NavigationDrawerFragment;
import com.quavilix.radiosapp.util.PreferencesManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String[] STREAMS = {"voz_volcan", "cuscatlan", "oriente", "santaneca"};

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        for (String stream : STREAMS) {
            // MediaInfo(duration, preparationDelay) gives each stream 3,600,000 ms, which is one
            // hour, so playback never ends during a test. A delay of 0 makes prepare complete at
            // once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example/" + stream),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        controller = AppHost.launch();
        main = controller.get();
    }

    /** Taps the row of the top-listened list and waits for the connecting dialog to close. */
    private void tap(int row) throws Exception {
        // The fragment's root view is cast straight to ListView, so that fragment's view must be
        // the list itself.
        ListView list = (ListView) main.getFragmentManager().findFragmentByTag("StationListFragment").getView();
        shadowOf(list).performItemClick(row);
        // The connecting dialog must be the latest dialog shown. If the tap opened no
        // ProgressDialog, the cast or the message check fails here rather than later.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.connecting), shadowOf(dialog).getMessage().toString());
        // The wait checks this captured dialog and not whatever dialog is latest, so a later
        // dialog cannot end the wait early.
        AppHost.waitFor(() -> !dialog.isShowing());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private MenuItem favoriteItem() {
        return ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_favorite);
    }

    private float volume() {
        // Reflection reads the private field mPlayer of the radio currently held by the service. A
        // new station therefore gives a new player, and the test reads that new player's volume.
        MediaPlayer player = ReflectionHelpers.getField(main.mRadioService.getRadio(), "mPlayer");
        // Only the left channel is read. It stands for the volume the app gave the player.
        return shadowOf(player).getLeftVolume();
    }

    @Test
    public void tapPlaysAndTheBarPausesAndPlaysAgain() throws Exception {
        tap(0);
        assertTrue(main.mRadioService.isPlaying());
        assertEquals("La Voz del Volcan", text(R.id.label_radio_title));
        assertEquals("102.1 FM - San Salvador", text(R.id.label_radio_description));
        assertEquals(main.getString(R.string.pause), text(R.id.label_play));
        // The toolbar shows the station's region, "San Salvador", and not the station's name.
        assertEquals("San Salvador", ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getTitle().toString());

        // Pausing takes effect synchronously, so the play state and the label are asserted right
        // after the click.
        main.findViewById(R.id.layout_container_play).performClick();
        assertFalse(main.mRadioService.isPlaying());
        assertEquals(main.getString(R.string.now_playing), text(R.id.label_play));
        main.findViewById(R.id.layout_container_play).performClick();
        // Resuming playback completes only later, so the test waits for it before checking the
        // label.
        AppHost.waitFor(() -> main.mRadioService.isPlaying());
        assertEquals(main.getString(R.string.pause), text(R.id.label_play));

        // Tapping another row while a station plays goes through the connecting dialog again and
        // replaces the playing station.
        tap(2);
        assertEquals("Radio Oriente", main.mRadioService.getStation().getName());
        assertTrue(main.mRadioService.isPlaying());
        assertEquals("San Miguel", ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
    }

    @Test
    public void aStreamThatFailsShowsError4() throws Exception {
        // The registered exception replaces the media info for this URL, so preparing the player
        // throws IOException. The app is expected to stay silent and show the error4 toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.example/voz_volcan"), new IOException("gone"));
        tap(0);
        assertFalse(main.mRadioService.isPlaying());
        assertEquals(main.getString(R.string.error4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoriteActionAddsAndRemovesThePlayingStation() throws Exception {
        // The drawer is fetched before the tap. Its item at position 1 is the favorites entry, and
        // its text carries the current count.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.fragment_drawer);
        ListView drawerItems = (ListView) drawer.getView();
        tap(1);

        // onOptionsItemSelected is called directly instead of through a toolbar click. Calling it
        // twice on the same playing station toggles the favorite: first it is added (filled icon,
        // count 1), then it is removed (outline icon, count 0).
        main.onOptionsItemSelected(favoriteItem());
        assertEquals(main.getString(R.string.radio_station_added_to_favorites), ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId reports which drawable resource the icon was built from, which tells
        // the filled heart from the outline.
        assertEquals(R.drawable.ic_action_favorite_white, shadowOf(favoriteItem().getIcon()).getCreatedFromResId());
        assertEquals("Favoritos (1)", drawerItems.getItemAtPosition(1).toString());

        main.onOptionsItemSelected(favoriteItem());
        assertEquals(main.getString(R.string.radio_station_removed_from_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_favorite_outline_white, shadowOf(favoriteItem().getIcon()).getCreatedFromResId());
        assertEquals("Favoritos (0)", drawerItems.getItemAtPosition(1).toString());
    }

    @Test
    public void interstitialShowsOnTheFirstPlayAndTheThirdAfterItMutingTheRadio() throws Exception {
        ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tap(0);
        // Right after the first play, the player's volume is 0 because the radio is muted while
        // the interstitial is open.
        assertEquals(0f, volume(), 0);
        // The InterstitialAd class in this build posts onAdClosed 1000 ms after show(). Idling the
        // main looper for one second runs that close, and the volume comes back as 5, matching the
        // music stream volume set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5f, volume(), 0);

        // No interstitial on the next two: nothing sets the volume of their new players.
        for (int row = 1; row <= 2; row++) {
            tap(row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(0f, volume(), 0);
        }
        // The fourth play, row 3, shows the interstitial again and restores the volume. The play
        // count then reads 0.
        tap(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5f, volume(), 0);
        assertEquals(0, (int) PreferencesManager.getInstance().getCount());

        // On resume, a count that has reached 3 shows it too and starts again.
        PreferencesManager.getInstance().setCount(3);
        // pause().resume() runs onPause and then onResume on the same activity instance, so only
        // the resume logic sees the count of 3.
        controller.pause().resume();
        assertEquals(0, (int) PreferencesManager.getInstance().getCount());
    }

    @Test
    public void recreationWhileConnectingClosesTheDialogAndTheStationStillPlays() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Background AsyncTask work is queued in this list instead of being run. The connection
        // therefore never finishes, and the connecting dialog stays open.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ListView list = (ListView) main.getFragmentManager().findFragmentByTag("StationListFragment").getView();
        // The row is clicked directly instead of through tap(), because tap() would wait for a
        // dialog that cannot close until the queued work runs.
        shadowOf(list).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Recreation destroys the activity, and the dialog it had opened is expected to be closed.
        main = controller.recreate().get();
        assertFalse(dialog.isShowing());
        // The queued work runs only after recreation, so its result reaches the new activity,
        // whose service must then play.
        background.forEach(Runnable::run);
        AppHost.waitFor(() -> main.mRadioService.isPlaying());
    }

    @Test
    public void theStationSurvivesRecreationAndPlaysOnAfterTheScreenStops() throws Exception {
        tap(0);
        main = controller.recreate().get();
        // After recreation, the favorite action still acts on the station that was playing, so the
        // new activity knows which station plays.
        main.onOptionsItemSelected(favoriteItem());
        assertEquals(main.getString(R.string.radio_station_added_to_favorites), ShadowToast.getTextOfLatestToast());

        // Playback continues after the activity has been paused and stopped.
        controller.pause().stop();
        assertTrue(main.mRadioService.isPlaying());
    }
}
