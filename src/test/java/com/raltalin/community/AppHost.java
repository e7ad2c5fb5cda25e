package com.raltalin.community;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.security.Permission;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's side of a start under Robolectric, for the start example and the tests: launches MainActivity
 * with System.exit trapped (the integrity gate ends every unsigned start), then plays the Dart side.
 */
final class AppHost {

    static final class Exited extends SecurityException {
        Exited(int status) {
            super("System.exit(" + status + ")");
        }
    }

    /** On the thread that made it (the main looper's), records what System.exit asks for and throws instead. */
    static final class ExitTrap extends SecurityManager {
        private final Thread owner = Thread.currentThread();
        volatile Integer status;

        @Override
        public void checkExit(int status) {
            if (Thread.currentThread() != this.owner) {
                return;
            }
            this.status = status;
            throw new Exited(status);
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }

    /** What the Dart side gets back from one call. */
    static final class Reply implements MethodChannel.Result {
        volatile boolean done;
        volatile Object value;
        volatile String code;
        volatile String message;
        volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            this.value = result;
            this.done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.code = errorCode;
            this.message = errorMessage;
            this.done = true;
        }

        @Override
        public void notImplemented() {
            this.notImplemented = true;
            this.done = true;
        }

        /** Runs the main looper until the reply came (work on other threads posts it there). */
        Reply await() throws InterruptedException {
            for (int i = 0; i < 1000 && !this.done; ++i) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!this.done) {
                    Thread.sleep(10);
                }
            }
            if (!this.done) {
                throw new AssertionError("no reply");
            }
            return this;
        }
    }

    final ExitTrap trap = new ExitTrap();

    final MainActivity activity;

    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();

    AppHost(String link) {
        System.setSecurityManager(this.trap);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        this.activity = controller.get();
        runToExit(controller::create);
    }

    /** Runs work that may end in System.exit; answers whether it did (the trap stopped it there). */
    static boolean runToExit(Runnable work) {
        try {
            work.run();
            return false;
        } catch (RuntimeException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof Exited) {
                    return true;
                }
            }
            throw e;
        }
    }

    DartExecutor dart() {
        return this.activity.getFlutterEngine().getDartExecutor();
    }

    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        this.dart().callFromDart("com.raltalin.community/" + channel, method, arguments, reply);
        return reply;
    }

    void close() {
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(this.handlerBefore);
    }
}
