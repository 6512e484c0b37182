package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.utilities.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * The trim/edit timeline — one panel whose width grows with the zoom level and sits in a scroll
 * pane. Every item — clips, texts, blurs, music — is placed on a ruler of <b>time</b>, and the tracks
 * share one straight horizontal axis.
 */
@SuppressWarnings(value = { "serial", "this-escape" })
final class Timeline extends JComponent implements Scrollable {

    /** Vertical layout. */
    static final int RULER = 24, VIDEO_Y = 30, VIDEO_H = 58, TEXT_Y = 96, TRACK_H = 22, BLUR_Y = TEXT_Y + TRACK_H + 6, MUSIC_Y = BLUR_Y + TRACK_H
            + 6, HEIGHT = MUSIC_Y + TRACK_H + 8;
    /** Left gutter so the start edge and handle sit fully inside the visible viewport. */
    static final int LEFT = 14;
    private static final int EDGE = 7; // hit zone for resize handles / edges

    interface Host {
        EditProject project();

        double playhead();

        double sourceLength();

        void seek(double t);

        Object selected();

        void select(Object item);

        void changing();

        void changed(boolean structural);

        /** Clip thumbnail covering source time t, or null. */
        BufferedImage thumb(double t);
    }

    private final Host host;
    private double pps = 60; // pixels per second
    private double floor = 8; // minimum useful zoom (whole clip) — recomputed from the viewport
    private int mode = 0; // 0 idle,1 seek,2 segL,3 segR,4 move,5 resizeL,6 resizeR
    private Object dragItem;
    private int dragSeg = -1, pressX;
    // During a segment trim origA and origB hold source in/out points. During an item drag they
    // hold start/end times. origIn is the music cut-in at press time.
    private double origA, origB, origIn;
    private boolean undoPushed;
    static final double READABLE = 8;

