package net.zalranor.mahoor.Utilities;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;

/**
 * Picasso downloader over OkHttp 3 with a disk cache of maxSize bytes in cacheDir; the served
 * downloader does the work.
 */
public class OkHttp3Downloader implements Downloader {

    private final Downloader downloader;

    public OkHttp3Downloader(File cacheDir, long maxSize) {
        downloader = new com.jakewharton.picasso.OkHttp3Downloader(cacheDir, maxSize);
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        return downloader.load(uri, networkPolicy);
    }

    @Override
    public void shutdown() {
        downloader.shutdown();
    }
}
