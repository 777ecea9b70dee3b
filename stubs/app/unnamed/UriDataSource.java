package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for ExoPlayer v1's DefaultUriDataSource: opens a file:, content: (through the
 * ContentResolver) or http(s): URI at a position and reads it, telling the bandwidth meter about
 * the transfer.
 */
public class UriDataSource {

    private final Context context;
    private final BandwidthMeter bandwidthMeter;
    private final String userAgent;
    private InputStream stream;

    public UriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
        this.context = context;
        this.bandwidthMeter = bandwidthMeter;
        this.userAgent = userAgent;
    }

    /** Opens the stream at position; returns the bytes left from there, or -1 when unknown. */
    public long open(Uri uri, long position) throws IOException {
        String scheme = uri.getScheme();
        long length;
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(uri.getPath());
            stream = new FileInputStream(file);
            length = file.length();
        } else if ("content".equals(scheme)) {
            stream = context.getContentResolver().openInputStream(uri);
            length = -1;
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + responseCode + " for " + uri);
            }
            stream = connection.getInputStream();
            length = connection.getContentLengthLong();
        } else {
            throw new IOException("Unsupported URI: " + uri);
        }
        bandwidthMeter.onTransferStart();
        long skipped = 0;
        while (skipped < position) {
            long n = stream.skip(position - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
        return length == -1 ? -1 : Math.max(length - position, 0);
    }

    /** Reads up to length bytes; returns -1 at the end of the stream. */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = stream.read(buffer, offset, length);
        if (read > 0) {
            bandwidthMeter.onBytesTransferred(read);
        }
        return read;
    }

    public void close() throws IOException {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } finally {
            stream = null;
            bandwidthMeter.onTransferEnd();
        }
    }
}
