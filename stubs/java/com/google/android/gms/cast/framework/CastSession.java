// Stand-in for Google Cast (a device): a session with a receiver device (none exists on this machine).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class CastSession {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    public boolean isConnected() {
        // Always false here, unlike a real session, which is true while joined to a receiver.
        return false;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) {
    }

    public PendingResult<Status> sendMessage(String namespace, String message) {
        return new PendingResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
    }
}
