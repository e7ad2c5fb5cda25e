/*
 * Hosts the Flutter UI and answers its platform-channel calls: log reading and export, location
 * lookup with permission prompts and reverse geocoding, text sharing, deep links, device
 * environment collection, and a runtime-security channel. That last channel reports package and
 * signer state, opens URLs, downloads an APK with optional SHA-256 checking and launches the
 * installer. onCreate blocks screen capture, installs a crash handler and records the launch link.
 * It then ends the process when no signer digest matches the pinned value, when the app is
 * debuggable or when a debugger is attached. Geocoding and downloads run on worker threads and
 * post their replies back through mainHandler. pendingLink, pendingLocation and downloading carry
 * state between channel calls and the activity's lifecycle callbacks.
 */
package com.raltalin.community;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import support.ByteArrays;
import support.Checks;
import support.CrashHandler;
import support.DeviceEnv;
import support.EmptyEntries;
import support.KeyValue;
import support.LazyValue;
import support.LogFiles;
import support.LongBox;
import support.Maps;
import support.Permissions;
import support.SyncLazy;
import support.TextEncoding;
import support.Texts;
import support.UnreachableException;

public final class MainActivity extends FlutterActivity {

    /**
     * Name of the runtime-security channel; the handler registered on it in configureFlutterEngine
     * is kept in methodChannel, which publishProgress also uses to push apkProgress events to
     * Dart.
     */
    private final String channelName = "com.raltalin.community/runtime-security";

    /**
     * Wraps signerDigests; it is read only through getCertificates, which both the pin check in
     * onCreate and snapshot use.
     */
    private final LazyValue certificatesDelegate;

    /**
     * Bound to the main looper; worker threads post every channel reply and progress event through
     * it so results reach Flutter on the platform thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept so onNewIntent can push newLink to Dart; it stays null until configureFlutterEngine
     * runs, which is why onNewIntent checks it.
     */
    private MethodChannel deeplinkChannel;

    // 启动 Intent 携带的深链原文，由 Flutter 通过 initial 方法读取
    private String pendingLink;

    /**
     * Kept so publishProgress can invoke apkProgress from posted callbacks; it is null before the
     * engine is configured.
     */
    private MethodChannel methodChannel;

    /**
     * Set true in startDownload on the main thread and cleared only in failChecksum,
     * finishDownload or failDownload, which also run on the main thread; while it is true, a new
     * download call gets a busy error.
     */
    private boolean downloading;

    /**
     * Result of an outstanding location request call; onRequestPermissionsResult answers it and
     * then clears it.
     */
    private MethodChannel.Result pendingLocation;

    /**
     * signerDigests is only passed in as a lambda and is not run here, because it needs the
     * package manager, which an activity can reach only after its context is attached.
     */
    public MainActivity() {
        this.certificatesDelegate = new SyncLazy(() -> signerDigests());
    }