    Timeline(Host host) {
        this.host = host;
        setFocusable(true);
        setOpaque(true);
        MouseAdapter m = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                press(e.getX(), e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                drag(e.getX());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Any press that entered a segment or item mode reports a structural change on
                // release, even if the drag never passed the dead zone.
                if (mode >= 2)
                    host.changed(true); // committed segment/item edit
                mode = 0;
                dragItem = null;
                dragSeg = -1;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setCursor(Cursor.getPredefinedCursor(cursorAt(e.getX(), e.getY())));
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (e.isControlDown()) {
                    // 1.25 and 0.8 are reciprocals, so one notch in and one notch out return to
                    // the same level unless a clamp intervened.
                    zoomBy(e.getWheelRotation() < 0 ? 1.25 : 0.8);
                    e.consume();
                } else { // let the scroll pane handle the wheel instead
                    // Re-dispatching to the parent, converted to its coordinates, lets the
                    // enclosing scroll pane scroll.
                    getParent().dispatchEvent(SwingUtilities.convertMouseEvent(Timeline.this, e, getParent()));
                }
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
        addMouseWheelListener(m);
        setToolTipText(""); // enable dynamic tooltips
    }

    // ── zoom ──────────────────────────────────────────────────────────────────────

    double pps() {
        return pps;
    }

    /**
     * Multiply the zoom by the factor, clamped between the current floor and 400 px/s, then scroll the
     * playhead back into view.
     */
    void zoomBy(double factor) {
        pps = Math.max(floor, Math.min(400, pps * factor));
        auto = false;
        // Levels within 0.01% of floor count as the whole-clip level.
        whole = pps <= floor * 1.0001; // back at this clip's whole-thing level? then show the whole thing
        revalidate();
        repaint();
        // Deferring lets the revalidated layout apply before scrolling to the playhead at the new
        // zoom.
        SwingUtilities.invokeLater(this::revealPlayhead);
    }

    /** True while "fill the width" is in effect, so the level follows the clip's length. */
    private boolean auto = true;
    /** True when the current level is the whole clip, so it should keep that level as the clip changes. */
    private boolean whole;

    /** Pixels-per-second that makes this clip exactly fill the visible width. */
    private double fits(int visible) {
        // The 2 * LEFT + 40 matches the margins getPreferredSize adds around the clip. Example:
        // 1000 px visible and a 20 s clip give (1000 - 68) / 20 = 46.6 px/s. The 0.5 s minimum
        // keeps an empty or zero-length project from dividing by zero.
        return (visible - 2 * LEFT - 40) / Math.max(0.5, host.project().duration());
    }

    /** The viewport width changed. */
    void refit(int visibleWidth) {
        if (visibleWidth <= 0)
            return;
        if (auto) { // fill mode: the clip still exactly fills the width, however long it has become
            fill(visibleWidth);
        } else if (whole) { // whole-clip mode: keep the whole clip visible as it changes
            fit(visibleWidth);
        } else { // plain zoom: keep the level, just let the clip fill the width when truly zoomed out
            // floor stays in [0.01, 8]. It never rises above 8 px/s, even when the whole clip
            // would fit at a higher level.
            floor = Math.max(0.01, Math.min(8, fits(visibleWidth)));
            if (pps <= floor)
                fit(visibleWidth); // zoomed past whole-clip → show the whole clip again
        }
    }

    /**
     * The clip fills the width — "fit to window", but never below 8 px/s. This also repaints, because
     * the ruler labels change density.
     */
    void fill(int visibleWidth) {
        if (visibleWidth <= 0)
            return;
        auto = true;
        whole = false;
        double fit = fits(visibleWidth);
        floor = Math.max(0.01, Math.min(8, fit));
        // Unlike fit, fill never goes below 8 px/s, so a long clip overflows and scrolls instead
        // of shrinking further.
        pps = Math.max(READABLE, Math.min(400, fit)); // never below a level you can actually work at
        revalidate(); // the panel must be at least this wide or the scroll pane stops scrolling
        repaint();
    }

    /** Whole-clip mode: show the entire clip and keep doing so as it changes. */
    void fit(int visibleWidth) {
        if (visibleWidth <= 0)
            return;
        auto = false;
        whole = true;
        double fit = fits(visibleWidth);
        floor = Math.max(0.01, Math.min(8, fit)); // very short clips may need sub-pixel levels
        pps = Math.max(floor, Math.min(400, fit));
        revalidate(); // the panel must be at least this wide or the scroll pane stops scrolling
        repaint();
    }

    int x(double t) {
        // x and t are inverses up to rounding. t also clamps to [0, duration] and x does not.
        return LEFT + (int) Math.round(t * pps);
    }

    double t(int x) {
        return Math.max(0, Math.min(host.project().duration(), (x - LEFT) / pps));
    }

    /** Scroll so the playhead is on screen. */
    void revealPlayhead() {
        int ph = x(host.playhead());
        // ask the enclosing viewport to show a strip around the playhead
        scrollRectToVisible(new Rectangle(ph - 60, 0, 120, 1));
    }

    /**
     * Keep the playhead on screen while it moves. The view only follows while idle — once you grab it
     * you are driving it.
     */
    void followPlayhead() {
        if (mode != 0)
            return;
        Rectangle visible = getVisibleRect();
        if (visible.width <= 0 || visible.width >= getWidth())
            return; // nothing to scroll — the whole clip fits
        int ph = x(host.playhead());
        // Chasing starts 24 px before the right edge and scrolls so the playhead lands 40 px from
        // the left edge.
        if (ph > visible.x + visible.width - 24 || ph < visible.x) // only chase when it would leave the view
            scrollRectToVisible(new Rectangle(Math.max(0, ph - 40), 0, visible.width, 1));
    }

    // ── sizing & scrolling ── it can be wider than the viewport ───────────────────

    @Override
    public Dimension getPreferredSize() {
        // The width is LEFT + duration * pps + LEFT + 40, the same margins fits() subtracts, so at
        // the fill level the panel about matches the viewport.
        return new Dimension(x(host.project().duration()) + LEFT + 40, HEIGHT); // + room for the end handle
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(800, HEIGHT);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle r, int o, int d) {
        return 40;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
        return r.width - 60; // page scroll keeps a sliver of context
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return getParent() instanceof JViewport vp && vp.getWidth() > getPreferredSize().width; // fill the viewport until the clip gets long enough to scroll
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return true;
    }

    // ── hit testing ───────────────────────────────────────────────────────────────

    private int segmentAtX(int mx) {
        EditProject p = host.project();
        // Unlike t(), this does not clamp, so presses left of the clip or past its end find no
        // segment.
        double t = (mx - LEFT) / pps;
        if (t < 0 || t > p.duration())
            return -1;
        return p.segmentAt(t);
    }

    private Object itemAt(int mx, int y) {
        EditProject p = host.project();
        double t = (mx - LEFT) / pps;
        if (y >= TEXT_Y && y < TEXT_Y + TRACK_H) {
            // same lane layout as paint, so the cursor always matches the row it points at
            Map<EditProject.TextItem, Integer> lanes = textLanes(p.texts);
            // With three lanes each row is 22 / 3 = 7 px tall (integer division). laneCount is at
            // least 1, so this never divides by zero.
            int nl = laneCount(lanes), lh = TRACK_H / nl;
            // Walking backwards picks the last-listed item when items overlap, and paint draws
            // that item on top.
            for (int i = p.texts.size() - 1; i >= 0; i--) {
                EditProject.TextItem it = p.texts.get(i);
                // laneCount caps at 3, so texts packed into a fourth lane or beyond share the
                // bottom row.
                int lane = Math.min(lanes.get(it), nl - 1);
                if (y < TEXT_Y + lane * lh || y >= TEXT_Y + (lane + 1) * lh)
                    continue;
                // EDGE widens the hit zone so an item only a few pixels wide can still be grabbed
                // by its handles.
                if (x(it.start) - EDGE <= mx && mx <= x(it.end) + EDGE)
                    return it;
            }
        }
        if (y >= BLUR_Y && y < BLUR_Y + TRACK_H) {
            for (int i = p.blurs.size() - 1; i >= 0; i--)
                if (x(p.blurs.get(i).start) - EDGE <= mx && mx <= x(p.blurs.get(i).end) + EDGE)
                    return p.blurs.get(i);
        }
        if (y >= MUSIC_Y && y < MUSIC_Y + TRACK_H && EditRender.hasMusic(p) && x(p.audio.musicStart) - EDGE <= mx
                && mx <= x(p.audio.musicWindowEnd(p.duration())) + EDGE)
            return p.audio;
        return null;
    }

    private double start(Object o) {
        return o instanceof EditProject.Audio a ? a.musicStart
                : o instanceof EditProject.TextItem te ? te.start : ((EditProject.BlurItem) o).start;
    }

    private double end(Object o) {
        // Audio ends at its music window end for the current clip duration.
        return o instanceof EditProject.Audio a ? a.musicWindowEnd(host.project().duration())
                : o instanceof EditProject.TextItem te ? te.end : ((EditProject.BlurItem) o).end;
    }

    // Audio is not handled here, because drag writes its fields directly.
    private static void set(Object o, double s, double e) {
        if (o instanceof EditProject.TextItem te) {
            te.start = s;
            te.end = e;
        } else if (o instanceof EditProject.BlurItem bl) {
            bl.start = s;
            bl.end = e;
        }
    }

    private int cursorAt(int mx, int y) {
        if (y >= VIDEO_Y && y < VIDEO_Y + VIDEO_H) {
            int i = segmentAtX(mx);
            if (i >= 0) {
                EditProject p = host.project();
                double os = p.outStart(i), oe = os + p.segments.get(i).outLength();
                if (Math.abs(mx - x(os)) <= EDGE || Math.abs(mx - x(oe)) <= EDGE)
                    return Cursor.E_RESIZE_CURSOR;
            }
            return Cursor.HAND_CURSOR;
        }
        Object o = itemAt(mx, y);
        if (o != null) {
            if (Math.abs(mx - x(start(o))) <= EDGE || Math.abs(mx - x(end(o))) <= EDGE)
                return Cursor.E_RESIZE_CURSOR;
            return Cursor.MOVE_CURSOR;
        }
        return Cursor.DEFAULT_CURSOR;
    }

    // ── mouse logic (coordinates map to the time model at the current zoom) ────────

    private void press(int mx, int y) {
        EditProject p = host.project();
        pressX = mx;
        undoPushed = false;
        if (y >= VIDEO_Y && y < VIDEO_Y + VIDEO_H) {
            int i = segmentAtX(pressX);
            if (i >= 0) {
                double os = p.outStart(i), oe = os + p.segments.get(i).outLength();
                EditProject.Segment s = p.segments.get(i);
                // The start edge is tested first, so on a segment narrower than 2 * EDGE the start
                // handle wins.
                if (Math.abs(pressX - x(os)) <= EDGE) {
                    mode = 2;
                    dragSeg = i;
                    origA = s.s;
                    host.select(s);
                    return;
                }
                if (Math.abs(pressX - x(oe)) <= EDGE) {
                    mode = 3;
                    dragSeg = i;
                    origB = s.e;
                    host.select(s);
                    return;
                }
                host.select(s);
                mode = 1; // plain click → seek
                host.seek(t(pressX));
                return;
            }
        }
        Object hit = itemAt(pressX, y);
        if (hit != null) {
            host.select(hit);
            dragItem = hit;
            origA = start(hit);
            origB = end(hit);
            if (hit instanceof EditProject.Audio au)
                origIn = au.musicIn;
            // Items use the same priority: start handle first, then end handle, then the body.
            if (Math.abs(pressX - x(origA)) <= EDGE)
                mode = 5;
            else if (Math.abs(pressX - x(origB)) <= EDGE)
                mode = 6;
            else
                mode = 4;
            return;
        }
        mode = 1; // empty area → seek
        host.seek(t(pressX));
    }

    private void drag(int mx) {
        EditProject p = host.project();
        // dt is in output (timeline) seconds, and segment trims multiply it by the segment speed
        // to move source time. At 60 px/s and speed 2, a 60 px drag gives dt = 1 s and shifts the
        // source edge by 2 s.
        double dt = (mx - pressX) / pps;
        if (mode == 1) {
            host.seek(t(mx));
            return;
        }
        // The 2 px dead zone means a click with no real movement pushes no undo snapshot.
        // changing() runs once per drag, before the first mutation.
        if (mode >= 2 && !undoPushed) {
            if (Math.abs(mx - pressX) < 2)
                return;
            host.changing();
            undoPushed = true;
        }
        if (mode == 2 || mode == 3) {
            EditProject.Segment s = p.segments.get(dragSeg);
            if (mode == 2)
                s.s = Math.max(0, Math.min(s.e - 0.2, origA + dt * s.speed));
            else
                s.e = Math.min(host.sourceLength(), Math.max(s.s + 0.2, origB + dt * s.speed));
            // Seeking 0.01 s before the segment's output end keeps the playhead on this segment's
            // last frame, not on the start of the next one.
            host.seek(mode == 2 ? p.outStart(dragSeg) : p.outStart(dragSeg) + s.outLength() - 0.01);
        } else if (dragItem != null) {
            double dur = p.duration(), a = origA, b = origB;
            if (mode == 4) {
                double len = b - a;
                // Moving keeps the length and holds the item inside [0, duration]. An item longer
                // than the clip is pinned at 0.
                a = Math.max(0, Math.min(dur - len, a + dt));
                b = a + len;
            } else if (mode == 5)
                a = Math.max(0, Math.min(b - 0.3, a + dt));
            else
                b = Math.min(dur, Math.max(a + 0.3, b + dt));
            if (dragItem instanceof EditProject.Audio au) {
                if (mode == 5) {
                    // dragging the start also moves where the song is cut in by the same amount
                    double in = origIn + (a - origA);
                    if (in < 0) { // dragged past the start of the song: nothing more to cut, so hold it there
                        a -= in;
                        in = 0;
                    }
                    au.musicIn = Math.min(in, Math.max(0, au.musicLength - 0.3)); // …and never off the end
                }
                au.musicStart = a;
                // A right end within 0.01 s of the clip's end is stored as 0 rather than as a
                // time.
                au.musicEnd = b >= dur - 0.01 ? 0 : b;
            } else
                set(dragItem, a, b);
            host.seek(mode == 6 ? b : a);
        }
        // Live edits report a non-structural change, and the structural one follows on release.
        host.changed(false);
        revalidate();
        repaint();
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        Object o = itemAt(e.getX(), e.getY());
        if (o instanceof EditProject.TextItem te)
            return "Text: " + te.text;
        if (o instanceof EditProject.BlurItem)
            return "Blurred area — drag to move, drag an end to change when it shows";
        if (o instanceof EditProject.Audio)
            return "Music — drag to move where it starts; drag the left end to cut the song’s start, the right end to stop it earlier";
        if (e.getY() >= VIDEO_Y && e.getY() < VIDEO_Y + VIDEO_H)
            return "Click a part to select it · drag its ends to trim · S splits at the playhead";
        return null;
    }

    // ── painting ──────────────────────────────────────────────────────────────────

    @Override
    protected void paintComponent(Graphics g0) {
        // Drawing on a copy keeps the hints, clip and strokes set below out of the caller's
        // Graphics. The copy is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        EditProject p = host.project();
        // only the clip area needs painting; ruler ticks and thumbnails outside it are skipped
        Rectangle clip = g.getClipBounds() != null ? g.getClipBounds() : new Rectangle(0, 0, getWidth(), getHeight());
        g.setColor(Theme.surface());
        g.fillRect(clip.x, 0, clip.width, getHeight());
        double dur = p.duration();

        // ruler: a readable gridline every ~70px
        g.setFont(Theme.font(10.5f));
        // Steps are at least 70 / pps seconds. At 60 px/s that is 1.17 s, so the 2 s step is used
        // and labels land 120 px apart.
        double step = niceStep(70 / pps);
        g.setColor(Theme.fg3());
        // The 1e-4 slack keeps the tick at exactly the clip's end despite accumulated
        // floating-point error.
        for (double tt = 0; tt <= dur + 1e-4; tt += step) {
            int xx = x(tt);
            // The 60 px margin still draws labels whose tick lies just left of the repaint area
            // but whose text reaches into it.
            if (xx < clip.x - 60 || xx > clip.x + clip.width + 60)
                continue;
            g.drawLine(xx, RULER - 7, xx, RULER - 1);
            g.drawString(label(tt, step), xx + 3, RULER - 9);
            for (int k = 1; k < 4; k++) { // minor ticks
                int mxx = x(tt + step * k / 4);
                if (tt + step * k / 4 <= dur)
                    g.drawLine(mxx, RULER - 4, mxx, RULER - 1);
            }
        }
        g.setColor(Theme.line());
        g.drawLine(clip.x, RULER, clip.x + clip.width, RULER);

        // video clips as rounded spans on one track
        Object sel = host.selected();
        double oa = 0;
        for (int i = 0; i < p.segments.size(); i++) {
            EditProject.Segment s = p.segments.get(i);
            double ol = s.outLength();
            // Inner edges are inset by 1 px, so adjacent segments show a 2 px gap while the outer
            // ends stay flush.
            int a = x(oa) + (i > 0 ? 1 : 0), b = x(oa + ol) - (i < p.segments.size() - 1 ? 1 : 0);
            RoundRectangle2D.Double span = new RoundRectangle2D.Double(a, VIDEO_Y, Math.max(2, b - a), VIDEO_H, 10, 10);
            g.setColor(Theme.surface3());
            g.fill(span);
            Shape clipOld = g.getClip();
            g.clip(span);
            int tw = 96, th = VIDEO_H; // reel tiles drawn as video thumbnails
            for (int xx0 = a; xx0 < b; xx0 += tw) {
                if (xx0 + tw < clip.x || xx0 > clip.x + clip.width)
                    continue; // off-window
                // Each tile's centre is mapped from output offset back to source time through the
                // segment speed, then clamped into [s.s, s.e].
                double ts = s.s + (xx0 + tw / 2.0 - x(oa)) / pps * s.speed;
                BufferedImage th0 = host.thumb(Math.min(s.e, Math.max(s.s, ts)));
                if (th0 != null) {
                    // Cover scaling uses the larger ratio so the image fills the tile, and the
                    // span clip crops the excess. A 160x90 image in a 96x58 tile scales by 0.644
                    // to 103x58, centred.
                    double sc = Math.max((double) tw / th0.getWidth(), (double) th / th0.getHeight());
                    int dw = (int) (th0.getWidth() * sc), dh = (int) (th0.getHeight() * sc);
                    g.drawImage(th0, xx0 + (tw - dw) / 2, VIDEO_Y + (th - dh) / 2, dw, dh, null);
                }
            }
            g.setClip(clipOld);
            if (Math.abs(s.speed - 1.0) > 0.001)
                badge(g, a + 6, VIDEO_Y + 6, fmtSpeed(s.speed));
            // Selection is compared by identity.
            g.setStroke(new BasicStroke(sel == s ? 2.5f : 1f));
            g.setColor(sel == s ? Theme.accent() : Theme.withAlpha(Color.BLACK, 60));
            g.draw(span);
            g.setColor(sel == s ? Theme.accent() : new Color(255, 255, 255, 170));
            g.fillRoundRect(a + 2, VIDEO_Y + VIDEO_H / 2 - 9, 3, 18, 3, 3); // resize grips
            g.fillRoundRect(b - 5, VIDEO_Y + VIDEO_H / 2 - 9, 3, 18, 3, 3);
            oa += ol;
        }

        // track rows + items — empty tracks show a hint
        track(g, TEXT_Y, "Text", p.texts.isEmpty());
        track(g, BLUR_Y, "Blur", p.blurs.isEmpty());
        boolean music = EditRender.hasMusic(p);
        track(g, MUSIC_Y, "Music", !music);
        if (music) { // the audio lane — same shape as the text/blur items
            String mn = new File(p.audio.music).getName();
            bar(g, p.audio.musicStart, p.audio.musicWindowEnd(p.duration()), MUSIC_Y, TRACK_H,
                    Theme.isDark() ? new Color(0x2FA36B) : new Color(0x1F8A57), "Music · " + mn
                            + (p.audio.musicIn > .05 ? "  (from " + Ffmpeg.clock(p.audio.musicIn) + ")" : ""),
                    sel == p.audio);
        }
        Color tc = Theme.isDark() ? new Color(0x8B7CFF) : new Color(0x6A55F0);
        Map<EditProject.TextItem, Integer> lanes = textLanes(p.texts);
        int nLanes = laneCount(lanes), laneH = TRACK_H / nLanes;
        for (EditProject.TextItem te : p.texts) // overlapping captions stack in lanes, never painted on top of each other
            bar(g, te.start, te.end, TEXT_Y + Math.min(lanes.get(te), nLanes - 1) * laneH, laneH, tc, te.text, sel == te);
        for (EditProject.BlurItem b2 : p.blurs)
            bar(g, b2.start, b2.end, BLUR_Y, TRACK_H, Theme.isDark() ? new Color(0x6B7280) : new Color(0x8A8F98), "Blur", sel == b2);

        // playhead
        int px = x(host.playhead());
        g.setColor(Theme.isDark() ? Color.WHITE : new Color(0x161618));
        g.fillRect(px - 1, 2, 2, getHeight() - 4);
        g.fill(new Polygon(new int[] { px - 6, px + 6, px + 6, px, px - 6 }, new int[] { 2, 2, 10, 16, 10 }, 5));
        if (isFocusOwner()) { // focus ring when focused
            g.setColor(Theme.withAlpha(Theme.accent(), 90));
            g.setStroke(new BasicStroke(2f));
            Rectangle vp = getVisibleRect();
            // The ring follows the visible rect, so it frames the viewport rather than the whole
            // scrolled panel.
            g.drawRoundRect(vp.x + 1, 1, vp.width - 3, getHeight() - 3, 8, 8);
        }
        g.dispose();
    }

    private void track(Graphics2D g, int y, String lbl, boolean empty) {
        g.setColor(Theme.surface2());
        // The 20 px minimum keeps the track visible for very short clips.
        g.fillRoundRect(LEFT, y, Math.max(20, x(host.project().duration()) - LEFT), TRACK_H, 8, 8);
        if (empty) {
            g.setColor(Theme.fg3());
            g.setFont(Theme.font(11f));
            g.drawString(lbl + " — add from the panel on the right", LEFT + 8, y + TRACK_H - 7);
        }
    }

    /**
     * Swim-lane for overlapping text: greedily pack the spans (sorted by start) into the first lane
     * whose previous item has already finished, so concurrent captions get their own row and never sit
     * on top of each other. Keyed by identity since two items can be equal.
     */
    static Map<EditProject.TextItem, Integer> textLanes(List<EditProject.TextItem> texts) {
        Map<EditProject.TextItem, Integer> lane = new IdentityHashMap<>();
        // Sorting a copy leaves the caller's list order untouched, and that order drives paint
        // order.
        List<EditProject.TextItem> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparingDouble(a -> a.start));
        List<Double> laneEnd = new ArrayList<>();
        for (EditProject.TextItem te : sorted) {
            int l = -1;
            for (int k = 0; k < laneEnd.size(); k++)
                if (laneEnd.get(k) <= te.start + 1e-6) {
                    l = k;
                    break;
                }
            if (l < 0) {
                l = laneEnd.size();
                laneEnd.add(te.end);
            } else
                laneEnd.set(l, te.end);
            lane.put(te, l);
        }
        return lane;
    }

