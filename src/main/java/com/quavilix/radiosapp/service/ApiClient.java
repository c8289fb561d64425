/*
 * Wraps a Retrofit service built for one endpoint and exposes its two calls as Rx observables. The
 * converter picked at construction (XML or plain string) is used for both calls, so each call site
 * creates a client with the format it expects.
 */
package com.quavilix.radiosapp.service;

import android.content.Context;

import com.quavilix.radiosapp.util.Const;

import retrofit.RestAdapter;
import rx.Observable;

public class ApiClient {

    private ApiService mApiService;

    public ApiClient(Context context,Boolean isXml,String endpoint) {
        RestAdapter restAdapter = Const.getRestAdapter(context,isXml,endpoint);
        mApiService = restAdapter.create(ApiService.class);
    }

    public Observable<StationList> getStations(String country,String lastUpdate) {
        return mApiService.getStations(country,lastUpdate);
    }
    public Observable<Object> getImages(String country) {
        return mApiService.getHeaderImage(country);
    }

}
