/*
 * Runs one daemon scheduler thread that probes TCP reachability and compares the screen size. Each
 * tick starts two seconds after the previous one ends. Changes reach the listener through
 * SwingUtilities.invokeLater. The probe result lives in shared volatile statics, so
 * isInternetAvailable reads it without waiting. When no scheduler exists, that method starts a
 * one-off probe thread, guarded by an atomic flag so it never starts a second while one is
 * running. startWatching replaces any earlier schedule, so only the latest listener is notified.
 */
package com.bellaza.atcapture.syswatcher;

import com.bellaza.atcapture.utilities.constants.API;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Watches the system for screen-resolution and network changes and reports them to one listener
 * on the Swing thread. The network state is probed in the background and cached, so
 * {@link #isInternetAvailable()} never blocks.
 */
public final class Watcher {

    public enum NetworkStatus {
        CONNECTED, DISCONNECTED
    }

    @Getter
    @AllArgsConstructor
    public enum ThemeStatus {
        LIGHT("Light"), DARK("Dark");

        private final String theme;
    }

    @Getter
    @AllArgsConstructor
    public static class ResolutionChange {
        private final DisplayMode previousMode;
        private final DisplayMode currentMode;
    }

    /** Override only the changes of interest. */
    public abstract static class SystemWatcherListenerAdapter {
        public void onScreenResolutionChanged(ResolutionChange change) {
        }

        public void onNetworkStatusChanged(NetworkStatus status) {
        }
    }

    /** Host (and optional port) probed for connectivity instead of the vendor site, e.g. 127.0.0.1:8787. */
    public static final String PROBE_PROPERTY = "atcapture.netProbe";
    /**
     * Serves both as the delay between scheduler ticks and as the age after which
     * isInternetAvailable probes again.
     */
    private static final int EVERY_SECONDS = 2;
    /**
     * Connect timeout, so a tick against an unreachable host can last up to three seconds on top
     * of the delay.
     */
    private static final int PROBE_TIMEOUT_MS = 3000;

    /** Optimistic until the first probe answers. */
    private static volatile boolean online = true;
    /**
     * Time of the last finished probe in epoch milliseconds; it starts at zero, so the first
     * unwatched check always probes.
     */
    private static volatile long probedAt;
    private static final AtomicBoolean probing = new AtomicBoolean();
    private static ScheduledExecutorService timer;

    private Watcher() {
    }

    public static synchronized void startWatching(SystemWatcherListenerAdapter listener) {
        // Shuts down any running schedule first, so two tickers never report to different
        // listeners.
        stopWatching();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "atc-system-watcher");
            t.setDaemon(true);
            return t;
        });
        // A one-element array lets the lambda update the last seen mode; after this line only the
        // scheduler thread touches it.
        DisplayMode[] mode = {displayMode()};
        timer.scheduleWithFixedDelay(() -> {
            try {
                // Reads the cached state before probing, because probe overwrites it; for example,
                // was true and a timed-out connect gives now false and one DISCONNECTED event.
                boolean was = online;
                boolean now = probe();
                if (now != was)
                    SwingUtilities.invokeLater(() -> listener.onNetworkStatusChanged(now ? NetworkStatus.CONNECTED : NetworkStatus.DISCONNECTED));
                DisplayMode current = displayMode();
                // Only a width or height change counts, so a refresh-rate change alone is ignored,
                // and a null mode on either side skips the comparison.
                if (mode[0] != null && current != null && (current.getWidth() != mode[0].getWidth() || current.getHeight() != mode[0].getHeight())) {
                    ResolutionChange change = new ResolutionChange(mode[0], current);
                    SwingUtilities.invokeLater(() -> listener.onScreenResolutionChanged(change));
                }
                // Stored even when null, so comparisons resume only after two non-null readings in
                // a row.
                mode[0] = current;
            } catch (Exception ignored) {
                // a failed tick must not end the schedule
            }
        }, 0, EVERY_SECONDS, TimeUnit.SECONDS);
    }

    public static synchronized void stopWatching() {
        // shutdownNow interrupts a tick in progress, but any invokeLater already posted still
        // runs.
        if (timer != null) timer.shutdownNow();
        timer = null;
    }

    /** The cached network state; while nothing is watching, a stale state is re-probed in the background. */
    public static boolean isInternetAvailable() {
        // Starts a background probe only when no scheduler keeps the cache fresh, the last probe
        // is over two seconds old and this call wins the flag; the caller still gets the old value
        // this time.
        if (timer == null && System.currentTimeMillis() - probedAt > EVERY_SECONDS * 1000L && probing.compareAndSet(false, true)) {
            Thread t = new Thread(() -> {
                try {
                    probe();
                } finally {
                    probing.set(false);
                }
            }, "atc-network-probe");
            t.setDaemon(true);
            t.start();
        }
        return online;
    }

    /** Opens a TCP connection to the probe host and caches the outcome. */
    private static boolean probe() {
        String target = System.getProperty(PROBE_PROPERTY);
        if (target == null || target.isBlank()) target = API.NETWORK_TESTER_WEBSITE;
        int colon = target.lastIndexOf(':');
        String host = colon > 0 ? target.substring(0, colon) : target.trim();
        int port = colon > 0 ? Integer.parseInt(target.substring(colon + 1).trim()) : 443;
        boolean reached;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            reached = true;
        } catch (Exception e) {
            reached = false;
        }
        // Written on every probe, so isInternetAvailable sees the outcome even when no listener is
        // told.
        online = reached;
        probedAt = System.currentTimeMillis();
        return reached;
    }

    private static DisplayMode displayMode() {
        // A headless environment has no display, and a null result makes the tick skip the
        // resolution checks.
        if (GraphicsEnvironment.isHeadless()) return null;
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
    }
}
