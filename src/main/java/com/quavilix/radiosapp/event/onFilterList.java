package com.quavilix.radiosapp.event;

/**
 * Posted when the station filter ends, telling whether it found anything.
 */
public class onFilterList {
    private final boolean hasItems;

    public onFilterList(boolean hasItems) {
        this.hasItems = hasItems;
    }

    public boolean getHasItems() {
        return hasItems;
    }
}
