/*
 * Checks Watcher's network status: the listener must see DISCONNECTED when the probe address is
 * pointed at a closed port and CONNECTED when it is restored. After stopWatching,
 * isInternetAvailable must answer within 100 ms from its cached value while a probe in the
 * background later picks up the change. The finally block restores the probe address and waits
 * until the connection is back.
 */
package com.bellaza.atcapture.syswatcher;

import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.bellaza.atcapture.Screens.until;
import static org.junit.jupiter.api.Assertions.*;

class WatcherTest {

    @Test
    void networkChangesComeFromTheCachedProbe() throws Exception {
        StandIn.url();
        // Saved so the working address can be put back in the finally block.
        String service = System.getProperty(Watcher.PROBE_PROPERTY);
        int closed;
        // Opening and closing a server socket yields a local port that now refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The listener adds from the watcher's thread while the test thread reads, so a list safe
        // for concurrent use is needed.
        List<Watcher.NetworkStatus> seen = new CopyOnWriteArrayList<>();
        try {
            Watcher.startWatching(new Watcher.SystemWatcherListenerAdapter() {
                @Override
                public void onNetworkStatusChanged(Watcher.NetworkStatus status) {
                    seen.add(status);
                }
            });
            System.setProperty(Watcher.PROBE_PROPERTY, "127.0.0.1:" + closed);
            until("the lost connection", () -> seen.contains(Watcher.NetworkStatus.DISCONNECTED));
            assertFalse(Watcher.isInternetAvailable());
            System.setProperty(Watcher.PROBE_PROPERTY, service);
            until("the connection back", () -> seen.contains(Watcher.NetworkStatus.CONNECTED));
            assertTrue(Watcher.isInternetAvailable());

            Watcher.stopWatching();
            Thread.sleep(2100);
            System.setProperty(Watcher.PROBE_PROPERTY, "127.0.0.1:" + closed);
            long asked = System.nanoTime();
            Watcher.isInternetAvailable();
            // 100,000,000 ns is 100 ms. Probing the closed port on the caller's thread would take
            // longer than that.
            assertTrue(System.nanoTime() - asked < 100_000_000L, "answers from the cache without waiting for the probe");
            until("a background probe to notice", () -> !Watcher.isInternetAvailable());
        } finally {
            Watcher.stopWatching();
            System.setProperty(Watcher.PROBE_PROPERTY, service);
            // Waiting here keeps later tests from starting while the service still reads as
            // unreachable.
            until("the connection back", Watcher::isInternetAvailable);
        }
    }
}
