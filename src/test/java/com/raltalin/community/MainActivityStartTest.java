/*
 * Checks one full start under Robolectric: the channels MainActivity registers and their order,
 * its start log line, and a secure window. It also checks that the integrity gate ends the
 * unsigned test build by killing the process and exiting with status 1.
 */
package com.raltalin.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import support.LogFiles;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startRegistersChannelsLogsAndGateEndsUnsignedBuild() {
        AppHost host = new AppHost("raltalin://community/home");
        try {
            String prefix = "com.raltalin.community/";
            assertEquals(Arrays.asList(prefix + "log", prefix + "location", prefix + "share", prefix + "deeplink",
                    prefix + "device-env", prefix + "runtime-security"), host.dart().channels());
            // The start line includes the version name and code, 0.5.21 and 45.
            assertTrue(LogFiles.readAll().contains("onCreate \u542f\u52a8 v0.5.21(45)"));
            assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            // The trap caught System.exit(1) on the main thread.
            assertEquals(Integer.valueOf(1), host.trap.status);
        } finally {
            host.close();
        }
    }
}