    /** Lanes needed (≥1, capped) so two simultaneous texts never stack invisibly. */
    private static int laneCount(Map<EditProject.TextItem, Integer> lanes) {
        int n = 1;
        for (int l : lanes.values())
            n = Math.max(n, l + 1);
        return Math.min(3, n); // beyond 3 lanes we fall back to overlap rather than crush rows
    }

    private void bar(Graphics2D g, double t0, double t1, int y, int h, Color col, String lbl, boolean selected) {
        // The 6 px minimum width keeps zero-length or tiny items visible and grabbable.
        int xa = x(t0), xb = Math.max(xa + 6, x(t1));
        RoundRectangle2D.Double r = new RoundRectangle2D.Double(xa, y + 1, xb - xa, h - 2, Math.min(8, h - 2),
                Math.min(8, h - 2));
        g.setColor(Theme.withAlpha(col, selected ? 255 : 210));
        g.fill(r);
        if (selected) {
            g.setColor(Theme.isDark() ? Color.WHITE : new Color(0x161618));
            g.setStroke(new BasicStroke(2f));
            g.draw(r);
        }
        g.setColor(Color.WHITE);
        if (h >= 14) { // edge handles only when the lane is tall enough to grab
            g.fillRoundRect(xa + 3, y + 4, 2, h - 8, 2, 2);
            g.fillRoundRect(xb - 5, y + 4, 2, h - 8, 2, 2);
        }
        Shape clip = g.getClip();
        // The label clip leaves room for the edge handles on both sides.
        g.clipRect(xa + 8, y, Math.max(0, xb - xa - 14), h);
        g.setFont(Theme.font(h >= 18 ? 11f : 9f, Font.BOLD));
        if (h >= 10) // multi-line items collapse to one line in a lane
            g.drawString(lbl.replace('\n', ' '), xa + 9, y + (h >= 18 ? 15 : h - 2));
        g.setClip(clip);
    }

