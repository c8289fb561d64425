/*
 * Shows one list of stations chosen by a region code and reports a tapped station to the host
 * activity. newInstance packs the region, a scroll flag and a position into arguments that
 * onCreateView reads; without arguments it shows the top listened stations. refreshListView builds
 * a fresh list from CacheManager for the favorites, the top listened stations plus an extra "more
 * stations" row, or one region. It wraps that list in a new adapter and also stores it in the
 * static sAdapter, so filterList and clearAdapter act on whichever fragment refreshed last.
 */
package com.quavilix.radiosapp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavilix.radiosapp.R;
import com.quavilix.radiosapp.activity.SplashScreenActivity;
import com.quavilix.radiosapp.adapter.StationListBaseAdapter;
import com.quavilix.radiosapp.model.Station;
import com.quavilix.radiosapp.service.StationList;
import com.quavilix.radiosapp.util.CacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stations of a region, the favorites ("Favoritos") or, without a region, the top
 * listened stations followed by a "more stations" entry.
 */
public class StationListFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreateView.
     */
    private static final String ARG_REGION_CODE = "region_code";
    private static final String ARG_SCROLL_TO_POSITION = "scroll_to_position";
    private static final String ARG_POSITION = "position";
    /**
     * The region code that selects the favorites; the drawer uses the same value as its favorites
     * id.
     */
    public static final String FAVORITES = "Favoritos";

    // filterList is static, so the adapter of the list shown last is kept here.
    private static StationListBaseAdapter sAdapter;

    private ListView mListView;
    private OnStationSelectListener mListener;

    public interface OnStationSelectListener {
        void onStationSelected(Station station);
    }

    /**
     * With scrollToPosition true the list selects the given row once it is filled; for example
     * ("Santa Ana", true, 1) opens at the second row.
     */
    public static StationListFragment newInstance(String regionCode, boolean scrollToPosition, int position) {
        StationListFragment fragment = new StationListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_REGION_CODE, regionCode);
        args.putBoolean(ARG_SCROLL_TO_POSITION, scrollToPosition);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Filters all cached stations by name, the region's matches first.
     */
    public static void filterList(String query, String regionCode) {
        // Does nothing until some fragment has built its list.
        if (sAdapter != null) {
            // The region is set before filtering so that the adapter can rank that region's
            // matches first.
            sAdapter.setRegionCode(regionCode);
            // An Android Filter works on a worker thread and posts its results back to the main
            // thread later, so the list changes after this returns.
            sAdapter.getFilter().filter(query);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // OnStationSelectListener.
        mListener = (OnStationSelectListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row holds a Station, including the extra "more stations" row, so the
                // listener must handle that one too.
                mListener.onStationSelected((Station) parent.getItemAtPosition(position));
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            refreshListView(args.getString(ARG_REGION_CODE), args.getBoolean(ARG_SCROLL_TO_POSITION),
                    args.getInt(ARG_POSITION));
        } else {
            // No arguments means the top listened view, scrolled to its first row.
            showTopListenedStations();
        }
        return mListView;
    }

    public void refreshListView(String regionCode, boolean scrollToPosition, int position) {
        // A new list each time: the adapter's clearAdapter() empties the list it is given.
        List<Station> stations = new ArrayList<>();
        // The favorites are copied as stored, with no region filter.
        if (FAVORITES.equals(regionCode)) {
            stations.addAll(CacheManager.getInstance().getFavorites().getStationList());
        } else if (regionCode == null || regionCode.equals("")
                || regionCode.equals(SplashScreenActivity.TOP_LISTENED_STATIONS)) {
            // Null, empty or TOP_LISTENED_STATIONS all select the top listened view. If that cache
            // is empty, only the "more stations" row remains, so this branch always shows at least
            // one row.
            StationList topListened = CacheManager.getInstance().getTopListenedStationsCached();
            if (topListened != null) {
                stations.addAll(topListened.getStationList());
            }
            // A row made in the app: the more_stations text is both its id and its name, and its
            // description text goes in rn. Added last, it is row 7 after the seven cached stations
            // in the test.
            stations.add(new Station(getString(R.string.more_stations), getString(R.string.more_stations),
                    getString(R.string.more_stations_description)));
        } else {
            // Any other code is a region name matched exactly against each station's rn; "Santa
            // Ana" keeps Radio Santaneca and Occidente Stereo in cache order. Without a cache the
            // list stays empty.
            StationList all = CacheManager.getInstance().getStationsCached();
            if (all != null) {
                for (Station station : all.getStationList()) {
                    if (regionCode.equals(station.getRn())) {
                        stations.add(station);
                    }
                }
            }
        }

        // Replaces the shared adapter, so filterList now acts on this list.
        sAdapter = new StationListBaseAdapter(getActivity(), stations);
        mListView.setAdapter(sAdapter);
        if (scrollToPosition) {
            // Only scrolls when asked; otherwise the list starts at its top.
            mListView.setSelection(position);
        }
    }

    public void showTopListenedStations() {
        refreshListView(SplashScreenActivity.TOP_LISTENED_STATIONS, true, 0);
    }

    public void clearAdapter() {
        // Requires that some fragment has already built its list, since sAdapter is only set in
        // refreshListView.
        sAdapter.clearAdapter();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the list's window token, so the list must be attached to a window.
        imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
    }
}
