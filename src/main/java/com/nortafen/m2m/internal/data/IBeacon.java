/*
 * Describes one sighted iBeacon: UUID, major and minor for identity, plus signal readings, MAC
 * address, sighting time, count and region. Instances are built empty, copied from another
 * IBeacon, or converted from an AltBeacon Beacon, and Field.apply sets identity fields from
 * strings. equals and hashCode use UUID, major, minor and MAC, while keyFor() leaves the MAC out.
 */
package com.nortafen.m2m.internal.data;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

import java.io.Serializable;

public class IBeacon implements Serializable {

   private static final long serialVersionUID = 20170809162032L;

   public static enum Field {
      proximity_uuid, major, minor;

      /**
       * The text "null" becomes null; the UUID then stores null, while major or minor pass it to
       * Long.parseLong, which throws NumberFormatException. The long-to-int cast keeps the low 32
       * bits, so 4294967297 becomes 1.
       */
      public void apply(String value, IBeacon data) {
         if ("null".equals(value)) {
            value = null;
         }
         switch (this) {
         case proximity_uuid:
            data.proximityUuid = value;
            break;
         case major:
            data.major = (int) Long.parseLong(value);
            break;
         case minor:
            data.minor = (int) Long.parseLong(value);
            break;
         }
      }
   };


   private String proximityUuid;
   private int major;
   private int minor;

   private int rssi;
   private int txPower;
   private String macAddress;
   private long timestamp;
   private long count;
   private Region region;


   // default constructor
   public IBeacon() {
      // Count starts at 1, as in the AltBeacon constructor.
      major = -1;
      minor = -1;

      count = 1;
   }


   /**
    * Copy constructor
    */
   public IBeacon(IBeacon other) {
      // Throws NullPointerException if the other beacon has no UUID; timestamp and region are not
      // copied.
      this.proximityUuid = other.getProximityUuid().toUpperCase();
      this.major = other.getMajor();
      this.minor = other.getMinor();

      this.txPower = other.getTxPower();
      this.rssi = other.getRssi();

      this.macAddress = other.getMacAddress();
      this.count = other.getCount();
   }

   /**
    * Create an IBeacon from an altbeacon
    */
   public IBeacon(Beacon other) {
      // Identifiers 0, 1 and 2 are read as UUID, major and minor; upper-casing here, in the copy
      // constructor and in the setter lets keys match whatever case the source used.
      this.proximityUuid = other.getIdentifier(0).toString().toUpperCase();
      this.major = other.getIdentifier(1).toInt();
      this.minor = other.getIdentifier(2).toInt();

      this.txPower = other.getTxPower();
      this.rssi = other.getRssi();

      macAddress = other.getBluetoothAddress();

      this.count = 1;
   }

   @Override
   public int hashCode() {
      // A null UUID or MAC throws NullPointerException here; equal beacons share all four inputs,
      // so equal objects hash alike.
      return proximityUuid.hashCode() ^ major ^ minor ^ macAddress.hashCode();
   }

   @Override
   public boolean equals(Object o) {

      if (!(o instanceof IBeacon)) {
         return false;
      }

      // Unequal hashes rule out equality before the fields are compared.
      if (o.hashCode() != this.hashCode()) {
         return false;
      }

      IBeacon other = (IBeacon) o;
      return other.getMajor() == this.getMajor() && other.getMinor() == this.getMinor()
               && other.getProximityUuid().equals(this.getProximityUuid())
               && other.getMacAddress().equals(this.getMacAddress());
   }

   @Override
   public String toString() {
      return "i.b{" + this.proximityUuid + "-" + major + "-" + minor + "-" + macAddress + "}";
   }

   public String keyFor() {
      // UUID "ABC", major 1 and minor 2 give "ABC-1-2".
      return String.format("%s-%d-%d", proximityUuid, major, minor);
   }

   public String getProximityUuid() {
      return proximityUuid;
   }

   public void setProximityUuid(String proximityUuid) {
      // A null argument throws NullPointerException.
      this.proximityUuid = proximityUuid.toUpperCase();
   }

   public int getMajor() {
      return major;
   }

   public void setMajor(int major) {
      this.major = major;
   }

   public int getMinor() {
      return minor;
   }

   public void setMinor(int minor) {
      this.minor = minor;
   }

   public int getRssi() {
      return rssi;
   }

   public void setRssi(int rssi) {
      this.rssi = rssi;
   }

   public int getTxPower() {
      return txPower;
   }

   public void setTxPower(int txPower) {
      this.txPower = txPower;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public long getTimestamp() {
      return timestamp;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public long getCount() {
      return count;
   }

   public void setCount(long count) {
      this.count = count;
   }


   public void setRegion(Region region) {
      this.region = region;
   }

   public Region getRegion() {
      return this.region;
   }

}
