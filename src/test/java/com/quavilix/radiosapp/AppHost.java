package com.quavilix.radiosapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quavilix.radiosapp.activity.MainActivity;
import com.quavilix.radiosapp.service.RadioService;
import com.quavilix.radiosapp.util.CacheManager;
import com.quavilix.radiosapp.util.Const;
import com.quavilix.radiosapp.util.PreferencesManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stations.StationsServer;

/**
 * Joins the app to its host here: Robolectric runs it, the stations server stand-in answers as
 * its HTTP proxy, and binding to RadioService reaches a real instance.
 */
final class AppHost {

    private AppHost() {
    }

    static Application start() throws Exception {
        StationsServer.startAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric makes a new application for each test, but the app's singletons outlive it.
        CacheManager.getInstance().clearCache();
        CacheManager.initializeInstance(app);
        Field preferences = PreferencesManager.class.getDeclaredField("sInstance");
        preferences.setAccessible(true);
        preferences.set(null, null);
        PreferencesManager.initializeInstance(app);
        Field httpCache = Const.class.getDeclaredField("sHttpCache");
        httpCache.setAccessible(true);
        httpCache.set(null, null);

        RadioService service = Robolectric.setupService(RadioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(null));
        return app;
    }

    /** Starts the manifest's launcher activity and returns the activity that it opens. */
    static Activity splash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(type, launcher).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** From the start to the main screen, set up. */
    static ActivityController<MainActivity> launch() throws Exception {
        Intent main = shadowOf(splash()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until done holds, while background
     * threads do their part.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
