/*
 * Builds Retrofit rest adapters that share one OkHttp disk cache and use an XML or string
 * converter, as the caller chooses. A request interceptor sets Cache-Control by connectivity:
 * online requests accept responses up to a minute old, while offline ones ask only for cached
 * responses up to 28 days stale. When credentials are set, a wrapping interceptor adds those cache
 * headers plus Basic authentication and an Accept header.
 */
package com.quavilix.radiosapp.util;

import android.content.Context;
import android.util.Base64;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

public class Const {
    public static final String SERVER1 = "http://stations.example/servicio_radios/stations2.php";
    public static final String SERVER2 = "http://stations.example";
    public static final long TIME_OUT_RADIO_CONNECTION = 30000;
    private static final String USERNAME = "YOUR_USERNAME";
    private static final String PASSWORD = "YOUR_PASSWORD";

    public static RestAdapter getRestAdapter(final Context context, Boolean isXml,String endpoint) {
        OkHttpClient client = new OkHttpClient();

        client.setCache(createHttpClientCache(context));

        Converter converter;
        // isXml is a boxed Boolean, so a null value throws here on unboxing.
        if (isXml) {
            converter = new MySimpleXmlConverter();
        } else {
            converter = new StringConverter();
        }

        final RequestInterceptor cacheControl = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                if (Utils.isOnline(context)) {
                    int maxAge = 60; //in sec
                    request.addHeader("Cache-Control", "public, max-age=" + maxAge);
                } else {
                    // 60 * 60 * 24 * 28 = 2,419,200 seconds, that is 28 days.
                    int maxStale = 60 * 60 * 24 * 28; // in sec
                    request.addHeader("Cache-Control", "public, only-if-cached, max-stale=" + maxStale);
                }
            }
        };
        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(converter)
                .setRequestInterceptor(cacheControl)
                .setClient(new OkClient(client));

        // If you need server authentication, set the username and password here
        if (USERNAME != null && PASSWORD != null) {
            // The builder keeps one interceptor, so this one adds the cache headers too.
            restAdapterBuilder.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    cacheControl.intercept(request);
                    // User and password are joined with a colon and Base64-encoded without line
                    // wrapping, the form a Basic Authorization header uses.
                    String base64Pass = Base64.encodeToString((USERNAME + ":" + PASSWORD).getBytes(), Base64.NO_WRAP);
                    String authHeader = "Basic " + base64Pass;
                    request.addHeader("Authorization", authHeader);
                    request.addHeader("Accept", "application/json");

                }
            });
        }

        RestAdapter restAdapter = restAdapterBuilder.build();
        // Keep the Authorization header out of the logs
        restAdapter.setLogLevel(RestAdapter.LogLevel.BASIC);

        return restAdapter;
    }

    // One cache for all clients: OkHttp lets only one Cache use a directory at a time.
    private static Cache sHttpCache;

    /**
     * 10 * 1024 * 1024 bytes gives a 10 MiB cache under the app's cache directory; the context
     * from the first call decides where it lives.
     */
    public static synchronized Cache createHttpClientCache(Context context) {
        if (sHttpCache == null) {
            File httpCacheDirectory = new File(context.getCacheDir(), "http");
            sHttpCache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);
        }
        return sHttpCache;
    }

    /**
     * Builds the logo address by appending the name and a .png suffix; the name is not
     * URL-encoded.
     */
    public static String getStationImage(String imageName) {
        return "http://stations.example/logos/" + imageName + ".png";
    }
}
