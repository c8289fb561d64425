/*
 * Static helpers: one swaps the station list fragment in the activity's container for a new one
 * built for a country, and the other checks whether any network is connected or connecting.
 */
package com.quavilix.radiosapp.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavilix.radiosapp.R;
import com.quavilix.radiosapp.fragment.StationListFragment;

public class Utils {

    public static void changeFragment(Activity activity,String country) {

        // find the existing fragment
        StationListFragment fragment = (StationListFragment) activity.getFragmentManager().findFragmentByTag("StationListFragment");
        if ( fragment != null)
         activity.getFragmentManager()
                .beginTransaction().remove(fragment);
        fragment = StationListFragment.newInstance(country,true,0);

        // Tagging the new fragment lets the next call find it again with findFragmentByTag.
        activity.getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, "StationListFragment")
                .commit();

    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, as in airplane mode, counts as offline, and a network that is still
        // connecting counts as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

}
