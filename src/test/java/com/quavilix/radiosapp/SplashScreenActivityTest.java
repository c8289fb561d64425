/*
 * Robolectric tests of the splash screen's start-up work against the stations served under
 * stations.example. On a first run, the splash caches the top-listened list, the full list and the
 * header URL, opens MainActivity and finishes. Later, the same request is answered from the HTTP
 * cache while offline. Other tests check that damaged cache files do not stop the app, that later
 * runs refresh only the header, and that having no network stops at a dialog. CacheManager and
 * PreferencesManager are process-wide singletons that carry state between the splash and the
 * assertions.
 */
package com.quavilix.radiosapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.quavilix.radiosapp.activity.MainActivity;
import com.quavilix.radiosapp.activity.SplashScreenActivity;
import com.quavilix.radiosapp.fragment.NavigationDrawerFragment;
import com.quavilix.radiosapp.model.Station;
import com.quavilix.radiosapp.service.ApiClient;
import com.quavilix.radiosapp.service.StationList;
import com.quavilix.radiosapp.util.CacheManager;
import com.quavilix.radiosapp.util.Const;
import com.quavilix.radiosapp.util.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The header URL expected in the cache for the country sv after the splash has run.
     */
    private static final String HEADER = "http://stations.example/header_images/sv.png";

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    /**
     * Keeps the stations' order, so assertions can check both which stations a list holds and
     * their ranking.
     */
    private static List<String> names(StationList list) {
        List<String> names = new ArrayList<>();
        for (Station station : list.getStationList()) {
            names.add(station.getName());
        }
        return names;
    }

    @Test
    public void firstRunCachesBothListsAndTheHeaderThenOpensMain() throws Exception {
        Activity splash = AppHost.splash();

        assertTrue(splash instanceof SplashScreenActivity);
        // The splash's decor view must have the fullscreen flag set.
        assertTrue((splash.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The server's sv stations: the top list by listeners, the full list as served.
        CacheManager cache = CacheManager.getInstance();
        // The top list holds 7 stations ordered by listeners, from "La Voz del Volcan" to
        // "Migueleña Musical".
        List<String> top = names(cache.getTopListenedStationsCached());
        assertEquals(7, top.size());
        assertEquals("La Voz del Volcan", top.get(0));
        assertEquals("Migueleña Musical", top.get(6));
        assertEquals(top.size(), cache.getStationsCached().getStationList().size());
        Station first = cache.getStationsCached().getStationList().get(0);
        // The full list's first station differs from the top list's first, so the full list keeps
        // its served order. The fields are joined with spaces to compare all seven in one
        // assertion.
        assertEquals("101 Radio Cuscatlan San Salvador 98.5 FM cuscatlan http://stream.example/cuscatlan",
                first.getId() + " " + first.getName() + " " + first.getRn() + " " + first.getDial() + " "
                        + first.getType() + " " + first.getImage() + " " + first.getUrl());
        assertEquals(HEADER, cache.getStringCached("cache_file_header"));
        // After a first run, the first-time flag is cleared, so the next start takes the later-run
        // path.
        assertFalse(PreferencesManager.getInstance().isFirstTime());

        // When the network is gone, the same request is answered from the HTTP cache.
        shadowOf((ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A fresh ApiClient repeats the request with the stored country and last-update value.
        // toBlocking().first() waits for the first list it emits.
        StationList offline = new ApiClient(splash, true, "http://stations.example")
                .getStations(((RadioApp) splash.getApplication()).getAppCountryId(), PreferencesManager.getInstance().getLastUpdate())
                .toBlocking().first();
        assertEquals(top, names(offline));
        // The cache reports one hit, showing the offline answer came from the HTTP cache and not
        // from the server.
        assertEquals(1, Const.createHttpClientCache(splash).getHitCount());
    }

    @Test
    public void damagedCacheFilesLeaveTheAppWorking() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty favourites file, as a failed write leaves it.
        new FileOutputStream(new File(app.getFilesDir(), CacheManager.CACHE_FILE_FAVORITES)).close();
        // The manager is reset and initialized again, so it sets itself up while the empty
        // favorites file is present.
        CacheManager.getInstance().clearCache();
        CacheManager.initializeInstance(app);
        // A header cache that cannot be read.
        File header = new File(app.getFilesDir(), CacheManager.CACHE_FILE_HEADER);
        // Making the header path a directory means any attempt to read it as a file fails.
        assertTrue(header.mkdir());

        MainActivity main = AppHost.launch().get();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.fragment_drawer);
        // The empty favorites file is read as no favorites, and the drawer shows a count of 0.
        assertEquals("Favoritos (0)", ((ListView) drawer.getView()).getItemAtPosition(1).toString());
        // The failed read has let go of the cache's lock.
        Station station = new Station("1", "Radio", "Region");
        // The call runs on another thread under a 5 second limit. If the failed read still held
        // the cache's lock, get() would time out and fail the test.
        CompletableFuture.runAsync(() -> CacheManager.getInstance().addOrRemoveFavorites(station)).get(5, TimeUnit.SECONDS);
        assertEquals("1", CacheManager.getInstance().getFavoritesCached().getStationList().get(0).getId());
    }

    @Test
    public void laterRunRefreshesOnlyTheHeader() throws Exception {
        StationList cached = new StationList();
        cached.initStationList();
        cached.getStationList().add(new Station("1", "Cached", "Region"));
        // A one-station list is stored as the cached full list, and the first-time flag is
        // cleared, to simulate a later run.
        CacheManager.getInstance().storeListData(CacheManager.CACHE_FILE_STATIONS, cached);
        PreferencesManager.getInstance().setFirstTime(false);

        Activity splash = AppHost.splash();

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HEADER, CacheManager.getInstance().getStringCached("cache_file_header"));
        // On a later run, the stored full list stays as it was and no top list is fetched, so only
        // the header is refreshed.
        assertEquals(List.of("Cached"), names(CacheManager.getInstance().getStationsCached()));
        assertNull(CacheManager.getInstance().getTopListenedStationsCached());
    }

    @Test
    public void offlineShowsTheNoConnectionDialogAndGoesNoFurther() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the splash must stop at the dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_internet_connection), shadowOf(dialog).getMessage().toString());
        // No activity was started, so the app goes no further than the dialog.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
