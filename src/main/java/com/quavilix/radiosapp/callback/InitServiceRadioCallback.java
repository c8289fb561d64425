package com.quavilix.radiosapp.callback;

/**
 * Implemented by an activity that wants RadioService to hold it as a listener (BaseActivity
 * hands it on with setListener).
 */
public interface InitServiceRadioCallback {
}
