/*
 * Tests SmartPosition under Robolectric by feeding it simulated fixes through the shadow
 * LocationManager and then reading getLocation() and the listener. Before each test the GPS and
 * network providers are switched on. Each fix comes after the main looper clock has moved on one
 * second. The tests cover tracking between start and stop, a passive-only fix used as the
 * fallback, and a start refused for lack of permission that then works when start is called again
 * after the grant. The last case swaps in a shadow that checks permission the way a phone does.
 */
package com.obletia.smartposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.torvodor.AppTest;

public class SmartPositionTest extends AppTest {

    /**
     * Set in providersOn before every test, so each test sees the same application and shadow.
     */
    private Application app;
    private ShadowLocationManager locationManager;

    @Before
    public void providersOn() {
        app = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are enabled for every test, so the fixes simulated below come from
        // providers that are switched on.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Stamps the fix with the current wall-clock time and the current elapsed-realtime clock, so
     * each fix counts as new at the moment it is simulated.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A fix one second after the last: the providers ask for at most one fix per 100 ms. */
    private void simulate(Location location) {
        // Moving the main looper clock also runs any delayed tasks that fall due in that second,
        // before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        locationManager.simulateLocation(location);
        idle();
    }

    @Test
    public void startGivesAFixAndTracksThePositionUntilStopped() {
        // Granted before the object is built and started, so the first start already has
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SmartPosition position = new SmartPosition(app);
        final List<SmartLocation> heard = new ArrayList<>();
        position.setOnPositionListener(new SmartPosition.OnPositionListener() {
            @Override
            public void onPosition(SmartLocation location) {
                heard.add(location);
            }
        });

        position.start(SmartPosition.Mode.HIGH_ACCURACY);
        // A GPS fix with 10 m accuracy; with no earlier position, the test expects it to become
        // the position unchanged.
        simulate(fix(LocationManager.GPS_PROVIDER, 48.2082, 16.3738, 10));

        SmartLocation first = position.getLocation();
        assertTrue(first.isValid());
        assertEquals(48.2082, first.getLatitude(), 1e-6);
        assertEquals(16.3738, first.getLongitude(), 1e-6);
        assertEquals(10, first.getAccuracy(), 0.01);
        assertFalse(heard.isEmpty());

        // The phone moves 1 km north: the position follows instead of averaging with the old place
        simulate(fix(LocationManager.GPS_PROVIDER, 48.2172, 16.3738, 10));
        SmartLocation moved = position.getLocation();
        assertEquals(48.2172, moved.getLatitude(), 1e-6);
        // The last listener call carries the moved latitude, not only getLocation().
        assertEquals(48.2172, heard.get(heard.size() - 1).getLatitude(), 1e-6);

        position.stop();
        int heardBeforeStop = heard.size();
        // A fix after stop reaches no listener, so the count taken just before stop stays the
        // same.
        simulate(fix(LocationManager.GPS_PROVIDER, 48.3, 16.4, 10));
        assertEquals(heardBeforeStop, heard.size());
        // The last position stays available after stop
        assertEquals(48.2172, position.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void aFixOnlyOtherAppsAskedForIsTheFallback() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SmartPosition position = new SmartPosition(app);
        position.start(SmartPosition.Mode.LOW_POWER);

        // Only a passive fix arrives, and toJSON reports its source as "PASSIVE".
        simulate(fix(LocationManager.PASSIVE_PROVIDER, 47.0707, 15.4395, 50));

        SmartLocation location = position.getLocation();
        assertTrue(location.isValid());
        assertEquals(SmartPosition.SourceType.PASSIVE.name(), location.toJSON().getString("source"));
        assertEquals(47.0707, location.getLatitude(), 1e-6);
    }

    /** Refuses a request without location permission, as a phone does (Robolectric's does not). */
    @Implements(LocationManager.class)
    public static class PermissionCheckingLocationManager extends ShadowLocationManager {
        /**
         * Reads the permission on every request, so the grant made between the two starts in the
         * test below changes the outcome.
         */
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("no location permission");
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = PermissionCheckingLocationManager.class)
    public void aStartWithoutPermissionIsRegisteredWhenRepeatedAfterTheGrant() throws Exception {
        // This first start meets the SecurityException from the shadow, and the test passes only
        // if start does not let it escape.
        SmartPosition position = new SmartPosition(app);
        position.start(SmartPosition.Mode.BALANCED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The repeated start, after the grant, is the one that gets the providers registered.
        position.start(SmartPosition.Mode.BALANCED);

        // each provider now hands on its fixes
        simulate(fix(LocationManager.PASSIVE_PROVIDER, 47.0707, 15.4395, 50));
        assertEquals(SmartPosition.SourceType.PASSIVE.name(), position.getLocation().toJSON().getString("source"));
        simulate(fix(LocationManager.NETWORK_PROVIDER, 48.2082, 16.3738, 10));
        // After the passive fix, a network fix with 10 m accuracy turns the source into AVERAGE,
        // but the latitude equals the network fix, 48.2082, and not a value between it and the
        // passive fix.
        assertEquals(SmartPosition.SourceType.AVERAGE.name(), position.getLocation().toJSON().getString("source"));
        assertEquals(48.2082, position.getLocation().getLatitude(), 1e-6);
        // A GPS fix 0.009 degrees further north moves the position to that fix.
        simulate(fix(LocationManager.GPS_PROVIDER, 48.2172, 16.3738, 10));
        assertEquals(48.2172, position.getLocation().getLatitude(), 1e-6);
    }
}
