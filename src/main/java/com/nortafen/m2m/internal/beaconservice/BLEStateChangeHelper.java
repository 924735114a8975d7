/*
 * Checks whether the Bluetooth adapter is usable and keeps a signed counter in shared `State`, so
 * that a "ble" device log entry is sent once per change in availability. `checkOnBluetoothAdapter`
 * maps the adapter lookup to an event. While the adapter is available it counts consecutive checks
 * upward; while unavailable it counts them downward. The counter resets to zero whenever the
 * stored obtainable flag flips. The log entry is sent when the counter reaches 1 or -1, which is
 * the second consecutive check in the new state. The counter then moves past that value and stops
 * changing.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.DeadObjectException;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;

public class BLEStateChangeHelper {

    private static final String TAG = "inmarket." + BLEStateChangeHelper.class.getSimpleName();

    /**
     * The outcome of one adapter check; the constant's name is sent as the log entry type.
     */
    private enum BLEServiceEvent {
        BLE_ADAPTER_UNAVAILABLE, BLE_ADAPTER_DEADOBJECT, BLE_ADAPTER_STOPSCANLE_NPE, BLE_ADAPTER_AVAILABLE
    }

    public void checkOnBluetoothAdapter (Context context) {
        BLEStateChangeHelper.BLEServiceEvent eventType;
        try {
            android.bluetooth.BluetoothManager bluetoothManager =
                    (android.bluetooth.BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

            // A null manager throws a NullPointerException here, which the generic catch below
            // classifies as unavailable.
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                eventType = BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE ;
            }
            else if (bluetoothAdapter.isEnabled()) {
                eventType = BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_AVAILABLE;
            }
            else {
                // An adapter that is present but disabled counts the same as no adapter.
                eventType = BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot consruct bluetooth adapter.  Security Exception");
            eventType = BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE;
        } catch (Exception e) {
            // Only a `DeadObjectException` gets its own event; every other exception counts as
            // unavailable.
            if (DeadObjectException.class.isAssignableFrom(e.getClass())) {
                eventType = BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_DEADOBJECT;
            } else {
                eventType = BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE;
            }
        }

        // The counter stays 0 in the branch that flips the obtainable flag, because the stored
        // counter has just been reset.
        int curVal = 0;

        if (eventType.equals(BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_AVAILABLE)) {

            if (!State.singleton().isBleObtainable(context)) {
                // we did not know it was ever obtained, just set it and move on
                State.singleton().setBleLastObtained(context, 0);
                State.singleton().setBleObtainable(context, true);
            } else {
                curVal = State.singleton().getBleLastObtained(context);
            }

            Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.onReceive() - " + curVal + ">=1");
            // Example: the adapter becomes available, the flag flips, and the counter is stored as
            // 1. On the next check the counter reads 1, so the entry is logged and 2 is stored.
            // After that it stays at 2 and nothing more is logged.
            if (curVal >= 1) {
                if (curVal == 1) {
                    // we want to log only the very first time a serious state changed...
                    sendDeviceLogEntryBLE(context, eventType.toString());
                    State.singleton().setBleLastObtained(context, curVal + 1);
                }
            } else {
                State.singleton().setBleLastObtained(context, curVal + 1);
            }
        } else if (eventType.equals(BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE) ||
                eventType.equals(BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_DEADOBJECT) ||
                eventType.equals(BLEStateChangeHelper.BLEServiceEvent.BLE_ADAPTER_STOPSCANLE_NPE)) {

            if (State.singleton().isBleObtainable(context)) {
                // it was obtainable before, reset the counter and mark it lost
                State.singleton().setBleLastObtained(context, 0);
                State.singleton().setBleObtainable(context, false);
            } else {
                curVal = State.singleton().getBleLastObtained(context);
            }

            Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.onReceive() - " + curVal + "<=-1");
            // This mirrors the available branch with negative values. After a flip, -1 is stored;
            // the next check logs and stores -2, after which the counter stops changing.
            if (curVal <= -1) {
                if (curVal == -1) {
                    sendDeviceLogEntryBLE(context, eventType.toString());
                    State.singleton().setBleLastObtained(context, curVal - 1);
                }
            } else {
                State.singleton().setBleLastObtained(context, curVal - 1);
            }
        }
    }



    /**
     * Sends the entry through `M2MServiceUtil` under the "ble" category, using the application
     * context.
     */
    private void sendDeviceLogEntryBLE(Context context, String type) {
        Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.sendDeviceLogEntryBLE(" + type + ")");
        M2MServiceUtil.sendDeviceLogEntry(context.getApplicationContext(), "ble", type);
    }

}
