package com.brarevio.internal.core;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * One HTTP request of the SDK, run on the background pool: onPrepare, then onCreateURL gives the
 * address, onRequest sets up the connection and onResponse reads the answer into the result.
 */
public abstract class NetworkRequest<T> implements Callable<T> {
    /**
     * Applies to both connecting and reading, so a stalled server cannot hold a pool thread
     * indefinitely.
     */
    private static final int TIMEOUT_MS = 10000;

    protected final SPXContext _ctx;

    public NetworkRequest(SPXContext ctx) {
        _ctx = ctx;
    }

    protected abstract void onPrepare();

    protected abstract String onCreateURL();

    protected abstract void onRequest(HttpURLConnection connection) throws java.io.IOException;

    protected abstract T onResponse(HttpURLConnection connection) throws java.io.IOException;

    /**
     * Sends the request on the background pool.
     */
    public Future<T> send() {
        return _ctx.getBackgroundPool().submit(this);
    }

    @Override
    public T call() throws Exception {
        onPrepare();
        HttpURLConnection connection = (HttpURLConnection) new URL(onCreateURL()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Runs after the defaults are set, so a subclass may change the timeouts here.
        onRequest(connection);
        // The connection is passed on unclosed; disconnecting is up to onResponse.
        return onResponse(connection);
    }
}
