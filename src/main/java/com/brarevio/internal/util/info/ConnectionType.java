package com.brarevio.internal.util.info;

/**
 * The connection types sent as device[connectiontype] (OpenRTB numbering).
 */
public enum ConnectionType {
    UNKNOWN(0),
    ETHERNET(1),
    WIFI(2),
    /**
     * OpenRTB value 3, cellular of unknown generation, has no constant here.
     */
    CELLULAR_DATA_2G(4),
    CELLULAR_DATA_3G(5),
    CELLULAR_DATA_4G(6);

    private final int _value;

    ConnectionType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
