/*
 * Opens the asset's slice of its file with MediaMetadataRetriever, reads the title and then the
 * bitrate, and finally releases the retriever and closes the descriptor. Only files[0] is read,
 * and runtime failures also give StreamInfo.empty().
 */
package com.ralsator.sourateyasinmustaphalahouni;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** An asset's title and bitrate tags; an asset without a title tag gives StreamInfo.empty(). */
public class AssetInfoTask extends InfoLoaderTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can point into a larger file, so the start offset and length limit
            // reading to this asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null || title.length() == 0)
                return StreamInfo.empty();
            StreamInfo info = new StreamInfo();
            info.streamTitle = title;
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null)
                info.bitrate = Integer.parseInt(bitrate) / 1000;
            return info;
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // both are released either way
            }
        }
    }
}
