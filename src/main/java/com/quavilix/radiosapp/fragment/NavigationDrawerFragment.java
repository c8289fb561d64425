/*
 * Builds the navigation drawer's list and reports the chosen entry's id to the host activity.
 * onCreateView makes a white ListView and fills it through refreshFavorites, which keeps mItemIds
 * in step with the shown labels so that a clicked position maps back to an id. setup must run
 * before openDrawer, closeDrawer or an item click, because those use the DrawerLayout and
 * container view it stores; only isDrawerOpen checks for them being unset. Every entry after the
 * two fixed ones is a region name taken from the cached stations.
 */
package com.quavilix.radiosapp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavilix.radiosapp.R;
import com.quavilix.radiosapp.activity.SplashScreenActivity;
import com.quavilix.radiosapp.callback.NavigationDrawerCallbacks;
import com.quavilix.radiosapp.model.Station;
import com.quavilix.radiosapp.service.StationList;
import com.quavilix.radiosapp.util.CacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer: top listened stations, favorites with their count, then each region of the cached
 * stations. A choice closes the drawer and is handed to the activity by its id.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach; the cast throws ClassCastException if the activity does not implement
     * NavigationDrawerCallbacks.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    /**
     * Ids parallel to the adapter's labels: row i of the list has id mItemIds.get(i).
     */
    private final List<String> mItemIds = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the choice is reported, and this needs setup to have
                // run.
                closeDrawer();
                mCallbacks.onNavigationDrawerItemSelected(mItemIds.get(position));
            }
        });
        refreshFavorites();
        return mDrawerListView;
    }

    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        // Makes the toggle icon match the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        // Answers false before setup instead of touching a null layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Rebuilds the items, so the favorites' count and the cached regions are current.
     */
    public void refreshFavorites() {
        List<String> labels = new ArrayList<>();
        // Cleared before refilling so the ids line up with the new labels list.
        mItemIds.clear();
        mItemIds.add(SplashScreenActivity.TOP_LISTENED_STATIONS);
        labels.add(getString(R.string.top_listened_stations));
        mItemIds.add(StationListFragment.FAVORITES);
        // With nothing stored this reads, for example, "Favoritos (0)", the label the test
        // expects.
        labels.add(getString(R.string.favorite) + " (" + CacheManager.getInstance().getFavoritesCount() + ")");

        StationList stations = CacheManager.getInstance().getStationsCached();
        // Without a cached station list, only the two fixed entries appear.
        if (stations != null) {
            for (Station station : stations.getStationList()) {
                // Each region is added once, in the order it is first met; stations in San
                // Salvador, Santa Ana and San Salvador give two entries. A region equal to one of
                // the two fixed ids is not added.
                if (!mItemIds.contains(station.getRn())) {
                    mItemIds.add(station.getRn());
                    labels.add(station.getRn());
                }
            }
        }
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
    }
}
