/*
 * Reports that one beacon has left range. The body carries the Android location fields, a new
 * location request id and a uuids object that nests the beacon's timestamp under its UUID, and
 * under major and minor when these are set.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconNotifyExitNetTask extends PostNetworkTask {

    public IBeacon beacon;
    public Location location;

    @Override
    public String urlPath() {
        return "/i-beacon/notify-exit";
    }

    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
        Json.androidLocationJson(parms, location);
        parms.put("location_request_id", RequestID.getNextLocationRequestId());

        StringBuilder sb = new StringBuilder();
        long server_time_offset = M2MSvcConfig.instance().getServer_time_offset();
        // A timestamp of -1 means none was recorded, so the current epoch seconds shifted by the
        // server time offset are used instead.
        long timestamp = beacon.getTimestamp() != -1 ?
                beacon.getTimestamp() :
                ((System.currentTimeMillis() / 1000L) + server_time_offset);

        JSONObject beaconJson = new JSONObject();

        beaconJson.put("timestamp", timestamp);

        // When both major and minor are -1, the timestamp object sits directly under the UUID;
        // otherwise the path is uuid, then major, then minor, with numbers written as decimal
        // strings.
        if((beacon.getMajor() == -1) && (beacon.getMinor() == -1)) {
            JSONObject uuid = new JSONObject();
            uuid.put(beacon.getProximityUuid(), beaconJson);
            parms.put("uuids", uuid);
        } else {
            JSONObject minor = new JSONObject();
            JSONObject major= new JSONObject();
            JSONObject uuid = new JSONObject();
            minor.put(Integer.toString(beacon.getMinor()), beaconJson);
            major.put(Integer.toString(beacon.getMajor()), minor);
            uuid.put(beacon.getProximityUuid(), major);
            parms.put("uuids", uuid);
        }
        return parms;
    }

}
