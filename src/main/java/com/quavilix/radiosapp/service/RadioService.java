package com.quavilix.radiosapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mosteknoloji.radiostreams.core.radio.Radio;
import com.quavilix.radiosapp.callback.InitServiceRadioCallback;
import com.quavilix.radiosapp.model.Station;

/**
 * Plays one station at a time. Activities start it and bind to it, so playback goes on after
 * they stop.
 */
public class RadioService extends Service {

    private final IBinder mBinder = new LocalBinder();
    private Radio mRadio;
    private Station mStation;
    private Station mLastStation;
    private Radio.RadioChangeListener mRadioListener;
    private InitServiceRadioCallback mListener;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mRadio != null) {
            mRadio.release();
        }
        super.onDestroy();
    }

    /**
     * Makes the station the current one; playRadioState() then plays it.
     */
    public void start(Station station) {
        if (mRadio != null) {
            mRadio.release();
        }
        mStation = station;
        mRadio = new Radio(station.getUrl());
    }

    /**
     * Blocks until the current station plays, so it must run off the main thread.
     */
    public void playRadioState() throws Exception {
        mRadio.play();
        mLastStation = mStation;
    }

    public void pauseRadioState() {
        if (mRadio != null) {
            mRadio.pause();
        }
    }

    public boolean isPlaying() {
        return mRadio != null && mRadio.isPlaying();
    }

    public Radio getRadio() {
        return mRadio;
    }

    public Station getStation() {
        return mStation;
    }

    /**
     * The station that played last, kept after it is paused.
     */
    public Station getLastStation() {
        return mLastStation;
    }

    public void setRadioListener(Radio.RadioChangeListener listener) {
        mRadioListener = listener;
    }

    public void setListener(InitServiceRadioCallback listener) {
        mListener = listener;
    }
}
