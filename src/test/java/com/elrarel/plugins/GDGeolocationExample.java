/*
 * Drives the geolocation plugin as a hosting app would, on Robolectric's simulated Android. start
 * prepares an activity with both location permissions and GPS enabled, then initializes the
 * plugin. execute runs one action on a worker thread while the test thread pumps the main looper
 * and feeds GPS fixes, and result keeps the plugin's latest answer. run chains actions named by
 * system properties and prints each outcome.
 */
package com.elrarel.plugins;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import androidx.appcompat.app.AppCompatActivity;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** Does the Cordova app's part: hosts the plugin and calls execute. */
@RunWith(RobolectricTestRunner.class)
public class GDGeolocationExample {
    final GDGeolocation plugin = new GDGeolocation();
    ShadowLocationManager gps;
    /**
     * Overwritten by each sendPluginResult, so it keeps the previous answer if an action sends
     * none.
     */
    PluginResult result;

    void start() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        gps = shadowOf(activity.getSystemService(LocationManager.class));
        gps.setProviderEnabled(GPS_PROVIDER, true);
        plugin.privateInitialize("GDGeolocation", new CordovaInterfaceImpl(activity), null, null);
    }

    boolean execute(String action, double latitude, double longitude) throws Exception {
        CallbackContext callback = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        };
        // A separate thread keeps this one free to pump the main looper and supply fixes until the
        // call returns.
        FutureTask<Boolean> bridge = new FutureTask<>(() -> plugin.execute(action, new JSONArray(), callback));
        new Thread(bridge).start();
        Thread.sleep(100);
        while (!bridge.isDone()) {
            // Each 100 ms pass advances the main looper and pushes a fix stamped with the current
            // wall-clock and elapsed time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Location fix = new Location(GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            gps.simulateLocation(fix);
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // get rethrows any exception from execute, wrapped in an ExecutionException.
        return bridge.get();
    }

    @Test
    public void run() throws Exception {
        start();
        // With no properties set, this runs getLocation and then stopLocation at 39.9087,
        // 116.3975.
        for (String action : System.getProperty("actions", "getLocation,stopLocation").split(",")) {
            execute(action, Double.parseDouble(System.getProperty("latitude", "39.9087")),
                    Double.parseDouble(System.getProperty("longitude", "116.3975")));
            // getStatus returns an int, so it is compared with OK's ordinal.
            boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
            System.out.println(action + " " + (ok ? "OK " : "ERROR ") + result.getMessage());
        }
    }
}
