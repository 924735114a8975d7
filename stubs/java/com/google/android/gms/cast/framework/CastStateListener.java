// Stand-in for Google Cast (a device): told when device discovery changes state.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
