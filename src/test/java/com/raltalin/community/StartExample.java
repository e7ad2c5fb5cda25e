package com.raltalin.community;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import support.LogFiles;

/**
 * The start, with Robolectric as the host: launches MainActivity with a deep link (-Dlink=..., or a default)
 * and reports what the start did. An unsigned build is ended by the integrity gate; its System.exit is
 * trapped only to report it. Run: mvn -q test -Dtest=StartExample [-Dlink=raltalin://...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AppHost host = new AppHost(System.getProperty("link", "raltalin://community/home"));
        try {
            System.out.println("channels: " + host.dart().channels());
            System.out.println("log:\n" + LogFiles.readAll());
            System.out.println("process killed: " + ShadowProcess.wasKilled(Process.myPid()));
            System.out.println("exit status: " + host.trap.status
                    + (host.trap.status != null ? " (the integrity gate ended the start: no pinned signer)" : ""));
        } finally {
            host.close();
        }
    }
}
