/*
 * Collects device, network, locale, location and screen facts from Android system services and the
 * SDK context passed in. The constructor looks up the telephony and connectivity services once and
 * stores the active network. Connection type therefore reflects the network at construction time,
 * not at call time. Accessors that need a permission check it first and return null or an unknown
 * value when it is missing, rather than letting the platform throw. Location comes from the
 * context's location manager, with 0.0 used when there is no fix.
 */
package com.brarevio.internal.util.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.brarevio.internal.core.LocationManager;
import com.brarevio.internal.core.SPXContext;
import com.brarevio.internal.util.Encrypt;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public final class DeviceInfo {

    public static final String  LOGTAG                  = "DeviceInfo";

    /**
     * Source of the app context and the location manager; it must not be null, because nearly
     * every accessor dereferences it.
     */
    private SPXContext          _context;
    private LocationManager     _locManager;
    private TelephonyManager    _teleManager;
    private ConnectivityManager _connectivityManager;
    private NetworkInfo         _activeNetwork;

    /**
     * The telephony and connectivity services may come back null, and each accessor checks for
     * that before using them.
     */
    public DeviceInfo(SPXContext context)
    {
        _context = context;
        _locManager = _context.getLocationManager();
        _teleManager = (TelephonyManager)
                context.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        _connectivityManager = (ConnectivityManager)
                context.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reading the active network without ACCESS_NETWORK_STATE would throw a SecurityException,
        // so the permission is checked first and null stands for no known network.
        _activeNetwork = (_connectivityManager != null
                && checkPermission("android.permission.ACCESS_NETWORK_STATE"))
                ? _connectivityManager.getActiveNetworkInfo() : null;
    }

    @Nullable
    public String getCarrierId()
    {
        if (_teleManager == null) {
            return null;
        }
        // Return NULL if this is blank to avoid sending blank string to server.
        @Nullable String id = _teleManager.getNetworkOperator();
        // getNetworkOperator gives the MCC plus MNC digits of the registered network; with no SIM
        // or no service it is empty, which becomes null here.
        return (id == null || id.isEmpty()) ? null : id;
    }

    // Maps the active network to a ConnectionType value.
    public int getConnectionType() {
        // Check for permission to avoid crash
        if (_connectivityManager == null
                || _activeNetwork == null
                || !checkPermission("android.permission.ACCESS_NETWORK_STATE")) {
            return ConnectionType.UNKNOWN.getValue();
        }

        if (_connectivityManager != null && _activeNetwork != null) {
            switch (_activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectionType.WIFI.getValue();
                case ConnectivityManager.TYPE_ETHERNET:
                    return ConnectionType.ETHERNET.getValue();
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile networks are refined into a cellular generation from the subtype; for
                    // example a TYPE_MOBILE network with subtype NETWORK_TYPE_LTE yields
                    // CELLULAR_DATA_4G.
                    return getConnectionSubType(_activeNetwork.getSubtype());
                // Other transports, such as Bluetooth tethering or VPN, report UNKNOWN.
                default:
                    return ConnectionType.UNKNOWN.getValue();
            }
        } else {
            return ConnectionType.UNKNOWN.getValue();
        }
    }

    // Maps a telephony network type to a coarse cellular generation.
    private int getConnectionSubType(int networkType) {
        // Only the listed constants are mapped; any other value, including newer types such as
        // NETWORK_TYPE_NR, falls to default and yields UNKNOWN.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:        // GPRS: 2.5G General Packet Radio Service
            case TelephonyManager.NETWORK_TYPE_EDGE:        // EDGE: 2.75G Enhanced Data rates for GSM Evolution
            case TelephonyManager.NETWORK_TYPE_CDMA:        // CDMA: Either IS95A or IS95B
            case TelephonyManager.NETWORK_TYPE_1xRTT:       // 1xRTT: 2G 1xRTT
            case TelephonyManager.NETWORK_TYPE_IDEN:        // iDEN
                return ConnectionType.CELLULAR_DATA_2G.getValue();
            case TelephonyManager.NETWORK_TYPE_UMTS:        // UMTS: 3G WCDMA
            case TelephonyManager.NETWORK_TYPE_EVDO_0:      // EVDO_0: EV-DO Rel. 0
            case TelephonyManager.NETWORK_TYPE_EVDO_A:      // EVDO_A: EV-DO Rev. A
            case TelephonyManager.NETWORK_TYPE_HSDPA:       // HSDPA: 3G High Speed Downlink Packet Access
            case TelephonyManager.NETWORK_TYPE_HSUPA:       // HSUPA: 3G High Speed Uplink Packet Access
            case TelephonyManager.NETWORK_TYPE_HSPA:        // HSPA: 3G (includes HSDPA/HSUPA)
            case TelephonyManager.NETWORK_TYPE_EVDO_B:      // EVDO_B: EV-DO Rev. B
            case TelephonyManager.NETWORK_TYPE_EHRPD:       // eHRPD: CDMA2000 eHRPD
            case TelephonyManager.NETWORK_TYPE_HSPAP:       // HSPA+
                return ConnectionType.CELLULAR_DATA_3G.getValue();
            case TelephonyManager.NETWORK_TYPE_LTE:         // LTE: 4G Long-Term Evolution
                return ConnectionType.CELLULAR_DATA_4G.getValue();
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return ConnectionType.UNKNOWN.getValue();
        }
    }

    public String getCountryCode() {

        // Uses the locale of the app's resource configuration, not Locale.getDefault as
        // getLanguageCode does. It returns the three-letter ISO country code, so a US locale gives
        // USA, and a locale with no country gives an empty string.
        return _context.getAppContext().getResources().getConfiguration().locale.getISO3Country();
    }

    @Nullable
    public String getImeiHash() {
        // Reading the device id needs READ_PHONE_STATE; without it null is returned rather than
        // letting getDeviceId throw. The method returns the SHA-1 digest from Encrypt instead of
        // the raw identifier.
        if (_teleManager == null
                || !checkPermission("android.permission.READ_PHONE_STATE")) {
            return null;
        }
        return Encrypt.sha1(_teleManager.getDeviceId());
    }

    /**
     * Returns the first non-loopback address in the order the platform lists interfaces and
     * addresses. That address may be IPv4 or IPv6 and may belong to any interface. It returns null
     * when there is none or when listing fails.
     */
    public String getDeviceIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress anAddress = addresses.nextElement();
                    if (!anAddress.isLoopbackAddress()) {
                        return anAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public double getLatitude() {
        Location loc = _locManager.getCurrentLocation();
        // With no fix this gives 0.0, so a real position on the equator cannot be told apart from
        // a missing one.
        return loc != null ? loc.getLatitude() : 0.0;
    }

    public double getLongitude() {
        // The location is fetched again, so latitude and longitude from two separate calls may
        // come from different fixes.
        Location loc = _locManager.getCurrentLocation();
        return loc != null ? loc.getLongitude() : 0.0;
    }

    public String getDeviceOs() {
        return "Android";
    }

    public String getDeviceMake() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceHardware() {
        return Build.HARDWARE;
    }

    public String getDeviceOsVersion() {
        // This is the user-visible release string, such as 4.4.2, not the numeric API level.
        return Build.VERSION.RELEASE;
    }

    public String getLanguageCode() {
        // Language code of the JVM default locale, e.g. en; this can differ from the resource
        // locale that getCountryCode reads.
        return Locale.getDefault().getLanguage();
    }

    public int getDeviceWidth() {

        // Display.getSize reports pixels for the current rotation and can exclude system
        // decoration areas, so width and height swap when the device turns.
        Point size = new Point();
        WindowManager windowManager = (WindowManager) _context.getAppContext().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return size.x;
    }

    public int getDeviceHeight() {

        // Same lookup as getDeviceWidth, done separately, so the two values come from independent
        // reads of the display.
        Point size = new Point();
        WindowManager windowManager = (WindowManager) _context.getAppContext().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return size.y;
    }

    public int getDeviceType() {
        return 1;
    }

    private boolean checkPermission(String permission) {
        // checkCallingOrSelfPermission also considers the calling process while handling an IPC;
        // outside one it checks only this app.
        return _context.getAppContext().checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
