package com.garsario.devatamil.audiosongs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache: source URI to {@link CacheItem}. Every change of an item is told to
 * statusListener. Over its capacity the eldest item is dropped and its file deleted.
 */
public class AudioCacheMap {
    /**
     * Told whether the file of an item dropped over capacity could be deleted.
     */
    public interface DeleteListener {
        void onDeleted(String name, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheController.CacheStatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String name, final String path) {
        if (path == null || !new File(path).exists())
            return;
        new FileDeleter(success -> {
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(name, path, success);
        }).execute(new String[] { path });
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * @return The item of the URI, or an empty item when there is none
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * @return The file name part of the item's path
     */
    public synchronized String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    /**
     * @return The item of the URI, added when there is none
     */
    private CacheItem edit(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        CacheController.CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChange(uri, item.status);
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = edit(uri);
        item.cached = cached;
        changed(uri, item);
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = edit(uri);
        item.path = path;
        changed(uri, item);
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        setProgressAndStatus(uri, edit(uri).progress, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        setProgressAndStatus(uri, progress, edit(uri).status);
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem item = edit(uri);
        item.progress = progress;
        item.status = status;
        changed(uri, item);
    }

    /**
     * @return The app's folder under the public music directory
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "audiosongs").getPath();
    }

    /**
     * @return A path in the directory, named after the URI's last segment, that no item uses and
     * no file holds yet
     */
    public synchronized String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        for (int i = 1; isUsed(file.getPath()) || file.exists(); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path))
                return true;
        }
        return false;
    }

    /**
     * Copies the other map's items into this one; theirs win.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
                changed(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Stores the items: their count, then each item's URI, path, cached flag, progress and status.
     */
    public synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
        }
    }

    /**
     * Adds the items that {@link #write(File)} stored, without telling the listener.
     */
    public synchronized void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                items.put(uri, item);
            }
        }
    }
}
