/*
 * Declares two Retrofit GET calls relative to the adapter's endpoint, each keyed by a country code
 * sent as the cc query parameter.
 */
package com.quavilix.radiosapp.service;

import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Query;

import rx.Observable;

public interface ApiService {

    @GET("/top_listened_stations2.php")
    @Headers("Content-Type: text/xml")
    Observable<StationList> getStations(@Query("cc") String country,@Query("lastUpdate") String lastUpdate );

    @GET("/header_images/header.php")
    @Headers("Content-Type: text/plain")
    Observable<Object> getHeaderImage(@Query("cc") String country );


}
