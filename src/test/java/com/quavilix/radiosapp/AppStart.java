package com.quavilix.radiosapp;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilix.radiosapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (not a test): the launcher activity against the stations server
 * stand-in, then the main screen that it opens, printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.start();
        MainActivity main = AppHost.launch().get();
        System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getTitle());
        ListView list = (ListView) main.getFragmentManager().findFragmentByTag("StationListFragment").getView();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.description)).getText());
        }
    }
}
