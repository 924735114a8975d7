/*
 * Reports seen beacons to the notify endpoint, or to notify-wild when isWild is set. postBody adds
 * the Android location and a new location request id, then builds an ibeacon object nested as
 * UUID, major, minor, MAC address and finally the readings. It takes the single beacon if one is
 * set and the ibeacons list otherwise. The readings are signal, tx power, MAC, count and a
 * timestamp, which falls back to server-adjusted current seconds when it is -1.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconNotifyNetTask extends PostNetworkTask {
	
	public IBeacon beacon;
	public List<IBeacon> ibeacons;
	public Location location;
	public boolean isWild;

	@Override
	public String urlPath() {
		return (!this.isWild ? "/i-beacon/notify" : "/i-beacon/notify-wild");
	}

	@Override
	public JSONObject postBody(JSONObject parms) throws JSONException {
        Json.androidLocationJson(parms, location);
        parms.put("location_request_id", RequestID.getNextLocationRequestId());
		
		long server_time_offset = M2MSvcConfig.instance().getServer_time_offset();
		
		// The single beacon wins when both fields are set; if both are null, no ibeacon key is
		// sent at all.
		if(beacon != null) {

			JSONObject tmpBeacon = new JSONObject();
			tmpBeacon.put("timestamp", Long.toString(beacon.getTimestamp() != -1 ? 
					beacon.getTimestamp() : 
					(((System.currentTimeMillis()) / 1000L) + server_time_offset)
					));
			tmpBeacon.put("signal", beacon.getRssi());
			tmpBeacon.put("tx", beacon.getTxPower());
			tmpBeacon.put("mac", beacon.getMacAddress());
			tmpBeacon.put("count", Long.toString(beacon.getCount()));
			
			JSONObject macD = new JSONObject();
			macD.put(beacon.getMacAddress(), tmpBeacon);
			
			JSONObject minor = new JSONObject();
			minor.put(Integer.toString(beacon.getMinor()), macD);
			
			JSONObject major = new JSONObject();
			major.put(Integer.toString(beacon.getMajor()), minor);
			
			JSONObject uuid = new JSONObject();
			uuid.put(beacon.getProximityUuid(), major);
			
			parms.put("ibeacon", uuid);
			 
		} else if(ibeacons != null) {
			JSONObject uuids = new JSONObject();

			HashMap<String, JSONObject> uuidsMap = new HashMap<String, JSONObject>();
			
			JSONObject uuid;
			JSONObject major;
			JSONObject minor;
			JSONObject macD;
			
			for(IBeacon b : ibeacons) {
				
				// Existing nodes are looked up first so that beacons sharing a UUID, major or
				// minor merge into one branch; for example, two beacons with the same UUID and
				// major but minors 1 and 2 end up under one major object holding keys "1" and "2".
				uuid = uuids.optJSONObject(b.getProximityUuid());
				if(uuid == null) {
					uuid = new JSONObject();
					uuids.put(b.getProximityUuid(), uuid);
				}
				
				major = uuid.optJSONObject(Integer.toString(b.getMajor()));
				if(major == null) {
					major = new JSONObject();
				}
				
				minor = major.optJSONObject(Integer.toString(b.getMinor()));
				if(minor == null) {
					minor = new JSONObject();
				}
				
				// A repeated MAC under the same UUID, major and minor reuses its node, so the
				// later beacon's readings overwrite the earlier ones.
				macD = minor.optJSONObject(b.getMacAddress());
				if(macD == null) {
					macD = new JSONObject();
				}

				long timestamp = b.getTimestamp() != -1 ? 
						b.getTimestamp() :
						(((System.currentTimeMillis() / 1000L) + server_time_offset));
				
				macD.put("signal", Integer.toString(b.getRssi()));
				macD.put("timestamp", Long.toString(timestamp));
				macD.put("tx", b.getTxPower());
				macD.put("mac", b.getMacAddress());
				macD.put("count", Long.toString(b.getCount()));
				// Each level is put back into its parent after it is filled, which attaches newly
				// created objects; putting back an existing object just replaces it with itself.
				minor.put(b.getMacAddress(), macD);
				major.put(Integer.toString(b.getMinor()), minor);
				uuid.put(Integer.toString(b.getMajor()), major);
			}

			parms.put("ibeacon", uuids);
			
		}

        return parms;
	}
}
