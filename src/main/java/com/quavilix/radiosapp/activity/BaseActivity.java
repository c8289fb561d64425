/*
 * Base for activities that use RadioService. onStart starts and binds the service while unbound,
 * and the connection callback stores the service and registers the activity as listener for each
 * of the two listener interfaces it implements. onStop removes the listeners and unbinds.
 * Subclasses get onBackendConnected each time the service is available, either from the callback
 * or directly from onStart when already bound.
 */
package com.quavilix.radiosapp.activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.quavilix.radiosapp.callback.InitServiceRadioCallback;
import com.quavilix.radiosapp.service.RadioService;
import com.mosteknoloji.radiostreams.core.radio.Radio;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set true by the connection callback and cleared on disconnect and in onStop, so each onStart
     * after a stop binds again.
     */
    public boolean RadioServiceBound = false;
    public RadioService mRadioService;

    /**
     * Guards against registering twice, since both onStart and the connection callback may
     * register.
     */
    protected boolean registeredListeners = false;

    @Override
    protected void onStart() {
        super.onStart();

        if (!RadioServiceBound) {
            connectToBackend();
        } else {
            if (!registeredListeners) {
                registerListeners();
                registeredListeners = true;
            }

            onBackendConnected();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (RadioServiceBound) {
            if (registeredListeners) {
                unregisterListeners();
                registeredListeners = false;
            }
        }

        // onStart() bound even if the connection has not come yet or has dropped since. The
        // service was also started in connectToBackend(), so unbinding leaves it running.
        unbindService(mConnection);

        RadioServiceBound = false;
    }

    /**
     * Called once mRadioService is set, so subclasses may use the service here.
     */
    abstract void onBackendConnected();

    /**
     * Registers only the interfaces this activity implements; mRadioService must already be set.
     */
    protected void registerListeners() {
        if (this instanceof Radio.RadioChangeListener) {
            mRadioService.setRadioListener((Radio.RadioChangeListener) this);
        }

        if (this instanceof InitServiceRadioCallback) {
            mRadioService.setListener((InitServiceRadioCallback) this);
        }
    }

    /**
     * Clears both listeners even if only one was set, so the service keeps no reference to the
     * stopped activity.
     */
    protected void unregisterListeners() {
        mRadioService.setRadioListener(null);
        mRadioService.setListener(null);
    }

    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
            mRadioService = binder.getService();
            RadioServiceBound = true;

            // The binder can arrive after the activity began finishing; registration is skipped
            // then so the service is not handed a dying activity.
            if (!registeredListeners && shouldRegisterListeners()) {
                registerListeners();
                registeredListeners = true;
            }

            onBackendConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            RadioServiceBound = false;
        }
    };

    public void connectToBackend() {
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction("ui");
        // The service is started before binding so it keeps running after unbindService in onStop;
        // bindService then delivers the binder to mConnection.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected boolean shouldRegisterListeners() {
        // On API 17 and up a destroyed activity is also rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !(isDestroyed() || isFinishing());
        } else {
            // isDestroyed() is only available from API 17
            return !isFinishing();
        }
    }
}
