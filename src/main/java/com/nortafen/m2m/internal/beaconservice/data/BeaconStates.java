/*
 * Keeps a persisted record of when each beacon was last sighted, in separate maps for own and
 * feral beacons, each with its own cooldown from M2MSvcConfig. One shared instance is read from a
 * serialized file in the app cache directory by singleton(), which must run first so the transient
 * context is set. A sighting call reports whether the beacon is outside its cooldown, then stamps
 * it and rewrites the file; trim calls remove and return entries whose cooldown has passed.
 */
package com.nortafen.m2m.internal.beaconservice.data;

import android.content.Context;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BeaconStates implements Serializable {

   /**
    * Must stay unchanged, or a previously written beaconStates.ser no longer deserializes into
    * this class.
    */
   public static final long serialVersionUID = 20170838161904L;
   private static final transient String TAG = "inmarket." + BeaconStates.class.getSimpleName();

   public static final String BEACON_STATES_FILE = "beaconStates.ser";
   /**
    * Not serialized, so a loaded instance has no context until singleton() assigns one; save()
    * needs it for the cache directory.
    */
   private transient Context context;
   /**
    * Keyed by keyFor(), so beacons differing only in MAC address share one entry.
    */
   private HashMap<String, IBeacon> ourBeacons = new HashMap<String, IBeacon>();
   private HashMap<String, IBeacon> feralBeacons = new HashMap<String, IBeacon>();

   private static transient BeaconStates instance = null;

   public static synchronized BeaconStates singleton(Context context) {
      if (instance == null) {
         instance = load(context);
         if (instance == null) {
            instance = new BeaconStates();
         }
         instance.context = context;
      } else {
         instance.context = context;
      }
      return instance;
   }

   private BeaconStates() {
   }

   public boolean ourBeaconSeen(IBeacon beaconInfo) {
      // True when the beacon was not sighted within the iBeacon cooldown; the sighting is recorded
      // either way.
      return _beaconSeen(M2MSvcConfig.instance(instance.context).getIBeaconCooldown(), ourBeacons, beaconInfo);
   }

   public boolean feralBeaconSeen(IBeacon beaconInfo) {
      return _beaconSeen(M2MSvcConfig.instance(instance.context).getFeralBeaconCooldown(), feralBeacons, beaconInfo);
   }

   public List<IBeacon> trimExpiredOurBeacons() {
      return _trim(M2MSvcConfig.instance(instance.context).getIBeaconCooldown(), ourBeacons);
   }

   public List<IBeacon> trimExpiredFeralBeacons() {
      return _trim(M2MSvcConfig.instance(instance.context).getFeralBeaconCooldown(), feralBeacons);
   }
   

   private static synchronized BeaconStates load(Context context) {
      return (BeaconStates) IoUtil.deserializeObject(new File(context.getCacheDir(), BEACON_STATES_FILE));
   }

   private synchronized void save() {
      IoUtil.serializeObject(new File(this.context.getCacheDir(), BEACON_STATES_FILE), this);
   }


   private synchronized boolean _beaconSeen(long cooldownSeconds, HashMap<String, IBeacon> beaconsSeen,
            IBeacon beaconInfo) {
      // Checked before the put below, which replaces the previous sighting and would make the
      // check see the current time.
      boolean coolBeacon = isCool(cooldownSeconds, beaconsSeen, beaconInfo);
      // Stamps and stores the caller's own object, so later changes to it also change the stored
      // entry.
      beaconInfo.setTimestamp(new Date().getTime());
      beaconsSeen.put(beaconInfo.keyFor(), beaconInfo);
      save();

      return coolBeacon;
   }

   private synchronized boolean isCool(long cooldownSeconds, HashMap<String, IBeacon> beaconsSeen, IBeacon beaconInfo) {
      Date now = new Date();
      Date coolBefore = new Date();
      // With a cooldown of 60 and now at 100000 ms, coolBefore is 40000: a stored 39999 is cool,
      // 40000 is not, and an unseen key is cool.
      coolBefore.setTime(now.getTime() - cooldownSeconds * 1000);

      Log.v(TAG, "entering isCool at " + now + ", and cool if last seen before " + coolBefore);

      IBeacon previouslySeenBeacon = beaconsSeen.get(beaconInfo.keyFor());
      boolean beaconCool = previouslySeenBeacon == null || previouslySeenBeacon.getTimestamp() < coolBefore.getTime();

      Log.v(TAG, "beacon " + beaconInfo + " is " + (beaconCool ? "cool" : "not cool"));
      
      return beaconCool;
   }

   private synchronized List<IBeacon> _trim(long cooldownSeconds, HashMap<String, IBeacon> beacons) {
      Log.v(TAG, "entering trim with " + beacons.size() + " beacons and expire at " + cooldownSeconds);
      List<IBeacon> expiredList = new ArrayList<IBeacon>();

      Iterator<java.util.Map.Entry<String, IBeacon>> iterator = beacons.entrySet().iterator();
      while (iterator.hasNext()) {
         Map.Entry<String, IBeacon> entry = iterator.next();
         Date lastSeen = new Date(entry.getValue().getTimestamp());
         Log.v(TAG, "beacon " + entry.getValue() + " last seen at " + lastSeen);
         // The entry is looked up by its own key, so this compares its stored timestamp with the
         // cutoff.
         if (isCool(cooldownSeconds, beacons, entry.getValue())) {
            expiredList.add(entry.getValue());
            Log.v(TAG, "beacon is now cool " + entry.getValue());
            // Removing through the iterator avoids ConcurrentModificationException during the
            // loop.
            iterator.remove();
         }
      }
      save();
      Log.v(TAG, "leaving trim with " + beacons.size() + " beacons, trimming " + expiredList.size() + " beacons, and expire at " + cooldownSeconds);
      return expiredList;
   }

}
