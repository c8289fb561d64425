/*
 * Drives MainActivity under Robolectric against the local stations server, checking the start
 * screen, the drawer, search and back handling. Before each test, setUp runs AppHost.start to
 * reset the app's singletons and bind RadioService, then goes from the splash screen to a set-up
 * MainActivity. The helpers look up the station list fragment's ListView afresh on each call, and
 * list contents are polled with AppHost.waitFor because loading and filtering finish on other
 * threads.
 */
package com.quavilix.radiosapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.quavilix.radiosapp.activity.MainActivity;
import com.quavilix.radiosapp.fragment.NavigationDrawerFragment;
import com.quavilix.radiosapp.model.Station;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;
    private NavigationDrawerFragment drawer;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        main = AppHost.launch().get();
        // The drawer fragment is found by its layout id, while the list fragment is found by tag.
        drawer = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.fragment_drawer);
    }

    private ListView list() {
        // Looked up on every call because the fragment under that tag may be replaced between
        // steps.
        return (ListView) main.getFragmentManager().findFragmentByTag("StationListFragment").getView();
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            // Each row's item is a Station, the "more stations" row included.
            names.add(((Station) list().getItemAtPosition(i)).getName());
        }
        return names;
    }

    private String description(int row) {
        // Builds a fresh row view from the adapter to read the description it would show.
        View view = list().getAdapter().getView(row, null, list());
        return ((TextView) view.findViewById(R.id.description)).getText().toString();
    }

    private String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getTitle().toString();
    }

    private void submitSearch(String query) throws Exception {
        // The search view's first child is taken to be its text field.
        EditText field = (EditText) ((MaterialSearchView) main.findViewById(R.id.search_view)).getChildAt(0);
        field.setText(query);
        // Robolectric's Activity.getCurrentFocus() answers only what it is told: tell it the window's.
        shadowOf(main).setCurrentFocus(main.getWindow().getCurrentFocus());
        // The search key's editor action is what submits the query, as a keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Done when the loading layout is hidden again after the filter's result arrives.
        AppHost.waitFor(() -> main.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
    }

    /** Robolectric draws no frames by itself, and the drawer moves only as frames are drawn. */
    private void waitForDrawer(boolean open) throws Exception {
        AppHost.waitFor(() -> {
            // Each draw moves the drawer's animation on by a frame.
            main.getWindow().getDecorView().draw(new Canvas());
            return drawer.isDrawerOpen() == open;
        });
    }

    @Test
    public void mainScreenShowsHeaderBannerAndTopListenedWithMoreStations() throws Exception {
        assertEquals(main.getString(R.string.top_listened_stations), title());
        List<String> rows = rows();
        // Seven top listened stations plus the "more stations" row.
        assertEquals(8, rows.size());
        assertEquals("La Voz del Volcan", rows.get(0));
        assertEquals(main.getString(R.string.more_stations), rows.get(7));
        assertEquals("102.1 FM - San Salvador", description(0));
        assertEquals(main.getString(R.string.more_stations_description), description(7));
        assertNotNull(main.findViewById(R.id.adView));
        // RadioApp made the asset font the default, through Calligraphy.
        ShadowTypeface font = Shadow.extract(((TextView) main.findViewById(R.id.label_radio_title)).getTypeface());
        assertEquals(main.getString(R.string.font_roboto_regular), font.getFontDescription().getFamilyName());
        // The station photo loads in the background, so the test waits for it.
        AppHost.waitFor(() -> ((ImageView) main.findViewById(R.id.iv_photo)).getDrawable() != null);
    }

    @Test
    public void drawerListsTheChoicesAndEachSetsTitleAndList() throws Exception {
        ListView items = (ListView) drawer.getView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItemAtPosition(i).toString());
        }
        // The two fixed entries, then each region once, in the order of the cached stations.
        assertEquals(List.of(main.getString(R.string.top_listened_stations), "Favoritos (0)",
                "San Salvador", "Santa Ana", "San Miguel"), labels);

        // The "more stations" entry opens the drawer; a tap while it is open closes it.
        shadowOf(list()).performItemClick(7);
        // Row 7 is the "more stations" entry.
        waitForDrawer(true);
        shadowOf(list()).performItemClick(0);
        waitForDrawer(false);

        // Index 3 is Santa Ana: after the two fixed entries comes San Salvador, then Santa Ana.
        shadowOf(items).performItemClick(3);
        AppHost.waitFor(() -> rows().equals(List.of("Radio Santaneca", "Occidente Stereo")));
        assertEquals("Santa Ana", title());
        assertEquals("105.7 FM - Santa Ana", description(1));

        shadowOf(items).performItemClick(0);
        // Back to the seven top listened stations plus the "more stations" row.
        AppHost.waitFor(() -> rows().size() == 8);
        assertEquals(main.getString(R.string.top_listened_stations), title());

        shadowOf(items).performItemClick(1);
        // setUp clears the cache, so no favorites are stored and the list is empty.
        AppHost.waitFor(() -> rows().isEmpty());
        assertEquals(main.getString(R.string.favorite), title());
    }

    @Test
    public void searchListsTheRegionsMatchesFirstAndClosingRestoresTheList() throws Exception {
        // Passes a region name straight in, as the drawer would after a tap.
        main.onNavigationDrawerItemSelected("San Miguel");
        AppHost.waitFor(() -> rows().size() == 2);
        MaterialSearchView search = (MaterialSearchView) main.findViewById(R.id.search_view);
        ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // Opening the search empties the list and hides the photo and the player bar.
        assertTrue(search.isSearchOpen());
        assertTrue(rows().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.iv_photo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_container_play).getVisibility());

        submitSearch("RADIO");
        // Matching ignores case, and San Miguel's own match, Radio Oriente, comes before the other
        // regions' matches.
        assertEquals(List.of("Radio Oriente", "Radio Cuscatlan", "Radio Santaneca"), rows());
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());

        submitSearch("jazz");
        // A query with no matches replaces the list container with the no-results layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_results).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.container).getVisibility());

        search.closeSearch();
        assertFalse(search.isSearchOpen());
        // Closing the search restores San Miguel's two stations.
        assertEquals(List.of("Radio Oriente", "Migueleña Musical"), rows());
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_no_results).getVisibility());
    }

    @Test
    public void backClosesTheSearchThenTheDrawerThenFinishes() throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The search and the drawer are open together to check the order in which back closes
        // them.
        drawer.openDrawer();
        waitForDrawer(true);
        MaterialSearchView search = (MaterialSearchView) main.findViewById(R.id.search_view);

        // The first back closes only the search.
        main.onBackPressed();
        assertFalse(search.isSearchOpen());
        assertTrue(drawer.isDrawerOpen());
        // The second back closes the drawer and leaves the activity running.
        main.onBackPressed();
        waitForDrawer(false);
        assertFalse(main.isFinishing());
        // The third back, with nothing left open, finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
