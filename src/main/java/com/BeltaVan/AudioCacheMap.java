package com.BeltaVan;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem a url, kept in the order of last use. It holds at most maxSize
 * items; the one pushed out has its file deleted and deleteListener told. The written form of a
 * cache file, which AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share, is here too: a
 * JSON array of the items, least recently used first.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * The folder of the downloaded files. The map has no Context, so AudioCacheService sets it in
     * onCreate.
     */
    static String directory = "";

    AudioCacheControl.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (this.size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().path;
                if (path.length() > 0) {
                    File file = new File(path);
                    boolean deleted = file.delete() || !file.exists();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The item for the url, made when it is new.
     */
    private CacheItem item(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    private void notifyState(String url, CacheItem.CacheState state) {
        AudioCacheControl.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized boolean contains(String url) {
        return this.items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = this.items.get(url);
        return item != null && item.cached;
    }

    public String getPath(String url) {
        return this.getItem(url).path;
    }

    public String getFileName(String url) {
        return this.getItem(url).fileName;
    }

    public String getDirectory() {
        return AudioCacheMap.directory;
    }

    public synchronized void setPath(String url, String path) {
        CacheItem item = this.item(url);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setFlag(String url, boolean cached) {
        this.item(url).cached = cached;
    }

    public void setState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            this.item(url).state = state;
        }
        this.notifyState(url, state);
    }

    public synchronized void setProgress(String url, int progress) {
        this.item(url).progress = progress;
    }

    public void setProgress(String url, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = this.item(url);
            item.progress = progress;
            item.state = state;
        }
        this.notifyState(url, state);
    }

    /**
     * A path in the directory, named after the url's last segment, that no other item uses and no
     * other file holds. The url's own path is given again.
     */
    public synchronized String allocatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        CacheItem own = this.items.get(url);
        File file = new File(AudioCacheMap.directory, name);
        for (int i = 1; ; i++) {
            String path = file.getPath();
            if (own != null && path.equals(own.path)) {
                return path;
            }
            boolean used = file.exists();
            for (CacheItem item : this.items.values()) {
                used |= path.equals(item.path);
            }
            if (!used) {
                return path;
            }
            file = new File(AudioCacheMap.directory, i + "_" + name);
        }
    }

    /**
     * Takes in the other map's items. An item of this map that is cached is kept unless the other
     * one is cached too.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem own = this.items.get(entry.getKey());
                if (own == null || !own.cached || entry.getValue().cached) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void write(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path).put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
            }
            out.write(array.toString().getBytes(UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException | JSONException e) {
            atomicFile.failWrite(out);
            throw new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException when the file is missing.
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String url = object.getString("url");
                audioCache.setPath(url, object.getString("path"));
                audioCache.setFlag(url, object.getBoolean("cached"));
                audioCache.setProgress(url, object.getInt("progress"), CacheItem.CacheState.valueOf(object.getString("state")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return audioCache;
    }
}
