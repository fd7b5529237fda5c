package com.torlaVio;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset that the track-info dialog shows. Each is null when the audio
 * has no such tag.
 */
final class TagInfo {
    final String title;
    final String album;
    final String artist;
    final String year;

    /** Reads the tags of the audio that the retriever's data source names. */
    TagInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
