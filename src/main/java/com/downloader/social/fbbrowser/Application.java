/*
 * Keeps a process-wide LRU cache of JSON objects and Graph responses keyed by id, and starts
 * download tracking when the app is created. All cache access locks on the cache itself. Puts
 * never overwrite an existing entry, and JSON puts are dropped when their "data" array is absent
 * or empty. onLowMemory empties the cache, and get() works only after onCreate has stored the
 * instance.
 */
package com.downloader.social.fbbrowser;

import com.facebook.GraphResponse;

import org.json.JSONObject;

import unnamed.TrackerApplication;
import unnamed.Tracker;
import android.util.LruCache;

public class Application extends TrackerApplication {

    private static Application appInstance;
    private static final int cacheSize = 1024 * 1024 * 2;
    /**
     * With no sizeOf override each entry counts as one, so this limit is 2,097,152 entries rather
     * than a byte size.
     */
    private static LruCache<String, Object> JCache =new LruCache<String, Object>(cacheSize);
    /**
     * The cast is checked at run time, so callers must use the getter that matches the type stored
     * under id.
     */
    public static JSONObject getFromCache(String id){
        synchronized (JCache){
            return (JSONObject)JCache.get(id);
        }
    }

    public static GraphResponse getFromCacheGraph(String id){
        synchronized (JCache){
            return (GraphResponse) JCache.get(id);
        }
    }

    public static void putCache(String id, GraphResponse g) {
        synchronized (JCache) {
            if (JCache.get(id)==null)
                JCache.put(id,g);
        }
    }
    public static void putCache(String id, JSONObject g) {
        synchronized (JCache) {
            if (g.isNull("data"))
                return;

            if (g.optJSONArray("data").length()<=0)
                return;

            if (JCache.get(id)==null)
                JCache.put(id,g);
        }
    }

    @Override
    public void onCreate () {
        appInstance = this;
        super.onCreate();

        get().trackAppDownload(this, Tracker.ExtraIdentifier.APK_CHECKSUM);

    }

    @Override
    public void onLowMemory() {
        JCache.evictAll(); //clearCache

        super.onLowMemory();
    }

    @Override
    public String getTrackerUrl () {
        return "http://203.0.113.96:90/w/piwik.php";
    }

    @Override
    public Integer getSiteId () {
        return 92;
    }

    public static Tracker get() {
        return appInstance.getTracker();
    }

    public static void removeCache(String content) {
        synchronized (JCache) {
            JCache.remove(content);
        }
    }
}
