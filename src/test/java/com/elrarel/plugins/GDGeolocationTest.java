/*
 * Checks the plugin's answers and its GPS cleanup through the example host, which starts a fresh
 * activity and plugin before each test. Fixes are fed at 51.5, -0.12, and answers are read from
 * the host's last captured result.
 */
package com.elrarel.plugins;

import static org.apache.cordova.PluginResult.Status.ERROR;
import static org.apache.cordova.PluginResult.Status.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.location.AMapLocation;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDGeolocationTest {
    final GDGeolocationExample app = new GDGeolocationExample();

    /**
     * Waits 1 s, then polls up to 50 times at 100 ms, about 6 s in all, until no GPS listener
     * stays registered, and returns whether the list emptied.
     */
    boolean gpsStops() throws InterruptedException {
        Thread.sleep(1000);
        for (int i = 0; i < 50 && !app.gps.getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(100);
        }
        return app.gps.getLocationUpdateListeners().isEmpty();
    }

    @Before
    public void start() {
        app.start();
    }

    @Test
    public void getLocationAnswersTheFix() throws Exception {
        app.execute("getLocation", 51.5, -0.12);
        assertEquals(OK.ordinal(), app.result.getStatus());
        JSONObject fix = new JSONObject(app.result.getMessage());
        // A status of 1 in the JSON answer marks a successful fix.
        assertEquals(1, fix.getInt("status"));
        assertEquals(51.5, fix.getDouble("latitude"), 1e-9);
        assertEquals(-0.12, fix.getDouble("longitude"), 1e-9);
    }

    @Test
    public void getLocationAnswersErrorWhenHandedNoLocation() throws Exception {
        AMapLocation failed = new AMapLocation("");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CELL);
        for (AMapLocation location : new AMapLocation[] {null, failed}) {
            // Hands the listener a null location and then one carrying an error code before
            // asking, and expects ERROR with status -1 both times.
            app.plugin.new MyLocationListenner().onLocationChanged(location);
            app.execute("getLocation", 51.5, -0.12);
            assertEquals(ERROR.ordinal(), app.result.getStatus());
            assertEquals(-1, new JSONObject(app.result.getMessage()).getInt("status"));
        }
    }

    @Test
    public void stopLocationStopsGps() throws Exception {
        app.execute("getLocation", 51.5, -0.12);
        app.execute("stopLocation", 0, 0);
        assertEquals("1", app.result.getMessage());
        assertTrue(gpsStops());
    }

    @Test
    public void unknownActionAnswersMinusOne() throws Exception {
        // Action names are matched by case, so getlocation is not getLocation: execute returns
        // false and answers -1.
        assertFalse(app.execute("getlocation", 0, 0));
        assertEquals(ERROR.ordinal(), app.result.getStatus());
        assertEquals("-1", app.result.getMessage());
    }

    @Test
    public void onDestroyStopsGps() throws Exception {
        app.execute("getLocation", 51.5, -0.12);
        // Calls the destroy hook directly, without stopLocation, and expects the GPS listener to
        // be gone.
        app.plugin.onDestroy();
        assertTrue(gpsStops());
    }
}
