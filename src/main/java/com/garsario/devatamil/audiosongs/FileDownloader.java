package com.garsario.devatamil.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and tells {@link AudioCacheService} how it goes through
 * DOWNLOADING, PROGRESS, DOWNLOADED and ERROR broadcasts, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.garsario.devatamil.audiosongs.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        broadcast(intent, "DOWNLOADING", null);
        // without OVERWRITE a file already there is kept
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException(code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable MIME type " + type);
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // at most two progress reports a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcast(intent, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            file.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(Intent request, String result, Intent extras) {
        Intent broadcast = new Intent("com.garsario.devatamil.audiosongs.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (extras != null)
            broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
