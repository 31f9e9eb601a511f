package ru.alrelia.util;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One Picasso for the whole process, with a disk cache. Picasso's default downloader relies on the
 * platform HTTP cache, which stores nothing on this host, so images are kept as files here: every
 * fetched image is saved, and a load with NetworkPolicy.OFFLINE (the downloaded streams' posters)
 * reads the saved file without touching the network.
 */
public class PicassoCache {
    private static Picasso sPicasso;

    public static synchronized Picasso getPicassoInstance(Context context) {
        if (sPicasso == null) {
            Context appContext = context.getApplicationContext();
            sPicasso = new Picasso.Builder(appContext)
                    .downloader(new DiskCacheDownloader(new File(appContext.getCacheDir(), "picasso-cache")))
                    .build();
        }
        return sPicasso;
    }

    private static class DiskCacheDownloader implements Downloader {
        /** The code Picasso treats as "not in the local cache". */
        private static final int NOT_CACHED = 504;
        private final File mDir;

        DiskCacheDownloader(File dir) {
            mDir = dir;
        }

        @Override
        public Response load(Uri uri, int networkPolicy) throws IOException {
            // The file name is the encoded path: the app asks for one image under several host
            // names (the player's img., the downloaded list's posters.), so a poster the player
            // fetched is found by the downloaded list offline.
            File file = new File(mDir, URLEncoder.encode(uri.getPath(), "UTF-8"));
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                if (!file.exists()) {
                    throw new ResponseException("Not in the disk cache: " + uri, networkPolicy, NOT_CACHED);
                }
                return new Response(new FileInputStream(file), true, file.length());
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code >= 300) {
                    throw new ResponseException(code + " " + connection.getResponseMessage(), networkPolicy, code);
                }
                // Written to a temporary file first, so a broken download never replaces a good file.
                mDir.mkdirs();
                File temp = File.createTempFile("image", ".tmp", mDir);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Cannot save " + file);
                }
            } finally {
                connection.disconnect();
            }
            return new Response(new FileInputStream(file), false, file.length());
        }

        @Override
        public void shutdown() {
        }
    }
}
