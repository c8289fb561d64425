/*
 * Lets the drawer hand the id of the chosen entry to its host activity.
 */
package com.quavilix.radiosapp.callback;

public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(String id);
}
