// Stand-in for Google Cast (a device): a receiver device; none is found on this machine.
package com.google.android.gms.cast;

public class CastDevice {
}
