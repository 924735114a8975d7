/*
 * Builds a device log entry post from a type string (such as one of the TYPE_ constants), a data
 * string and a bit mask of flags, which postBody writes into the shared parameters. The flag bits
 * decide which key the data goes under and whether a file_log_only marker is added. Verbose
 * dumping of the parameters is gated by isDebugWanted, which a subclass can override.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLogEntryNetTask extends PostNetworkTask {

   private static final boolean DEBUG = false;
   
	/**
	 * Bits combined in the flags field; for example, flags = FLAG_BIG_DATA | FLAG_FILE_LOG_ONLY =
	 * 0x05 sets both.
	 */
	public final static int  FLAG_BIG_DATA = 0x01;
	public final static int FLAG_FILE_LOG_ONLY = 0x04;
    private static final String TAG = "inmarket." + DeviceLogEntryNetTask.class.getSimpleName();

    public final static String TYPE_UNKNOWN = "unknow-event";
    public final static String TYPE_BEACON_PERIODIC = "beacon-periodic-tasks";
	public final static String TYPE_DID_ENTER_REGION = "region-entry";
	public final static String TYPE_DID_EXIT_REGION = "region-exit";
	public final static String TYPE_DID_ENTER_GEO_REGION = "geo-region-entry";
	public final static String TYPE_DID_EXIT_GEO_REGION = "geo-region-exit";
	public final static String TYPE_STATE_CHANGE = "state-change";
	public final static String TYPE_DID_DWELL_GEO_REGION = "geo-dwell";
	public final static String TYPE_BLE = "ble";
	public final static String TYPE_DID_FERAL_BEACONS_SEEN = "feral-beacons-seen";
    public final static String TYPE_LOCATION_MANAGER = "location-manager";
    public static final String DATA_BLE_UNOBTAINABLE = "unobtainable";
    public static final String DATA_BLE_RESTORED = "restored";

    public String type;
	public String data;
	public int flags;


    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
        parms.put("type", type);
        // Data goes under big_data when bit 0x01 is set and under data otherwise; for example,
        // flags 0x04 still uses data but also adds file_log_only=1.
        parms.put((flags & FLAG_BIG_DATA) != 0 ? "big_data" : "data", data);
        if((flags & FLAG_FILE_LOG_ONLY) != 0) {
        	parms.put("file_log_only", String.valueOf(1));
        }

        if (isDebugWanted()) {
            Log.v(TAG, "DeviceLogEntryNetTask Parms - " + parms);
        }
        // No body is returned for this request
        return null;
    }

   /**
    * Returns the DEBUG constant, which is false here; a subclass that overrides this to return
    * true turns on the parameter dump in postBody.
    */
   protected boolean isDebugWanted() {
      return DEBUG;
   }

    @Override
    public String urlPath() {
        return "/device-log/entry";
    }
}
