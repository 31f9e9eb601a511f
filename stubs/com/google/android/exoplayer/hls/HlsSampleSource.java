// Stand-in for ExoPlayer r1.5's com.google.android.exoplayer.hls.HlsSampleSource (with the data
// source and playlist parser behind it): it fetches the HLS media playlist over HTTP and takes the
// duration from its #EXTINF lines. Segments are not loaded.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.SampleSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HlsSampleSource implements SampleSource {

    private final String url;
    private final String userAgent;

    public HlsSampleSource(String url, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
    }

    /**
     * Returns the sum of the #EXTINF segment durations in ms. Throws when the playlist cannot be
     * fetched or is not one.
     */
    @Override
    public long prepare() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            if (line == null || !line.trim().equals("#EXTM3U")) {
                throw new IOException("Not an HLS playlist: " + url);
            }
            long durationMs = 0;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXTINF:")) {
                    // #EXTINF:<seconds>,[title]
                    String seconds = line.substring("#EXTINF:".length()).split(",", 2)[0].trim();
                    try {
                        durationMs += Math.round(Double.parseDouble(seconds) * 1000);
                    } catch (NumberFormatException e) {
                        throw new IOException("Bad #EXTINF in " + url + ": " + line);
                    }
                }
            }
            return durationMs;
        } finally {
            connection.disconnect();
        }
    }
}
