/*
 * Splash activity that shows a full-screen layout, checks for a connection, then loads
 * configuration before opening MainActivity. On first launch or with no cached station list it
 * downloads two station lists and the header image URL in parallel and clears the first-time flag;
 * otherwise it fetches only the header image URL. Each download is wrapped in a Bolts
 * TaskCompletionSource that an Rx subscriber resolves on the main thread. Task.whenAll joins them,
 * and the continuation opens MainActivity after a half-second delay.
 */
package com.quavilix.radiosapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.quavilix.radiosapp.R;
import com.quavilix.radiosapp.RadioApp;
import com.quavilix.radiosapp.service.ApiClient;
import com.quavilix.radiosapp.service.StationList;
import com.quavilix.radiosapp.util.CacheManager;
import com.quavilix.radiosapp.util.PreferencesManager;
import com.quavilix.radiosapp.util.Utils;

import java.io.File;
import java.util.ArrayList;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashScreenActivity extends AppCompatActivity {

    public static final String TAG = SplashScreenActivity.class.getSimpleName();


    /**
     * Keys passed to getStations to choose the server and cache file; they are compared by
     * reference, so callers pass these constants.
     */
    public static final String TOP_LISTENED_STATIONS = "top_listened_stations";
    public static final String RELATED_STATIONS = "related_stations";

    // Get the application context
    private static RadioApp mApp;
    /**
     * One source for the header-image result, shared by every call of getImage; onError and onNext
     * each complete it only if it is not completed yet.
     */
    final TaskCompletionSource tcsImage = new TaskCompletionSource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 16 fullscreen is a window flag; from 16 on it is set as system UI visibility
        // on the decor view.
        if(Build.VERSION.SDK_INT < 16) { // ye olde method
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else { // Jellybean and up, new hotness
            View decorView = getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        setContentView(R.layout.activity_splash_screen);

        mApp = (RadioApp) getApplication();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no connection, a non-cancelable dialog is shown whose OK button exits the process,
        // and no download starts.
        if (!Utils.isOnline(getBaseContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_internet_connection))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            System.exit(0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Station lists are fetched only on first launch or when nothing is cached; on a later
            // launch with a cached list only the header image URL is refreshed.
            if (CacheManager.getInstance().getStationsCached() != null
                    && !PreferencesManager.getInstance().isFirstTime()) {
                getOnlyImageConfig();
            } else {
                getConfig();
            }
        }
    }


    private void getOnlyImageConfig() {
        // The subscribers only ever call setResult, never setError, so the joined task does not
        // fault and this continuation opens MainActivity once it completes.
        getOnlyImageConfigTask().onSuccess(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                startMainActivity();
                return null;
            }
        });
    }

    public Task getOnlyImageConfigTask() {
        ArrayList<Task<Void>> tasks = new ArrayList<>();

        // The list holds one task, so whenAll finishes when the header image task does.
        tasks.add(getImage().getTask());

        return Task.whenAll(tasks);
    }


    private void getConfig() {
        getAllConfig().onSuccess(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                Log.d(TAG, "then: ");
                // The first-time flag is cleared only after all three tasks finish, so a launch
                // interrupted earlier repeats the full download next time.
                PreferencesManager.getInstance().setFirstTime(false);
                startMainActivity();
                return null;
            }
        });
    }


    public Task getAllConfig() {
        ArrayList<Task<Void>> tasks = new ArrayList<>();
        // All three requests start at once; whenAll completes once each has a result, in any
        // order.
        tasks.add(getStations(TOP_LISTENED_STATIONS).getTask());
        tasks.add(getStations(RELATED_STATIONS).getTask());
        tasks.add(getImage().getTask());

        return Task.whenAll(tasks);
    }


    public TaskCompletionSource getStations(final String typeStation) {
        // Default server, kept if typeStation matches neither constant.
        String server = "http://stations.example/servicio_radios/stations2.php";
        if (typeStation == TOP_LISTENED_STATIONS) {
            server = "http://stations.example";
        } else if (typeStation == RELATED_STATIONS) {
            server = "http://stations.example/servicio_radios/stations2.php";
        }
        // A fresh source per call, unlike the shared image source.
        final TaskCompletionSource tcs = new TaskCompletionSource();
        ApiClient apiClient = new ApiClient(SplashScreenActivity.this, true, server);

        // The request runs on the io scheduler with callbacks on the main thread, passing the
        // country id and the stored last-update value.
        apiClient.getStations(mApp.getAppCountryId(), PreferencesManager.getInstance().getLastUpdate())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StationList>() {
                    @Override
                    public void onCompleted() {
                        // Each callback checks isCompleted because a normal response brings onNext
                        // and then onCompleted, and Bolts throws when setResult is called on a
                        // finished task.
                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        // A failed request still resolves with null, so the splash goes on with
                        // whatever is cached instead of stalling.
                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(null);
                        }
                    }


                    @Override
                    public void onNext(StationList stationListData) {
                        // Top listened stations go to cache_file_top_listened_stations and related
                        // stations to cache_file_stations.
                        String cacheFileType = "";
                        if (typeStation == TOP_LISTENED_STATIONS) {
                            cacheFileType = "cache_file_top_listened_stations";
                        } else if (typeStation == RELATED_STATIONS) {
                            cacheFileType = "cache_file_stations";
                        }

                        // The list is stored before the task resolves, so MainActivity opens only
                        // after the cache write returns.
                        CacheManager.getInstance().storeListData(cacheFileType, stationListData);

                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(null);
                        }
                    }
                });
        return tcs;
    }


    public TaskCompletionSource getImage() {
        ApiClient apiClient = new ApiClient(SplashScreenActivity.this, false, "http://stations.example");

        apiClient.getImages(mApp.getAppCountryId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        // Completion alone does not resolve tcsImage; onNext or onError does.
                        Log.d(TAG, "onNext: ");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onNext: ");
                        if (!tcsImage.getTask().isCompleted()) {
                            tcsImage.setResult(null);
                        }
                    }

                    @Override
                    public void onNext(Object imageData) {
                        // The response text with every "<br/>" removed is taken as the header
                        // image URL and written to cache_file_header in the app's files directory.
                        final String urlImage = imageData.toString().replace("<br/>", "");

                        final File headerFile = new File(getApplicationContext().getFilesDir(),
                                "cache_file_header");
                        CacheManager.getInstance().storeString(urlImage, headerFile);
                        if (!tcsImage.getTask().isCompleted()) {
                            tcsImage.setResult(null);
                        }

                        Log.d(TAG, "onNext: getHeaderImage");
                    }
                });

        return tcsImage;
    }


    /**
     * Waits 500 ms, then opens MainActivity and finishes, so Back does not return to the splash.
     */
    private void startMainActivity() {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                finish();

            }
        };
        handler.postDelayed(runnable, 500);
    }

    /**
     * Cancelable dialog asking to check the network; OK only dismisses it.
     */
    private void errorAlert() {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(SplashScreenActivity.this);
        errorBuilder.setMessage(getString(R.string.check_network));
        errorBuilder.setCancelable(true);

        errorBuilder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog errorDialog = errorBuilder.create();
        errorDialog.show();
    }
}
