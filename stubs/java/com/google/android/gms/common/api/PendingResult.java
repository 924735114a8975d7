// Stand-in for Google Play services' pending result (play-services-base, not served here; used by
// the Google Cast stand-ins): a result that is already known, handed to its callback.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
