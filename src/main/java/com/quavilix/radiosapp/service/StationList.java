package com.quavilix.radiosapp.service;

import com.quavilix.radiosapp.model.Station;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's station list (XML root "stations"), also kept by Gson in the cache files.
 */
@Root(name = "stations", strict = false)
public class StationList {

    @ElementList(entry = "station", inline = true, required = false)
    private List<Station> stationList;

    public List<Station> getStationList() {
        return stationList;
    }

    /**
     * Starts an empty list, as for the favorites before any is stored.
     */
    public void initStationList() {
        stationList = new ArrayList<>();
    }
}
