/*
 * Exposes native window operations as static methods keyed by a long handle, which is an HWND
 * pointer value on Windows and an X window id on Linux. Every public method except the
 * capture-exclusion ones calls available() first; on Linux that call also opens the shared X
 * display once and keeps it for later calls. The methods that use the display are synchronized on
 * the class, because they share that connection and the listCount field x11Property fills for its
 * callers.
 */
package com.bellaza.atcapture.utilities.win;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Other programs' windows for the recorder: list them, read their bounds in Java's (logical)
 * coordinates, bring one forward and keep it on top, and keep our own controls out of the video.
 * Windows through user32; on Linux the same from the X server (EWMH where a window manager runs),
 * where no capture exclusion exists.
 */
public final class WinNative {

    private WinNative() {}

    /** A top-level window of another program. */
    public static final class Win {
        /**
         * Native handle as a number, the HWND's pointer value on Windows or the X window id on
         * Linux, which callers pass back to the other methods.
         */
        public final long hwnd;
        public final String title;

        Win(long hwnd, String title) {
            this.hwnd = hwnd;
            this.title = title;
        }
    }

    /** user32 calls the platform mapping lacks. */
    private interface User32More extends StdCallLibrary {
        boolean SetWindowDisplayAffinity(WinDef.HWND hwnd, int affinity);

        boolean IsIconic(WinDef.HWND hwnd);
    }

    private static final int WDA_EXCLUDEFROMCAPTURE = 0x11;
    /**
     * Opened by available() on first use and not closed by this class; stays null on Windows or
     * when no X server answers.
     */
    private static X11.Display display;

    public static synchronized boolean available() {
        if (Platform.isWindows()) return true;
        if (GraphicsEnvironment.isHeadless() || System.getenv("DISPLAY") == null) return false;
        try {
            if (display == null) display = X11.INSTANCE.XOpenDisplay(null);
        } catch (Throwable t) {
            return false;
        }
        return display != null;
    }

