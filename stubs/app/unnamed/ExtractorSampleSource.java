package unnamed;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer v1's ExtractorSampleSource: extracts no samples; it reads the stream
 * through the data source in chunks of the allocator's size, up to the requested buffer size at a
 * time, and keeps the read position and the stream's length (in bytes).
 */
public class ExtractorSampleSource {

    private final Uri uri;
    private final UriDataSource dataSource;
    private final byte[] chunk;
    private final int requestedBufferSize;
    private volatile long position;
    private volatile long length = -1;

    public ExtractorSampleSource(Uri uri, UriDataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.chunk = new byte[allocator.getIndividualAllocationLength()];
        this.requestedBufferSize = requestedBufferSize;
    }

    /** (Re)opens the stream at position; a missing or unreadable stream throws. */
    public void seekTo(long position) throws IOException {
        dataSource.close();
        long left = dataSource.open(uri, position);
        length = left == -1 ? -1 : position + left;
        this.position = position;
    }

    /** Reads up to the buffer size; returns false (and closes the stream) at its end. */
    public boolean continueBuffering() throws IOException {
        int buffered = 0;
        while (buffered < requestedBufferSize) {
            int read = dataSource.read(chunk, 0, Math.min(chunk.length, requestedBufferSize - buffered));
            if (read == -1) {
                dataSource.close();
                return false;
            }
            buffered += read;
            position += read;
        }
        return true;
    }

    public long getPosition() {
        return position;
    }

    /** The stream's length, or -1 when unknown. */
    public long getLength() {
        return length;
    }

    public void release() {
        try {
            dataSource.close();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }
}
