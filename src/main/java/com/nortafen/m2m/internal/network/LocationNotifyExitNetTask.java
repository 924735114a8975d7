package com.nortafen.m2m.internal.network;

/**
 * The request that tells the server the user left a location. The SDK as it is sends none; the
 * type exists so ExecutorUtil can keep two such requests from overlapping.
 */
public abstract class LocationNotifyExitNetTask extends PostNetworkTask {
}
