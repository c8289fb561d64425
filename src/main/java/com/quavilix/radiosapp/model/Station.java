/*
 * Holds one station's seven text fields, filled either by Simple XML from station elements whose
 * children match the annotations or by the constructors. The Parcel constructor reads the fields
 * in the same order writeToParcel writes them, so the two must change together. Every element is
 * optional, so any field may be null; the three-argument constructor leaves dial, type, image and
 * url null.
 */
package com.quavilix.radiosapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A radio station as the server lists it in XML. Gson keeps the same fields in the cache files,
 * and MainActivity saves the selected one as a Parcelable.
 */
@Root(name = "station", strict = false)
public class Station implements Parcelable {

    /**
     * strict = false on the root and required = false on each element let unknown elements be
     * skipped and missing ones stay null.
     */
    @Element(name = "id", required = false)
    private String id;

    @Element(name = "name", required = false)
    private String name;

    // Region name
    @Element(name = "rn", required = false)
    private String rn;

    @Element(name = "dial", required = false)
    private String dial;

    @Element(name = "type", required = false)
    private String type;

    @Element(name = "image", required = false)
    private String image;

    // Live stream URL
    @Element(name = "url", required = false)
    private String url;

    public Station() {
    }

    /**
     * For rows made in the app rather than read from the server, such as the "more stations"
     * entry.
     */
    public Station(String id, String name, String rn) {
        this.id = id;
        this.name = name;
        this.rn = rn;
    }

    /**
     * Must read in writeToParcel's order: id, name, rn, dial, type, image, url.
     */
    protected Station(Parcel in) {
        id = in.readString();
        name = in.readString();
        rn = in.readString();
        dial = in.readString();
        type = in.readString();
        image = in.readString();
        url = in.readString();
    }

    /**
     * Android finds this CREATOR field by name to rebuild Stations from a Parcel.
     */
    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRn() {
        return rn;
    }

    public String getDial() {
        return dial;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(rn);
        dest.writeString(dial);
        dest.writeString(type);
        dest.writeString(image);
        dest.writeString(url);
    }
}
