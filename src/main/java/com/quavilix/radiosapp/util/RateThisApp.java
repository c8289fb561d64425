/*
 * Decides when to show a rate-the-app dialog from three values in a private SharedPreferences
 * file: the first start time, a start count and an opt-out flag. onStart should run on each start
 * so that the date and count exist. showRateDialogIfNeeded then shows the dialog once either
 * threshold is met, unless the user has opted out. Rating and "never" both set the opt-out, while
 * "later" resets the date and count so the wait begins again.
 */
package com.quavilix.radiosapp.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.quavilix.radiosapp.R;

/**
 * Asks the user to rate the app once it has been installed for INSTALL_DAYS days or started
 * LAUNCH_TIMES times, until the user rates it or says never.
 */
public class RateThisApp {

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static final int INSTALL_DAYS = 7;
    private static final int LAUNCH_TIMES = 10;
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Records the first start and counts this one.
     */
    public static void onStart(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // 0 means no start has been recorded yet, so only the first call stores the date.
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        // Counts up from 0; the tenth start stores 10, which reaches LAUNCH_TIMES.
        editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        // apply writes in the background, so this call does not wait for the disk.
        editor.apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Whole days since the stored date, rounded down, so 6.9 days gives 6. If onStart never
        // ran, the date is 0 and the days count from the epoch, which already meets the days
        // threshold.
        long installedDays = (System.currentTimeMillis() - pref.getLong(KEY_INSTALL_DATE, 0)) / DAY_MILLIS;
        // Shows only when not opted out and with either 10 or more starts or 7 or more days; 3
        // starts on day 8 shows it, 9 starts on day 6 does not.
        if (pref.getBoolean(KEY_OPT_OUT, false)
                || (pref.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES && installedDays < INSTALL_DAYS)) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store listing through a market: URI built from the app's own
                        // package name.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        // After sending the user to rate, the dialog is not offered again.
                        pref.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Counting starts again from now.
                        pref.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                                .putInt(KEY_LAUNCH_TIMES, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rate_dialog_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining for good uses the same flag as rating.
                        pref.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .show();
    }
}