    /** Visible, titled windows of other programs, front-most first where the system says so. */
    public static synchronized List<Win> windows() {
        List<Win> out = new ArrayList<>();
        if (!available()) return out;
        if (Platform.isWindows()) {
            int me = Kernel32.INSTANCE.GetCurrentProcessId();
            // The callback returns true on every window so the enumeration runs through all
            // top-level windows.
            User32.INSTANCE.EnumWindows((hwnd, data) -> {
                IntByReference pid = new IntByReference();
                User32.INSTANCE.GetWindowThreadProcessId(hwnd, pid);
                int ex = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_EXSTYLE);
                char[] text = new char[512];
                // GetWindowText returns the number of characters copied, so the copy trims the
                // buffer to the title; titles longer than 511 characters are cut.
                String title = Native.toString(java.util.Arrays.copyOf(text, User32.INSTANCE.GetWindowText(hwnd, text, text.length)));
                // A window is kept only when it is visible, belongs to another process, is not a
                // tool window, has a non-blank title, and is not titled "Program Manager".
                if (User32.INSTANCE.IsWindowVisible(hwnd) && pid.getValue() != me && (ex & 0x80 /* WS_EX_TOOLWINDOW */) == 0
                        && !title.isBlank() && !title.equals("Program Manager")) {
                    out.add(new Win(Pointer.nativeValue(hwnd.getPointer()), title));
                }
                return true;
            }, null);
            return out;
        }
        // On X11 our own windows are recognized by the ids of our displayable AWT windows, since
        // no process filter is applied here.
        Set<Long> ours = new HashSet<>();
        for (Window w : Window.getWindows()) {
            if (w.isDisplayable()) ours.add(Native.getWindowID(w));
        }
        for (long id : x11Windows()) {
            String title = x11Title(id);
            if (!ours.contains(id) && title != null && !title.isBlank()) out.add(new Win(id, title));
        }
        return out;
    }

    /** The window's bounds in Java screen coordinates, or null when it is gone. */
    public static synchronized Rectangle logicalBounds(long hwnd) {
        if (!available()) return null;
        Rectangle px;
        if (Platform.isWindows()) {
            WinDef.HWND h = hwnd(hwnd);
            WinDef.RECT r = new WinDef.RECT();
            if (!User32.INSTANCE.IsWindow(h) || !User32.INSTANCE.GetWindowRect(h, r)) return null;
            px = r.toRectangle();
        } else {
            // Checking the current list first makes a closed or unknown id return null before any
            // attributes are read for it.
            if (!x11Windows().contains(hwnd)) return null;
            X11.Window w = new X11.Window(hwnd);
            X11.XWindowAttributes a = new X11.XWindowAttributes();
            IntByReference x = new IntByReference(), y = new IntByReference();
            // The position is translated to root coordinates because XGetWindowAttributes gives x
            // and y relative to the parent, such as a frame the window manager adds.
            if (X11.INSTANCE.XGetWindowAttributes(display, w, a) == 0
                    || !X11.INSTANCE.XTranslateCoordinates(display, w, X11.INSTANCE.XDefaultRootWindow(display), 0, 0, x, y,
                    new X11.WindowByReference())) return null;
            px = new Rectangle(x.getValue(), y.getValue(), a.width, a.height);
        }
        // Device pixels are divided by the default screen's scale: at 150%, a 1500 by 900 window
        // at (300, 150) becomes 1000 by 600 at (200, 100). The default screen's scale is used even
        // for windows on other screens.
        AffineTransform t = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform();
        return new Rectangle((int) Math.round(px.x / t.getScaleX()), (int) Math.round(px.y / t.getScaleY()),
                (int) Math.round(px.width / t.getScaleX()), (int) Math.round(px.height / t.getScaleY()));
    }

    public static synchronized void bringToFront(long hwnd) {
        if (!available()) return;
        if (Platform.isWindows()) {
            WinDef.HWND h = hwnd(hwnd);
            // A minimized window is restored before it is made the foreground window.
            if (Native.load("user32", User32More.class).IsIconic(h)) User32.INSTANCE.ShowWindow(h, WinUser.SW_RESTORE);
            User32.INSTANCE.SetForegroundWindow(h);
        } else if (x11Windows().contains(hwnd)) {
            X11.INSTANCE.XMapRaised(display, new X11.Window(hwnd));
            // XMapRaised maps and raises the window directly; the _NET_ACTIVE_WINDOW message with
            // source 2 (pager) asks the window manager to activate it.
            x11Message(hwnd, "_NET_ACTIVE_WINDOW", 2, 0);
        }
    }

    public static synchronized void setTopMost(long hwnd, boolean on) {
        if (!available()) return;
        if (Platform.isWindows()) {
            // Handle values -1 and -2 are HWND_TOPMOST and HWND_NOTOPMOST, and the flags leave
            // position, size and activation unchanged.
            User32.INSTANCE.SetWindowPos(hwnd(hwnd), new WinDef.HWND(Pointer.createConstant(on ? -1 : -2)), 0, 0, 0, 0,
                    WinUser.SWP_NOMOVE | WinUser.SWP_NOSIZE | 0x0010 /* SWP_NOACTIVATE */);
        } else if (x11Windows().contains(hwnd)) {
            // _NET_WM_STATE action 1 adds the ABOVE state and 0 removes it.
            x11Message(hwnd, "_NET_WM_STATE", on ? 1 : 0,
                    X11.INSTANCE.XInternAtom(display, "_NET_WM_STATE_ABOVE", false).longValue());
        }
    }

    /** Leaves a window out of screen captures (Windows 10 2004 and later), or lets it back in. */
    public static void excludeFromCapture(Window window, boolean exclude) {
        // Does nothing off Windows or before the window has a native peer.
        if (!Platform.isWindows() || window == null || !window.isDisplayable()) return;
        try {
            // Affinity 0 lets the window be captured again. Catching Throwable covers both a
            // failed library load and a user32 without SetWindowDisplayAffinity.
            Native.load("user32", User32More.class).SetWindowDisplayAffinity(
                    new WinDef.HWND(Native.getWindowPointer(window)), exclude ? WDA_EXCLUDEFROMCAPTURE : 0);
        } catch (Throwable ignored) {
            // older Windows: the window stays in the video
        }
    }

    /** The same for every window the root owns, however deep. */
    public static void excludeOwnedWindows(Window root, boolean exclude) {
        if (root == null) return;
        // Depth first: each owned window is handled before the windows it owns in turn.
        for (Window w : root.getOwnedWindows()) {
            excludeFromCapture(w, exclude);
            excludeOwnedWindows(w, exclude);
        }
    }

    private static WinDef.HWND hwnd(long value) {
        return new WinDef.HWND(new Pointer(value));
    }

    /** Managed client windows (EWMH), or the root's mapped children when no window manager runs. */
    private static List<Long> x11Windows() {
        List<Long> ids = new ArrayList<>();
        X11.Window root = X11.INSTANCE.XDefaultRootWindow(display);
        // listCount, set by x11Property, gives the number of ids. The ids are read as 8-byte
        // values because Xlib returns 32-bit format data as C longs.
        Pointer list = x11Property(root.longValue(), "_NET_CLIENT_LIST", X11.XA_WINDOW);
        if (list != null) {
            for (long id : list.getLongArray(0, (int) listCount)) ids.add(id);
            X11.INSTANCE.XFree(list);
            return ids;
        }
        X11.WindowByReference r = new X11.WindowByReference(), p = new X11.WindowByReference();
        PointerByReference children = new PointerByReference();
        IntByReference n = new IntByReference();
        // Only viewable children are kept, and each is inserted at the front, so the list comes
        // out front-most first.
        if (X11.INSTANCE.XQueryTree(display, root, r, p, children, n) != 0 && children.getValue() != null) {
            for (long id : children.getValue().getLongArray(0, n.getValue())) {
                X11.XWindowAttributes a = new X11.XWindowAttributes();
                if (X11.INSTANCE.XGetWindowAttributes(display, new X11.Window(id), a) != 0 && a.map_state == X11.IsViewable) {
                    ids.add(0, id); // stacking order is bottom first
                }
            }
            X11.INSTANCE.XFree(children.getValue());
        }
        return ids;
    }

    /** How many items the last property read held. */
    private static long listCount;

    /**
     * Reads up to 4096 32-bit items of the named property with the given type, without deleting
     * it. It returns X-allocated data the caller must XFree, or null when the read fails or the
     * property is missing or empty. On success it sets listCount, which callers must read before
     * the next property read.
     */
    private static Pointer x11Property(long window, String name, X11.Atom type) {
        X11.AtomByReference actual = new X11.AtomByReference();
        IntByReference format = new IntByReference();
        NativeLongByReference count = new NativeLongByReference(), left = new NativeLongByReference();
        PointerByReference data = new PointerByReference();
        if (X11.INSTANCE.XGetWindowProperty(display, new X11.Window(window), X11.INSTANCE.XInternAtom(display, name, false),
                new NativeLong(0), new NativeLong(4096), false, type, actual, format, count, left, data) != 0
                || data.getValue() == null || count.getValue().longValue() == 0) {
            if (data.getValue() != null) X11.INSTANCE.XFree(data.getValue());
            return null;
        }
        listCount = count.getValue().longValue();
        return data.getValue();
    }

    private static String x11Title(long id) {
        Pointer utf8 = x11Property(id, "_NET_WM_NAME", X11.INSTANCE.XInternAtom(display, "UTF8_STRING", false));
        if (utf8 != null) {
            // For UTF8_STRING the items are bytes, so listCount is the byte length of the title.
            String t = new String(utf8.getByteArray(0, (int) listCount), java.nio.charset.StandardCharsets.UTF_8);
            X11.INSTANCE.XFree(utf8);
            return t;
        }
        // Falls back to WM_NAME through XFetchName when _NET_WM_NAME is missing or empty.
        PointerByReference name = new PointerByReference();
        if (X11.INSTANCE.XFetchName(display, new X11.Window(id), name) == 0 || name.getValue() == null) return null;
        String t = name.getValue().getString(0);
        X11.INSTANCE.XFree(name.getValue());
        return t;
    }

    /** An EWMH request to the window manager about a window; nothing happens without one. */
    private static void x11Message(long id, String type, long first, long second) {
        // Builds a 32-bit format client message whose first two data slots carry first and second.
        // It is sent to the root window with the substructure masks, which EWMH uses for requests
        // to the window manager.
        X11.XEvent e = new X11.XEvent();
        X11.XClientMessageEvent m = new X11.XClientMessageEvent();
        m.type = X11.ClientMessage;
        m.send_event = 1;
        m.display = display;
        m.window = new X11.Window(id);
        m.message_type = X11.INSTANCE.XInternAtom(display, type, false);
        m.format = 32;
        m.data.setType(NativeLong[].class);
        m.data.l[0] = new NativeLong(first);
        m.data.l[1] = new NativeLong(second);
        m.data.l[2] = new NativeLong(1);
        e.setTypedValue(m);
        X11.INSTANCE.XSendEvent(display, X11.INSTANCE.XDefaultRootWindow(display), 0,
                new NativeLong(X11.SubstructureRedirectMask | X11.SubstructureNotifyMask), e);
        // Flushes so the request goes out now instead of waiting in Xlib's output buffer.
        X11.INSTANCE.XFlush(display);
    }
}