    /**
     * Registers six channel handlers on the engine's binary messenger. Each handler replies
     * notImplemented for method names it does not handle.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.raltalin.community/log")).setMethodCallHandler(
                (call, result) -> {
                    String method = call.method;
                    if (method != null) {
                        switch (method) {
                            case "read":
                                result.success(LogFiles.readAll());
                                return;
                            case "write": {
                                // A missing line argument is written as an empty string, and the
                                // call still reports true.
                                String line = call.argument("line");
                                LogFiles.append(line != null ? line : "");
                                result.success(true);
                                return;
                            }
                            case "exportLog": {
                                // LogFiles.appContext is set in onCreate; until then exportLog
                                // reports false without touching storage.
                                Context appCtx = LogFiles.appContext;
                                if (appCtx == null) {
                                    result.success(false);
                                    return;
                                }
                                boolean ok;
                                try {
                                    String content = LogFiles.readAll();
                                    // On Android 10 and later the log is inserted into the public
                                    // Downloads collection through MediaStore. Older versions
                                    // write into the app-specific external directory, or the
                                    // internal files directory when external storage is
                                    // unavailable.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        ContentValues values = new ContentValues();
                                        values.put("_display_name", "raltalin-log.txt");
                                        values.put("mime_type", "text/plain");
                                        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                                        Uri uri = appCtx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                                        // The resolver can return null for both the insert and the
                                        // stream; each case reports false instead of throwing.
                                        if (uri == null) {
                                            result.success(false);
                                            return;
                                        }

                                        OutputStream stream = appCtx.getContentResolver().openOutputStream(uri);
                                        if (stream == null) {
                                            result.success(false);
                                            return;
                                        }

                                        // On a write failure the stream and the error go to
                                        // LogFiles.closeFinally before the rethrow; the outer
                                        // catch then turns the error into false.
                                        try {
                                            stream.write(content.getBytes(TextEncoding.CHARSET));
                                        } catch (Throwable e) {
                                            LogFiles.closeFinally(stream, e);
                                            throw e;
                                        }

                                        stream.close();
                                    } else {
                                        File dir = appCtx.getExternalFilesDir(null);
                                        if (dir == null) {
                                            dir = appCtx.getFilesDir();
                                        }

                                        LogFiles.writeText(new File(dir, "raltalin-log.txt"), content);
                                    }

                                    ok = true;
                                } catch (Throwable e) {
                                    ok = false;
                                }

                                result.success(ok);
                                return;
                            }
                            default:
                                break;
                        }
                    }

                    result.notImplemented();
                });
        MethodChannel locationChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.raltalin.community/location");
        locationChannel.setMethodCallHandler((call, result) -> {
            String method = call.method;
            if (method != null) {
                switch (method) {
                    case "locate": {
                        // Without fine or coarse permission, locate answers with the error code
                        // denied instead of prompting; prompting is done only by the request
                        // method.
                        if (!this.hasLocationPermission()) {
                            result.error("denied", "\u6ca1\u6709\u5b9a\u4f4d\u6743\u9650", null);
                            return;
                        }

                        // The instanceof test covers both a null service and an unexpected type,
                        // leaving manager null in either case.
                        Object service = this.getSystemService("location");
                        LocationManager manager;
                        if (service instanceof LocationManager) {
                            manager = (LocationManager) service;
                        } else {
                            manager = null;
                        }

                        if (manager == null) {
                            result.error("unavailable", "\u5b9a\u4f4d\u670d\u52a1\u4e0d\u53ef\u7528", null);
                            return;
                        }

                        // Only cached fixes are read, GPS first and then network. No new fix is
                        // requested, so a device with no recent fix gets unavailable even when
                        // permission is granted.
                        Location location = manager.getLastKnownLocation("gps");
                        if (location == null) {
                            location = manager.getLastKnownLocation("network");
                        }

                        if (location == null) {
                            result.error("unavailable", "\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u4f4d\u7f6e", null);
                            return;
                        }

                        result.success(Maps.of(new KeyValue[]{new KeyValue("latitude", location.getLatitude()), new KeyValue("longitude", location.getLongitude())}));
                        return;
                    }
                    case "status":
                        result.success(this.locationState());
                        return;
                    case "geocode": {
                        // Both coordinates are required; if either is missing the call succeeds
                        // with null instead of an error.
                        Double lat = call.argument("latitude");
                        Double lng = call.argument("longitude");
                        if (lat != null && lng != null) {
                            (new Thread(() -> reverseGeocode(this, lat, lng, result))).start();
                            return;
                        }

                        result.success(null);
                        return;
                    }
                    case "request":
                        // If permission is already held, the current state is returned without a
                        // prompt.
                        if (this.hasLocationPermission()) {
                            result.success(this.locationState());
                            return;
                        }

                        // While a prompt is outstanding, a second call gets the current state at
                        // once, so the first caller's result is not overwritten and never goes
                        // unanswered.
                        if (this.pendingLocation != null) {
                            result.success(this.locationState());
                            return;
                        }

                        this.pendingLocation = result;
                        // This flag lets locationState tell a user who was never asked apart from
                        // one who refused and chose not to be asked again.
                        this.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("locationRequested", true).apply();
                        // The request code 7101 must match the check in
                        // onRequestPermissionsResult, or the pending result is never answered.
                        Permissions.request(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 7101);
                        return;
                    default:
                        break;
                }
            }

            result.notImplemented();
        });
        MethodChannel shareChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.raltalin.community/share");
        shareChannel.setMethodCallHandler((call, result) -> {
            if (!Checks.areEqual(call.method, "text")) {
                result.notImplemented();
            } else {
                String text = call.argument("text");
                // Missing or blank text answers false without opening the chooser.
                if (text != null && !Texts.isBlank(text)) {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        // The chooser gets its own NEW_TASK flag as well; if no activity can start
                        // it, the exception is turned into false.
                        this.startActivity(Intent.createChooser(intent, "\u5206\u4eab\u5230").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        result.success(true);
                    } catch (Exception e) {
                        result.success(false);
                    }
                } else {
                    result.success(false);
                }
            }
        });
        this.deeplinkChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.raltalin.community/deeplink");
        this.deeplinkChannel.setMethodCallHandler((call, result) -> {
            if (Checks.areEqual(call.method, "initial")) {
                // initial returns the stored link or null. consume clears it so a later initial
                // call does not hand Dart the same link again.
                result.success(this.pendingLink);
            } else if (Checks.areEqual(call.method, "consume")) {
                this.pendingLink = null;
                result.success(null);
            } else {
                result.notImplemented();
            }
        });

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.raltalin.community/device-env").setMethodCallHandler((call, result) -> {
            if (Checks.areEqual(call.method, "collect")) {
                try {
                    // Any throwable from DeviceEnv.collect is replaced by EmptyEntries.INSTANCE,
                    // so Dart gets a result instead of an error.
                    result.success(DeviceEnv.collect(this));
                } catch (Throwable e) {
                    result.success(EmptyEntries.INSTANCE);
                }
            } else {
                result.notImplemented();
            }
        });
        this.methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName);
        this.methodChannel.setMethodCallHandler((call, result) -> {
            String method = call.method;
            if (method != null) {
                switch (method) {
                    case "status":
                        // status and probe both answer with the same snapshot map.
                        result.success(this.snapshot());
                        return;
                    case "halt":
                        // The reply is sent first and termination is posted 120 ms later, giving
                        // the reply time to reach Dart before the process ends.
                        result.success(null);
                        this.mainHandler.postDelayed(() -> haltProcess(this), 120L);
                        return;
                    case "open": {
                        String url = call.argument("url");
                        if (url != null && !Texts.isBlank(url)) {
                            try {
                                // Any string that Uri.parse accepts is handed to a VIEW intent; a
                                // failure to start it becomes open-failed with the exception
                                // message.
                                this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                result.success(true);
                            } catch (Exception e) {
                                result.error("open-failed", e.getMessage(), null);
                            }

                            return;
                        }

                        result.error("bad-url", "\u7f3a\u5c11\u4e0b\u8f7d\u5730\u5740", null);
                        return;
                    }
                    case "probe":
                        result.success(this.snapshot());
                        return;
                    case "download": {
                        String url = call.argument("url");
                        String sha256 = call.argument("sha256");
                        // The expected digest is trimmed and lowercased so it compares equal to
                        // the lowercase hex that runDownload builds. For example, " AB12 " becomes
                        // "ab12". A null argument stays null, and runDownload then skips the
                        // check.
                        String expected = sha256 != null ? Texts.trim(sha256).toString().toLowerCase(Locale.ROOT) : null;
                        String name = call.argument("name");
                        // The name is trimmed, and an empty or missing name falls back to the
                        // default file name. runDownload later rejects names that resolve outside
                        // the updates directory.
                        name = name != null ? Texts.trim(name).toString() : "";
                        if (name.length() <= 0) {
                            name = "raltalin-update.apk";
                        }

                        if (url != null && !Texts.isBlank(url)) {
                            // Only one download may run at a time; the flag is checked here on the
                            // main thread and set in startDownload.
                            if (this.downloading) {
                                result.error("busy", "\u5df2\u6709\u4e0b\u8f7d\u4efb\u52a1\u5728\u8fdb\u884c", null);
                                return;
                            }
                            this.startDownload(url, expected, name, result);
                            return;
                        }

                        result.error("bad-url", "\u7f3a\u5c11\u4e0b\u8f7d\u5730\u5740", null);
                        return;
                    }
                    case "install": {
                        String path = call.argument("path");
                        if (path != null && !Texts.isBlank(path)) {
                            // Answers true only when the installer activity was started;
                            // launchInstaller gives false for a missing file or missing install
                            // permission.
                            result.success(this.launchInstaller(new File(path)));
                            return;
                        }

                        result.error("bad-path", "\u7f3a\u5c11\u5b89\u88c5\u5305\u8def\u5f84", null);
                        return;
                    }
                    default:
                        break;
                }
            }

            result.notImplemented();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 禁止截屏与录屏
        try {
            // Sets FLAG_SECURE on the window; a failure is only logged, and startup goes on.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Throwable e) {
            Log.w("Raltalin", "FLAG_SECURE failed", e);
        }

        // The screen capture callback exists only on Android 14 and later; it shows a toast each
        // time a capture is detected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                this.registerScreenCaptureCallback(this.getMainExecutor(), () -> warnScreenCapture(this));
            } catch (Throwable e) {
                Log.w("Raltalin", "screen capture callback unavailable", e);
            }
        }

        // This must run before anything calls LogFiles, because exportLog depends on this context.
        LogFiles.appContext = this.getApplicationContext();
        // The earlier default handler is handed to CrashHandler rather than dropped.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previousHandler));
        LogFiles.append("onCreate \u542f\u52a8 v0.5.21(45)");
        // Stores the launch link for the deeplink channel's initial method; a launch intent
        // without data leaves it null.
        Intent launchIntent = this.getIntent();
        Uri data = launchIntent != null ? launchIntent.getData() : null;
        this.pendingLink = data != null ? data.toString() : null;
        // 签名证书校验：没有与预置 SHA-256 相符的签名则退出进程
        String expected = "3a1a5dd6f6ee610d07a915fb869e9aa472551a7ef1e7e4931c6ec650062bcb18".toLowerCase(Locale.ROOT);
        // The pinned literal is not blank, so the check always runs. An empty certificate list
        // leaves pinMatches false and ends the process.
        if (!Texts.isBlank(expected)) {
            boolean pinMatches = false;
            List<String> certificates = this.getCertificates();
            if (!certificates.isEmpty()) {
                for (String item : certificates) {
                    // Digests are compared as exact strings, so they must be formatted the same
                    // way as the pinned value.
                    if (Checks.areEqual(item, expected)) {
                        pinMatches = true;
                        break;
                    }
                }
            }

            if (!pinMatches) {
                // terminate does not return normally; the throw that follows only ends this branch
                // for Java.
                this.terminate();
                throw new UnreachableException();
            }
        }

        // Bit 2 of the application flags is the same test that snapshot reports as debuggable; a
        // debuggable build or an attached debugger ends the process after the pin check has
        // passed.
        if ((this.getApplicationInfo().flags & 2) != 0) {
            this.terminate();
            throw new UnreachableException();
        } else if (Debug.isDebuggerConnected()) {
            this.terminate();
            throw new UnreachableException();
        }
    }

    /**
     * 运行中收到新的 Intent 时记下其中的深链，并通过 newLink 推送给 Dart
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        String link = data != null ? data.toString() : null;
        // Blank or missing links are ignored, and any earlier pendingLink is kept.
        if (link != null && !Texts.isBlank(link)) {
            this.pendingLink = link;
            MethodChannel channel = this.deeplinkChannel;
            // Before the engine is configured there is no channel; the link is still stored, so
            // Dart can read it later through initial.
            if (channel != null) {
                channel.invokeMethod("newLink", link);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location prompt started by the request method is handled here; other request
        // codes go only to the superclass.
        if (requestCode == 7101) {
            MethodChannel.Result pending = this.pendingLocation;
            if (pending != null) {
                // The pending caller gets the state after the prompt, for example granted, or
                // denied or permanentlyDenied as worked out by locationState.
                pending.success(this.locationState());
            }

            // Cleared even when no result was pending, so a later request can start a new prompt.
            this.pendingLocation = null;
        }
    }

    /**
     * Runs on a worker thread, asks for at most one address with Chinese locale names, and posts
     * the reply to the main thread.
     */
    private static final void reverseGeocode(MainActivity activity, Double lat, Double lng, MethodChannel.Result result) {
        Map payload = null;

        try {
            Geocoder gc = new Geocoder(activity, Locale.CHINA);
            List<Address> addresses = gc.getFromLocation(lat.doubleValue(), lng.doubleValue(), 1);
            if (addresses != null) {
                Address address = addresses.isEmpty() ? null : addresses.get(0);
                if (address != null) {
                    // The city falls back from locality to admin area to sub-admin area; if all
                    // are null or blank, no payload is built and Dart gets null.
                    String city = address.getLocality();
                    if (city == null) {
                        city = address.getAdminArea();
                        if (city == null) {
                            city = address.getSubAdminArea();
                        }
                    }

                    String district = address.getSubLocality();
                    if (district == null) {
                        district = "";
                    }

                    if (city != null && !Texts.isBlank(city)) {
                        // display joins city and district with a separator character only when the
                        // district is non-blank and differs from the city. For example, city "A"
                        // with district "A" or "" gives "A".
                        String display = !Texts.isBlank(district) && !district.equals(city) ? city + "\u00b7" + district : city;
                        payload = Maps.of(new KeyValue[]{new KeyValue("city", city), new KeyValue("district", district), new KeyValue("display", display)});
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the geocoder also ends as a null reply instead of a channel
            // error.
            payload = null;
        }

        Map delivered = payload;
        activity.mainHandler.post(() -> deliverGeocode(delivered, result));
    }

    /**
     * Runs on the main thread; a null payload is sent as a null success and not as an error.
     */
    private static final void deliverGeocode(Map payload, MethodChannel.Result result) {
        if (payload == null) {
            result.success(null);
        } else {
            result.success(payload);
        }
    }

    /**
     * Posted by the halt method after its reply has been sent.
     */
    private static final void haltProcess(MainActivity activity) {
        activity.terminate();
        throw new UnreachableException();
    }

    /**
     * Builds the map returned by status and probe. The installer comes from getInstallSourceInfo
     * on API 30 and later and from getInstallerPackageName before that. versionCode uses the long
     * form on API 28 and later. expectedCertificate repeats the literal pinned in onCreate, and
     * native is always true. Checked exceptions are rethrown unchecked.
     */
    private final Map<String, Object> snapshot() {
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String installer;
            if (Build.VERSION.SDK_INT >= 30) {
                installer = this.getPackageManager().getInstallSourceInfo(this.getPackageName()).getInstallingPackageName();
            } else {
                installer = this.getPackageManager().getInstallerPackageName(this.getPackageName());
            }

            Boolean debuggerAttached = Debug.isDebuggerConnected();
            Boolean debuggable = (this.getApplicationInfo().flags & 2) != 0;
            List<String> certificates = this.getCertificates();
            String expectedCertificate = "3a1a5dd6f6ee610d07a915fb869e9aa472551a7ef1e7e4931c6ec650062bcb18".toLowerCase(Locale.ROOT);
            String packageName = this.getPackageName();
            Long versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : (long) info.versionCode;
            String versionName = info.versionName;
            return Maps.of(new KeyValue[]{new KeyValue("debuggerAttached", debuggerAttached), new KeyValue("debuggable", debuggable), new KeyValue("certificates", certificates), new KeyValue("expectedCertificate", expectedCertificate), new KeyValue("packageName", packageName), new KeyValue("versionCode", versionCode), new KeyValue("versionName", versionName != null ? versionName : ""), new KeyValue("installer", installer != null ? installer : ""), new KeyValue("emulator", this.looksLikeEmulator()), new KeyValue("native", true)});
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private final List<String> getCertificates() {
        // Each entry is one signer digest string produced by signerDigests.
        return (List<String>) ((SyncLazy) this.certificatesDelegate).value();
    }

    /**
     * Reads the APK signers through signingInfo on API 28 and later and through the signatures
     * array on older versions. Each signer's encoded bytes are hashed with SHA-256 and turned into
     * hex with formatSignerByte, giving one string per signer.
     */
    private final List<String> signerDigests() {
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 134217728);
                SigningInfo signingInfo = packageInfo.signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 64);
                signatures = packageInfo.signatures;
            }

            // A missing signature array becomes an empty list; the pin check in onCreate then
            // fails and ends the process.
            if (signatures == null) {
                signatures = new Signature[0];
            }

            ArrayList<String> digests = new ArrayList<>(signatures.length);

            for (int i = 0; i < signatures.length; ++i) {
                Signature signature = signatures[i];
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                digests.add(ByteArrays.join(digest, b -> formatSignerByte(b)));
            }

            return digests;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static final CharSequence formatSignerByte(byte it) {
        // Masking with 255 turns the signed byte into 0 to 255 before formatting. For example,
        // byte -1 gives 255, which prints as "ff", and 10 prints as "0a".
        return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(it & 255)}, 1));
    }

    /**
     * Returns true when any single test matches: fingerprint prefix or content, model, hardware
     * name or product. The result is only reported in snapshot and does not end the process.
     */
    private final boolean looksLikeEmulator() {
        String fp = Build.FINGERPRINT;
        if (!fp.startsWith("generic") && !Texts.contains(fp, "emulator", true)) {
            String md = Build.MODEL;
            if (!Texts.contains(md, "sdk", true)) {
                String hardware = Build.HARDWARE;
                if (!Texts.contains(hardware, "goldfish", true) && !Texts.contains(hardware, "ranchu", true)) {
                    String product = Build.PRODUCT;
                    if (!Texts.contains(product, "sdk", true)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static final void warnScreenCapture(MainActivity activity) {
        Toast.makeText(activity, "\u7981\u6b62\u622a\u56fe", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the download worker thread as well as on the main thread. On Android 8 and later,
     * without permission to install packages, it opens the unknown-sources settings page for this
     * package and returns false, so the caller must try again after the user allows installs.
     */
    private final boolean launchInstaller(File apk) {
        if (!apk.exists()) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.getPackageManager().canRequestPackageInstalls()) {
            try {
                this.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return false;
            } catch (Exception e) {
                return false;
            }
        } else {
            try {
                // The authority is the package name plus ".fileprovider", and it must match the
                // provider declared for the app. The read grant lets the installer open the
                // content URI.
                Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", apk);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Called from the download thread and posted to the main thread. total is -1 when the server
     * sends no length, so Dart must handle an unknown total.
     */
    private final void publishProgress(long received, long total) {
        this.mainHandler.post(() -> {
            MethodChannel channel = this.methodChannel;
            if (channel != null) {
                channel.invokeMethod("apkProgress", Maps.of(new KeyValue[]{new KeyValue("received", received), new KeyValue("total", total)}));
            }
        });
    }

    /**
     * The flag is set before the thread starts, so a second download call made before the worker
     * runs is already rejected. The daemon thread does not keep the process alive.
     */
    private final void startDownload(String url, String sha256, String name, MethodChannel.Result result) {
        this.downloading = true;
        Thread thread = new Thread(() -> runDownload(this, name, url, sha256, result));
        thread.setDaemon(true);
        thread.start();
    }

    private static final void runDownload(MainActivity activity, String name, String url, String expected, MethodChannel.Result result) {
        HttpURLConnection connection = null;
        try {
            // Downloads go to an updates folder under the cache directory.
            File dir = new File(activity.getCacheDir(), "updates");
            dir.mkdirs();
            File apk = new File(dir, name);
            // The resolved parent must be exactly the updates directory. A name such as "../x.apk"
            // resolves to the cache directory itself and is rejected before any network request is
            // made.
            File apkParent = apk.getCanonicalFile().getParentFile();
            if (apkParent == null || !apkParent.equals(dir.getCanonicalFile())) {
                throw new IOException("\u4e0b\u8f7d\u5931\u8d25");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            // 20 s to connect and 30 s for each read; a timeout raises an exception that
            // failDownload reports.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/octet-stream");
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 fails with an IOException whose message, including the
            // code, reaches Dart.
            if (200 > responseCode || responseCode >= 300) {
                throw new IOException("\u4e0b\u8f7d\u5931\u8d25\uff08HTTP " + responseCode + "\uff09");
            }

            long total = connection.getContentLengthLong();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The count sits in a mutable box because the posted finishDownload lambda captures
            // it, and lambdas can only capture effectively final variables.
            LongBox received = new LongBox();
            InputStream input = connection.getInputStream();
            try {
                FileOutputStream output = new FileOutputStream(apk);
                try {
                    // Each 64 KiB chunk is written to the file and fed to the digest, so the hash
                    // covers exactly the bytes saved.
                    byte[] buffer = new byte[65536];
                    long lastPublished = 0L;
                    while (true) {
                        int read = input.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        received.value += read;
                        long now = SystemClock.elapsedRealtime();
                        // 进度回调间隔不小于 150ms
                        if (now - lastPublished > 150L) {
                            activity.publishProgress(received.value, total);
                            lastPublished = now;
                        }
                    }
                } catch (Throwable e) {
                    // If writing fails, the output and the error go to closeFinally, and the input
                    // is then handled the same way by the outer catch.
                    LogFiles.closeFinally(output, e);
                    throw e;
                }
                output.close();
            } catch (Throwable e) {
                LogFiles.closeFinally(input, e);
                throw e;
            }
            input.close();
            // A final event is sent after both streams close, so Dart sees the full count even
            // when the last chunks fell inside the throttle window.
            activity.publishProgress(received.value, total);

            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                builder.append(formatDigestByte(b));
            }
            String actual = builder.toString();

            // A null or blank expected digest skips verification. The installer is launched from
            // this worker thread before the reply, and the reply reports whether it started.
            if (expected == null || Texts.isBlank(expected) || actual.equals(expected)) {
                boolean installing = activity.launchInstaller(apk);
                activity.mainHandler.post(() -> finishDownload(activity, result, apk, actual, received, installing));
            } else {
                // On a mismatch the file is deleted, and the checksum error carries the actual
                // digest as its details.
                apk.delete();
                activity.mainHandler.post(() -> failChecksum(activity, result, actual));
            }
        } catch (Exception e) {
            // Only Exception is caught here; the connection is still disconnected in finally.
            activity.mainHandler.post(() -> failDownload(activity, result, e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Produces two lowercase hex digits per byte, the same format as formatSignerByte, so digests
     * compare as plain strings.
     */
    private static final CharSequence formatDigestByte(byte b) {
        return String.format("%02x", b & 255);
    }

    /**
     * Clears the busy flag on the main thread before the error reply, so Dart can retry at once.
     */
    private static final void failChecksum(MainActivity activity, MethodChannel.Result result, String actual) {
        activity.downloading = false;
        result.error("checksum", "\u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d", actual);
    }

    private static final void finishDownload(MainActivity activity, MethodChannel.Result result, File apk, String actual, LongBox received, boolean installing) {
        activity.downloading = false;
        // size is the number of bytes actually read, which can differ from the advertised total.
        result.success(Maps.of(new KeyValue[]{new KeyValue("path", apk.getAbsolutePath()), new KeyValue("sha256", actual), new KeyValue("size", received.value), new KeyValue("installing", installing)}));
    }

    private static final void failDownload(MainActivity activity, MethodChannel.Result result, Exception e) {
        String msg = e.getMessage();
        activity.downloading = false;
        result.error("download-failed", msg != null ? msg : "\u4e0b\u8f7d\u5931\u8d25", null);
    }

    private final boolean hasLocationPermission() {
        // Either fine or coarse location permission counts as granted.
        return Permissions.check(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || Permissions.check(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private final String locationState() {
        if (!this.hasLocationPermission()) {
            // Without permission: if the request method never set the flag, or the system would
            // still show a rationale, the state is denied. If the flag is set and no rationale is
            // offered for either permission, the state is permanentlyDenied.
            return !this.getPreferences(Context.MODE_PRIVATE).getBoolean("locationRequested", false) || Permissions.shouldShowRationale(this, "android.permission.ACCESS_FINE_LOCATION") || Permissions.shouldShowRationale(this, "android.permission.ACCESS_COARSE_LOCATION") ? "denied" : "permanentlyDenied";
        } else {
            Object service = this.getSystemService("location");
            LocationManager mgr = service instanceof LocationManager ? (LocationManager) service : null;
            boolean enabled;
            // With permission, the state is granted if the GPS or the network provider is enabled;
            // otherwise it is serviceDisabled.
            if ((mgr == null || !mgr.isProviderEnabled("gps")) && (mgr == null || !mgr.isProviderEnabled("network"))) {
                enabled = false;
            } else {
                enabled = true;
            }

            return enabled ? "granted" : "serviceDisabled";
        }
    }

    /**
     * Kills this process, then calls System.exit as a fallback. The final throw and the Void
     * return type let callers write a throw after the call.
     */
    private final Void terminate() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    // 不声明受检异常地重新抛出任意异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Callers write throw rethrowUnchecked(t), so Java sees their branch end while the
        // original throwable, checked or not, propagates unchanged.
        throw (T) thrown;
    }
}