    private static void badge(Graphics2D g, int x, int y, String text) {
        g.setFont(Theme.font(11f, Font.BOLD));
        int w = g.getFontMetrics().stringWidth(text) + 10;
        g.setColor(new Color(0, 0, 0, 170));
        g.fillRoundRect(x, y, w, 17, 8, 8);
        g.setColor(Color.WHITE);
        g.drawString(text, x + 5, y + 13);
    }

    /** "2×" / "0.75×". */
    static String fmtSpeed(double v) {
        // Whole speeds drop the decimal: 2.0 gives "2×" and 0.75 gives "0.75×".
        return (Math.abs(v - Math.round(v)) < 0.001 ? String.valueOf((int) Math.round(v)) : String.valueOf(v)) + "×";
    }

    /** Smallest step (seconds) from a fixed list whose label doesn't crowd the previous one. */
    private static double niceStep(double minSec) {
        for (double c : new double[] { 0.25, 0.5, 1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1200, 1800, 3600, 7200 })
            if (c >= minSec)
                return c;
        return 1200;
    }

    /** Short ruler label for a step size: sub-second steps read as a full clock, the rest as minutes:seconds. */
    private static String label(double tt, double step) {
        if (step < 1)
            return Ffmpeg.clock(tt);
        int m = (int) (tt / 60), s = (int) Math.round(tt - m * 60);
        // Example: 125 s at a 5 s step gives "2:05".
        return m + ":" + (s < 10 ? "0" : "") + s;
    }
}
