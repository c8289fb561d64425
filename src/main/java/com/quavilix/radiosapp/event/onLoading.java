package com.quavilix.radiosapp.event;

/**
 * Posted when the station filter starts.
 */
public class onLoading {
}
