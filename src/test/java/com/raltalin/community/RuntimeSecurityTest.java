/*
 * Exercises the runtime-security channel: a package snapshot, a delayed halt, opening a URL,
 * downloading an update from a loopback HTTP server with checksum and name checks, and handing an
 * APK to the installer. Package-manager facts are staged before AppHost launches so the app sees
 * them. The @After method releases the slow endpoint, stops the server and closes the host.
 */
package com.raltalin.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

/** The runtime-security channel, behind the integrity gate. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeSecurityTest {

    private static final String PACKAGE = "com.raltalin.community";

    /**
     * Bytes the local server returns for both APK paths; their digest is the checksum that
     * downloads must match.
     */
    private static final byte[] APK = "an update package".getBytes();

    private AppHost host;

    private HttpServer server;

    /**
     * Holds the slow.apk handler until counted down, which keeps one download running.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void close() {
        // Counting down first lets a handler still waiting on slow.apk finish before the server
        // stops; stop(0) waits no extra time.
        this.release.countDown();
        if (this.server != null) {
            this.server.stop(0);
        }
        if (this.host != null) {
            this.host.close();
        }
    }

    /**
     * Signum 1 keeps the digest non-negative, and %064x pads to 64 lowercase hex digits, so a
     * digest that starts with zero bytes keeps its full length.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    private ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private AppHost.Reply call(String method, Map<String, Object> arguments) {
        return this.host.call("runtime-security", method, arguments);
    }

    @Test
    public void snapshotReportsPackageSignerInstallerAndEmulator() throws Exception {
        // Signer and installer are staged before the host is built, so the app reads them when it
        // starts.
        Signature signer = new Signature(new byte[]{1, 2, 3, 4});
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[]{signer});
        packageManager().getInternalMutablePackageInfo(PACKAGE).signingInfo = signingInfo;
        packageManager().setInstallSourceInfo(PACKAGE, "com.android.vending", "com.android.vending");
        this.host = new AppHost("raltalin://community/home");

        // This fingerprint makes the snapshot report an emulator; the one set later does not.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test-keys");
        Map<?, ?> status = (Map<?, ?>) call("status", null).value;
        assertEquals(PACKAGE, status.get("packageName"));
        assertEquals("0.5.21", status.get("versionName"));
        // The version code arrives as a long.
        assertEquals(45L, status.get("versionCode"));
        assertEquals("3a1a5dd6f6ee610d07a915fb869e9aa472551a7ef1e7e4931c6ec650062bcb18", status.get("expectedCertificate"));
        // Each signer is reported as the SHA-256 of its bytes, in lowercase hex.
        assertEquals(Arrays.asList(sha256(signer.toByteArray())), status.get("certificates"));
        assertEquals("com.android.vending", status.get("installer"));
        assertEquals(true, status.get("emulator"));

        ShadowBuild.setFingerprint("raltalin/phone/device:15/release-keys");
        // probe also reports the emulator flag, and the flag follows the fingerprint change.
        assertEquals(false, ((Map<?, ?>) call("probe", null).value).get("emulator"));
    }

    @Test
    public void haltAnswersThenEndsTheProcessAfter120Milliseconds() {
        this.host = new AppHost("raltalin://community/home");
        // Clears the kill and exit status that the gate left during launch, so the checks below
        // see only what halt does.
        ShadowProcess.clearKilledProcesses();
        this.host.trap.status = null;

        AppHost.Reply reply = call("halt", null);
        // halt replies at once with no value, before ending anything.
        assertTrue(reply.done);
        assertNull(reply.value);
        // At 119 ms nothing has exited; the next millisecond reaches 120 ms, and the trap catches
        // System.exit(1).
        assertFalse(AppHost.runToExit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(119))));
        assertNull(this.host.trap.status);
        assertTrue(AppHost.runToExit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(Integer.valueOf(1), this.host.trap.status);
    }

    @Test
    public void openViewsTheUrlAndRefusesABlankOne() {
        this.host = new AppHost("raltalin://community/home");
        // open answers true and views the parsed URL; a whitespace-only URL fails with code
        // bad-url instead.
        assertEquals(true, call("open", Map.of("url", "https://raltalin.example/notice")).value);
        Intent view = shadowOf(this.host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://raltalin.example/notice"), view.getData());
        assertEquals("bad-url", call("open", Map.of("url", " ")).code);
    }

    private String serve() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back below for the base
        // URL; paths with no context, such as missing.apk, get a 404.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        // Waits on the release latch, so a download of this path stays in progress until the test
        // lets it go.
        this.server.createContext("/slow.apk", exchange -> {
            try {
                this.release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        this.server.start();
        this.host = new AppHost("raltalin://community/home");
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @Test
    public void downloadSavesTheCheckedPackageAndReportsProgress() throws Exception {
        String base = serve();
        String expected = sha256(APK);
        // The checksum is padded and upper-cased, yet the download succeeds, and the answer gives
        // the checksum back in lowercase.
        AppHost.Reply reply = call("download", Map.of("url", base + "/app.apk",
                "sha256", "  " + expected.toUpperCase(Locale.ROOT) + " ", "name", "update.apk")).await();

        // Named downloads land in an updates folder under the cache directory.
        File apk = new File(this.host.activity.getCacheDir(), "updates/update.apk");
        assertTrue(Arrays.equals(APK, Files.readAllBytes(apk.toPath())));
        Map<?, ?> answer = (Map<?, ?>) reply.value;
        assertEquals(apk.getAbsolutePath(), answer.get("path"));
        assertEquals(expected, answer.get("sha256"));
        assertEquals((long) APK.length, answer.get("size"));
        // The last progress push to Dart reports received equal to total, both the full length as
        // longs.
        List<MethodCall> pushed = this.host.dart().sentToDart("com.raltalin.community/runtime-security");
        MethodCall last = pushed.get(pushed.size() - 1);
        assertEquals("apkProgress", last.method);
        assertEquals(Map.of("received", (long) APK.length, "total", (long) APK.length), last.arguments);
    }

    @Test
    public void downloadRefusesBadChecksumHttpErrorEscapingNameBusyAndBlankUrl() throws Exception {
        String base = serve();
        File updates = new File(this.host.activity.getCacheDir(), "updates");

        // A wrong checksum, here the digest of no bytes, fails with code checksum and leaves no
        // file behind.
        AppHost.Reply wrong = call("download", Map.of("url", base + "/app.apk", "sha256", sha256(new byte[0]), "name", "bad.apk")).await();
        assertEquals("checksum", wrong.code);
        assertFalse(new File(updates, "bad.apk").exists());

        // A 404 fails as download-failed, with the status in the message.
        AppHost.Reply missing = call("download", Map.of("url", base + "/missing.apk")).await();
        assertEquals("download-failed", missing.code);
        assertTrue(missing.message.contains("404"));

        // A name that climbs out of the updates folder is refused, and nothing is written beside
        // that folder.
        AppHost.Reply escaping = call("download", Map.of("url", base + "/app.apk", "name", "../x.apk")).await();
        assertEquals("download-failed", escaping.code);
        assertFalse(new File(this.host.activity.getCacheDir(), "x.apk").exists());

        // Not awaited: the slow download keeps running, so a second download is refused with busy
        // at once.
        AppHost.Reply first = call("download", Map.of("url", base + "/slow.apk"));
        assertEquals("busy", call("download", Map.of("url", base + "/app.apk")).code);
        // Releasing the latch lets the first download finish with its result map.
        this.release.countDown();
        assertTrue(first.await().value instanceof Map);

        // A whitespace-only URL fails with code bad-url.
        assertEquals("bad-url", call("download", Map.of("url", " ")).code);
    }

    @Test
    public void installAsksForUnknownSourcesOrViewsThePackageThroughTheFileProvider() throws Exception {
        this.host = new AppHost("raltalin://community/home");
        File apk = new File(this.host.activity.getCacheDir(), "updates/update.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        Map<String, Object> install = Map.of("path", apk.getAbsolutePath());

        // Without permission to install from unknown sources, install answers false and opens that
        // settings page for this package.
        packageManager().setCanRequestPackageInstalls(false);
        assertEquals(false, call("install", install).value);
        Intent settings = shadowOf(this.host.activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), settings.getData());

        // With the permission, the APK is viewed through a content URI from the app's file
        // provider, with the package-archive type and a read grant.
        packageManager().setCanRequestPackageInstalls(true);
        assertEquals(true, call("install", install).value);
        Intent view = shadowOf(this.host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(PACKAGE + ".fileprovider", view.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A missing file answers false; an empty path fails with code bad-path.
        assertEquals(false, call("install", Map.of("path", new File(apk.getParentFile(), "gone.apk").getAbsolutePath())).value);
        assertEquals("bad-path", call("install", Map.of("path", "")).code);
    }
}
