package com.torlaVio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file: a local path, or the URL of a remote file.
 */
class FileInfoTask extends InfoTask<String, TagInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TagInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TagInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever refuses a file it cannot open or read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing was written; the tags are already read.
            }
        }
    }

    @Override
    protected void onPostExecute(TagInfo info) {
        listener.onTrackInfo(info);
    }
}
