/*
 * Drives each channel as the Dart side would. A test launches MainActivity through AppHost with a
 * deep link, calls channel methods, and checks the replies together with what Robolectric shadows
 * record: started activities, inserts, permission requests and pushes to Dart. Each test gets a
 * fresh host, and the @After method closes it to restore the security manager and the default
 * uncaught-exception handler.
 */
package com.raltalin.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLocationManager;

/** The log, location, share, deeplink and device-env channels, behind the integrity gate. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * Launch link; the deeplink test expects the initial call to return it until consumed.
     */
    private static final String LINK = "raltalin://community/post/7";

    /**
     * The location request is expected to ask for this permission and the next one, in this order.
     */
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";

    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";

    private AppHost host;

    @After
    public void close() {
        if (this.host != null) {
            this.host.close();
        }
    }

    private AppHost launch() {
        this.host = new AppHost(LINK);
        return this.host;
    }

    /** A geocoder that answers what the test gives it. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static and shared, so each test sets it before a geocode call; every lookup returns it,
         * whatever the coordinates or result limit.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    public void logWritesLinesAndReadsThemBackInOrder() {
        launch();
        assertEquals(true, this.host.call("log", "write", Map.of("line", "first")).value);
        this.host.call("log", "write", Map.of("line", "second"));
        // The check uses endsWith because the log already holds earlier lines, such as the start
        // line written during launch; the leading newline shows that first began its own line.
        assertTrue(((String) this.host.call("log", "read", null).value).endsWith("\nfirst\nsecond\n"));
    }

    @Test
    public void exportLogInsertsTheLogIntoDownloads() throws IOException {
        launch();
        this.host.call("log", "write", Map.of("line", "exported"));
        ContentResolver contentResolver = this.host.activity.getContentResolver();

        assertEquals(true, this.host.call("log", "exportLog", null).value);
        // Checks the first insert the shadow resolver recorded: file name, MIME type and the
        // Download relative path.
        ContentValues values = shadowOf(contentResolver).getInsertStatements().get(0).getContentValues();
        assertEquals("raltalin-log.txt", values.getAsString("_display_name"));
        assertEquals("text/plain", values.getAsString("mime_type"));
        assertEquals("Download", values.getAsString("relative_path"));
        try (InputStream exported = contentResolver.openInputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))) {
            // The exported bytes must match the whole log as the read call returns it.
            assertEquals(this.host.call("log", "read", null).value, new String(exported.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void crashIsLoggedThenHandedToThePreviousHandler() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The recording handler is installed before launch, so the handler that launch puts in
        // place receives it as the one to pass errors on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            launch();
            IllegalStateException crash = new IllegalStateException("boom");
            // Calls whatever default handler launch left in place, directly rather than through a
            // thread that really crashes.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
            String log = (String) this.host.call("log", "read", null).value;
            // printStackTrace begins with the exception's class and message, so the log shows both
            // next to the thread name.
            assertTrue(log.contains("worker") && log.contains("IllegalStateException: boom"));
            // Exactly the one error was passed on.
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            // Closing here and nulling host keeps @After from closing a second time. AppHost.close
            // restores the recording handler it saw at construction, so the original handler is
            // put back last.
            this.host.close();
            this.host = null;
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private ShadowLocationManager locationManager() {
        // The string is the value of Context.LOCATION_SERVICE.
        return shadowOf((LocationManager) this.host.activity.getSystemService("location"));
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void locatePrefersGpsOverNetworkAndReportsDeniedOrUnavailable() {
        launch();
        // Without a granted location permission the call fails with code denied.
        assertEquals("denied", this.host.call("location", "locate", null).code);
        shadowOf(this.host.activity.getApplication()).grantPermissions(FINE);
        // Permission alone is not enough: with no last known fix the code is unavailable.
        assertEquals("unavailable", this.host.call("location", "locate", null).code);
        locationManager().setLastKnownLocation("network", fix("network", 30.5, 114.3));
        // Only the network provider has a fix, so its coordinates come back.
        assertEquals(Map.of("latitude", 30.5, "longitude", 114.3), this.host.call("location", "locate", null).value);
        locationManager().setLastKnownLocation("gps", fix("gps", 31.2, 121.5));
        // Once gps also has a fix, gps wins, even though the network fix is still there.
        assertEquals(Map.of("latitude", 31.2, "longitude", 121.5), this.host.call("location", "locate", null).value);
    }

    @Test
    public void permissionStatusFollowsRationaleAndProvidersAndRequestAnswersOnceDecided() {
        launch();
        ShadowApplicationPackageManager packageManager = (ShadowApplicationPackageManager) shadowOf(this.host.activity.getPackageManager());
        // Without the permission, status reads denied whether or not a rationale would be shown.
        packageManager.setShouldShowRequestPermissionRationale(FINE, true);
        assertEquals("denied", this.host.call("location", "status", null).value);
        packageManager.setShouldShowRequestPermissionRationale(FINE, false);
        assertEquals("denied", this.host.call("location", "status", null).value);

        // Left pending: this reply arrives only when the permission result is delivered.
        AppHost.Reply request = this.host.call("location", "request", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(this.host.activity).getLastRequestedPermission();
        assertEquals(7101, asked.requestCode);
        assertEquals(Arrays.asList(FINE, COARSE), Arrays.asList(asked.requestedPermissions));
        // A second request while the first is still open answers permanentlyDenied at once and
        // leaves the first unanswered.
        assertEquals("permanentlyDenied", this.host.call("location", "request", null).value);
        assertFalse(request.done);

        shadowOf(this.host.activity.getApplication()).grantPermissions(FINE, COARSE);
        // With gps off but network on, the result delivered below still reports granted.
        locationManager().setProviderEnabled("gps", false);
        locationManager().setProviderEnabled("network", true);
        // Zeros are PERMISSION_GRANTED; the pending reply completes inside this callback, so no
        // looper run is needed before reading it.
        this.host.activity.onRequestPermissionsResult(7101, asked.requestedPermissions, new int[]{0, 0});
        assertEquals("granted", request.value);
        locationManager().setProviderEnabled("network", false);
        // With the permission granted but every provider off, status reports serviceDisabled.
        assertEquals("serviceDisabled", this.host.call("location", "status", null).value);
    }

    private static Address address(String locality, String subLocality, String adminArea) {
        Address address = new Address(Locale.CHINA);
        address.setLocality(locality);
        address.setSubLocality(subLocality);
        address.setAdminArea(adminArea);
        return address;
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void geocodeJoinsCityAndDistrictAndFallsBackToTheAdminArea() throws InterruptedException {
        launch();
        Map<String, Object> at = Map.of("latitude", 31.2, "longitude", 121.5);
        AnsweringGeocoder.addresses = Arrays.asList(address("Shanghai", "Pudong", "Shanghai"));
        // The reply comes back through the main looper, hence await. City and district are the
        // locality and sub-locality, and display joins them with a middle dot.
        assertEquals(Map.of("city", "Shanghai", "district", "Pudong", "display", "Shanghai\u00b7Pudong"),
                this.host.call("location", "geocode", at).await().value);
        // With no locality, the admin area becomes the city, district is empty and display is just
        // the city.
        AnsweringGeocoder.addresses = Arrays.asList(address(null, null, "Jiangsu"));
        assertEquals(Map.of("city", "Jiangsu", "district", "", "display", "Jiangsu"),
                this.host.call("location", "geocode", at).await().value);
        AnsweringGeocoder.addresses = new ArrayList<>();
        // No address is a success with a null value, not an error.
        AppHost.Reply none = this.host.call("location", "geocode", at).await();
        assertNull(none.value);
        assertNull(none.code);
        // A missing latitude is answered at once, before any looper run, with no value.
        AppHost.Reply noLatitude = this.host.call("location", "geocode", Map.of("longitude", 121.5));
        assertTrue(noLatitude.done);
        assertNull(noLatitude.value);
    }

    @Test
    public void shareOpensTheChooserAroundTheTextAndRefusesBlankText() {
        launch();
        assertEquals(true, this.host.call("share", "text", Map.of("text", "see this")).value);
        Intent chooser = shadowOf(this.host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("see this", send.getStringExtra(Intent.EXTRA_TEXT));
        // Whitespace-only text answers false and starts nothing.
        assertEquals(false, this.host.call("share", "text", Map.of("text", "  ")).value);
        assertNull(shadowOf(this.host.activity).getNextStartedActivity());
    }

    @Test
    public void deeplinkKeepsTheLaunchLinkUntilConsumedAndPushesNewLinks() {
        launch();
        // The launch link stays available until consume clears it.
        assertEquals(LINK, this.host.call("deeplink", "initial", null).value);
        this.host.call("deeplink", "consume", null);
        assertNull(this.host.call("deeplink", "initial", null).value);

        String next = "raltalin://community/post/8";
        // A new intent while running is pushed to Dart once as newLink, with the link as the
        // argument, and it also becomes the new initial link.
        this.host.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
        List<MethodCall> pushed = this.host.dart().sentToDart("com.raltalin.community/deeplink");
        assertEquals(1, pushed.size());
        assertEquals("newLink", pushed.get(0).method);
        assertEquals(next, pushed.get(0).arguments);
        assertEquals(next, this.host.call("deeplink", "initial", null).value);
    }

    @Test
    public void deviceEnvCollectsTheFactsOfTheDevice() {
        launch();
        // Map.of equality ignores order; sdkInt 35 and locale en-US are what this test environment
        // is expected to report.
        assertEquals(Map.of("brand", Build.BRAND, "manufacturer", Build.MANUFACTURER, "model", Build.MODEL,
                "sdkInt", 35, "release", Build.VERSION.RELEASE, "locale", "en-US"),
                this.host.call("device-env", "collect", null).value);
    }
}
