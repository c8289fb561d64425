/*
 * Persists station lists as Gson JSON files in the app's private files directory and keeps an
 * in-memory favorites list that is loaded once, at construction. The process-wide singleton must
 * be created with initializeInstance before getInstance is used. File reads and writes all take
 * the same single-permit semaphore, so they never overlap, even across different cache files.
 * Toggling a favorite changes the in-memory list and then rewrites the whole favorites file from
 * it.
 */
package com.quavilix.radiosapp.util;

import android.content.Context;
import android.util.Log;

import com.quavilix.radiosapp.model.Station;
import com.quavilix.radiosapp.service.StationList;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

public class CacheManager {
    public static final String TAG = "CacheManager";

    public static final String CACHE_FILE_STATIONS = "cache_file_stations";
    public static final String CACHE_FILE_TOP_LISTENED_STATIONS = "cache_file_top_listened_stations";
    public static final String CACHE_FILE_FAVORITES = "cache_file_favorites";
    public static final String CACHE_FILE_HEADER = "cache_file_header";

    /**
     * One permit, so at most one file operation runs at a time across all cache files.
     */
    private Semaphore mFileLock;
    private Gson mGson;
    private Context mContext;

    /**
     * Holds the favorites for the life of the process; its file is read only in the constructor
     * and afterwards only written.
     */
    private StationList mFavorites;

    private static CacheManager sInstance;

    /**
     * Later calls are ignored while an instance exists, so the first context passed is the one
     * kept.
     */
    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheManager(context);
        }
    }

    public static synchronized CacheManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(CacheManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return sInstance;
    }

    private static synchronized void clearInstance() {
        sInstance = null;
    }

    private CacheManager(Context context) {
        mContext = context;
        mFileLock = new Semaphore(1);
        mGson = new Gson();
        mFavorites = getFavoritesCached();
    }

    /**
     * Only drops the singleton reference; files on disk stay, and getInstance throws until
     * initializeInstance runs again.
     */
    public void clearCache() {
        clearInstance();
    }

    public StationList getFavorites() {
        return mFavorites;
    }

    /**
     * Returns the size as text, e.g. three favorites give "3".
     */
    public String getFavoritesCount() {
        return String.valueOf(mFavorites.getStationList().size());
    }

    /**
     * Toggles by id: a second call with the same station id removes the stored entry, which may be
     * a different object from the one passed.
     */
    public void addOrRemoveFavorites(Station stationData) {
        Station favorite = getFavorite(stationData.getId());
        if (favorite != null) {
            // The fav is already stored, so remove it from the list
            mFavorites.getStationList().remove(favorite);
        } else {
            // The fav isn't stored, so add it to the list
            mFavorites.getStationList().add(stationData);
        }

        // Update cached fav list
        storeListData(CACHE_FILE_FAVORITES, mFavorites);
    }
    public Station getFavorite(String id) {
        for (Station s : mFavorites.getStationList()) {
            // Calling equals on the argument means a null id throws, while a stored station with a
            // null id simply doesn't match.
            if (id.equals(s.getId())) {
                return s;

            }
        }
        return null;
    }

    public void storeListData(String fileType, StationList data) {
        // A null list writes nothing, so the previous file is left as it was.
        if (data != null) {
            String jsonData = mGson.toJson(data);
            File cacheFile = new File(mContext.getFilesDir(), fileType);
            storeString(jsonData, cacheFile);
        }
    }

    /**
     * Returns null when the file is missing, unreadable or empty.
     */
    public StationList getTopListenedStationsCached() {
        File cache = new File(mContext.getFilesDir(), CACHE_FILE_TOP_LISTENED_STATIONS);
        StationList data = null;
        if (cache.exists()) {
            String jsonValue = readDataFromFile(cache);

            if (jsonValue != null) {
                data = mGson.fromJson(jsonValue, StationList.class);
            }
        }
        return data;
    }

    public StationList getFavoritesCached() {
        File cache = new File(mContext.getFilesDir(), CACHE_FILE_FAVORITES);

        // Starts from an initialized empty list so callers get a non-null list even when nothing
        // has been stored yet.
        StationList data = new StationList();
        data.initStationList();
        if (cache.exists()) {
            String jsonValue = readDataFromFile(cache);

            if (jsonValue != null) {
                // An empty file reads as null; the empty list stays then.
                StationList cached = mGson.fromJson(jsonValue, StationList.class);
                if (cached != null) {
                    data = cached;
                }
            }
        }
        return data;
    }

    /**
     * Falls back to an empty string when the file is missing or cannot be read.
     */
    public String getStringCached(String cacheFileType) {
        File cache = new File(mContext.getFilesDir(), cacheFileType);
        String value = "";
        if (cache.exists()) {
            String cached = readDataFromFile(cache);
            if (cached != null) {
                value = cached;
            }
        }
        return value;
    }

    public StationList getStationsCached() {
        File cache = new File(mContext.getFilesDir(), CACHE_FILE_STATIONS);
        StationList data = null;

        if (cache.exists()) {
            String jsonValue = readDataFromFile(cache);

            if (jsonValue != null) {
                data = mGson.fromJson(jsonValue, StationList.class);
            }
        }
        return data;
    }

    /**
     * Overwrites the file instead of appending; errors are only printed, so the caller gets no
     * sign that a write was lost.
     */
    public void storeString(String content, File file) {
        FileOutputStream outputStream = null;
        boolean locked = false;

        try {
            mFileLock.acquire();
            // The flag lets the finally block release only a permit actually taken; if acquire is
            // interrupted, nothing is released.
            locked = true;
            outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes(Charset.forName("UTF-8")));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (locked) {
                mFileLock.release();
            }
        }
    }

    private String readDataFromFile(File file) {
        String data = null;
        boolean locked = false;
        Scanner scanner = null;
        try {
            mFileLock.acquire();
            locked = true;
            scanner = new Scanner(file, "UTF-8");
            StringBuffer sb = new StringBuffer();
            // nextLine drops line breaks, so a multi-line file is joined into one line; JSON still
            // parses, but text read through getStringCached loses its breaks.
            while (scanner.hasNextLine()) {
                sb.append(scanner.nextLine());
            }
            data = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            if (locked) {
                mFileLock.release();
            }
        }
        return data;
    }

    private void removeFile(File file) {
        try {
            mFileLock.acquire();
            // File.delete returns false when the file does not exist, and the log shows that
            // result.
            boolean deleted = file.delete();
            Log.d(TAG, "File deleted " + deleted);
            mFileLock.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
