package com.torlaVio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through the descriptor the screen opened; the task closes it.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TagInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TagInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                    descriptor.getLength());
            return new TagInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever refuses audio it cannot read.
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
