/*
 * Registers, once per process, a receiver that records each ACTION_USER_PRESENT broadcast as a
 * DEVICE entry in the Journal.
 */
package vip.thatiam.mml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

/** Captures device events such as the user becoming present. */
public final class DeviceEventCapture {
    private static final AtomicBoolean registered = new AtomicBoolean();
    /**
     * One static receiver is shared, so repeated register calls never add a second one.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions and null intents are ignored.
            if (intent != null && Intent.ACTION_USER_PRESENT.equals(
                    intent.getAction())) {
                Journal.get(context).record("DEVICE", "Android", "USER_PRESENT",
                        "User present", "");
            }
        }
    };

    private DeviceEventCapture() {}

    /** Registers one app-lifetime receiver. A redundant request is harmless. */
    public static void register(Context context) {
        if (context == null || !registered.compareAndSet(false, true)) return;
        // Registering on the application context ties the receiver to the process instead of a
        // single screen.
        Context application = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        try {
            application.registerReceiver(receiver, filter,
                    Context.RECEIVER_EXPORTED);
        } catch (RuntimeException failure) {
            // Clearing the flag lets a later call try again; the failure is journaled rather than
            // thrown.
            registered.set(false);
            Journal.get(application).record("SYSTEM", "MML",
                    "device_receiver_error",
                    "Device event receiver unavailable",
                    Journal.describe(failure));
        }
    }
}
