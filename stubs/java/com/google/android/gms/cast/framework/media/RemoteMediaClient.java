// Stand-in for Google Cast (a device): plays media on the session's receiver.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    public void addListener(Listener listener) {
    }

    public void removeListener(Listener listener) {
    }

    /** Without a connected receiver the load is refused. */
    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        Status status = new Status(CommonStatusCodes.API_NOT_CONNECTED);
        // A fixed API_NOT_CONNECTED result with nothing sent, whereas the real client sends the
        // load request to the receiver.
        return new PendingResult<>(() -> status);
    }
}
