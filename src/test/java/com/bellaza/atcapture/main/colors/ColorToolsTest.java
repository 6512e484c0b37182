/*
 * Drives the colour picker and palette tools on a real screen, and also checks the conversion and
 * extraction code directly. The two screen tests paint a full-screen frame of three known stripes
 * and use a Robot to wait until the pixels show them. They then open a tool, click or drag over
 * the stripes, and read the clipboard. The await helper polls a probe on the event thread, and
 * cleanUp closes the tools and every window after each test. The last two tests call ColorMath and
 * PaletteExtractor without any window.
 */
package com.bellaza.atcapture.main.colors;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.utilities.constants.Pref;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ColorToolsTest {

    /**
     * Opaque RGB colours of the left, middle and right stripes; the picker test reads the middle
     * one (0xE0701A) and the palette test reads all three.
     */
    private static final int[] STRIPES = {0x3366CC, 0xE0701A, 0x2E9E5B};

    private static Set<String> before;

    @BeforeAll
    static void allow() {
        before = SignInManager.getPermissions();
        SignInManager.UseTrialPermissions(Set.of("colorPicker", "colorPalette"));
    }

    @AfterAll
    static void restore() {
        SignInManager.UseTrialPermissions(before);
    }

    @AfterEach
    void cleanUp() throws Exception {
        // invokeAndWait blocks until the tools are closed and every window is disposed, so the
        // next test starts with an empty screen.
        SwingUtilities.invokeAndWait(() -> {
            ColorTools.close();
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
        });
        Pref.prefs.remove(ColorTools.FORMAT_PREF);
    }

    /**
     * Runs the probe on the event thread up to 150 times, 100 ms apart, which is about 15 seconds.
     * Callers map false to null, as in "cond ? true : null", so only a non-null value ends the
     * wait early.
     */
    private static <T> T await(Supplier<T> probe) throws Exception {
        AtomicReference<T> seen = new AtomicReference<>();
        for (int n = 0; n < 150 && seen.get() == null; n++) {
            SwingUtilities.invokeAndWait(() -> seen.set(probe.get()));
            if (seen.get() == null) Thread.sleep(100);
        }
        assertTrue(seen.get() != null, "timed out");
        return seen.get();
    }

    /**
     * Collects every component of the given type below root, depth first; a match that is itself a
     * container is searched too.
     */
    private static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(all(k, type));
        }
        return found;
    }

    private static String clipboard() throws Exception {
        return (String) Screens.clipboard(DataFlavor.stringFlavor);
    }

    /** Covers the screen with three upright stripes and waits until the screen shows them. */
    private static Dimension showStripes(Robot robot) throws Exception {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.setUndecorated(true);
            f.setContentPane(new JComponent() {
                @Override protected void paintComponent(Graphics g) {
                    for (int i = 0; i < 3; i++) {
                        g.setColor(new Color(STRIPES[i]));
                        // Each stripe is one pixel wider than a third, so rounding down never
                        // leaves a gap; for a width of 1366 the third stripe starts at 910 and
                        // covers 456 columns, reaching the edge.
                        g.fillRect(i * getWidth() / 3, 0, getWidth() / 3 + 1, getHeight());
                    }
                }
            });
            f.setBounds(0, 0, screen.width, screen.height);
            f.setVisible(true);
        });
        // Samples the middle of the left stripe. getPixelColor returns ARGB, so the expected value
        // carries full alpha, and the wait ends only once the frame is really drawn.
        await(() -> robot.getPixelColor(screen.width / 6, screen.height / 2).getRGB() == (0xFF000000 | STRIPES[0]) ? true : null);
        return screen;
    }

    @Test
    void pickerCopiesTheClickedColourInTheChosenFormat() throws Exception {
        Robot robot = new Robot();
        Dimension screen = showStripes(robot);
        SwingUtilities.invokeLater(ColorTools::openPicker);
        JComboBox<?> formats = await(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
            .flatMap(w -> all(w, JComboBox.class).stream()).findFirst().orElse(null));
        SwingUtilities.invokeAndWait(() -> formats.setSelectedItem("RGB"));

        // Half the width lands in the middle stripe, 0xE0701A, whose channels are 224, 112 and 26
        // in decimal.
        robot.mouseMove(screen.width / 2, screen.height * 2 / 3);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // The click picks the colour and closes the picker, so the clipboard is read only after
        // isOpen turns false.
        await(() -> ColorTools.isOpen() ? null : true);
        assertEquals("rgb(224, 112, 26)", clipboard());
    }

    @Test
    void paletteCopiesTheMainColoursOfTheArea() throws Exception {
        Robot robot = new Robot();
        Dimension screen = showStripes(robot);
        SwingUtilities.invokeLater(ColorTools::openPalette);
        await(() -> ColorTools.isOpen() ? true : null);
        Thread.sleep(300);
        // The drag runs from 30 px in on the left to 30 px in on the right and spans 100 px of
        // height, so it crosses all three stripes in nearly equal widths.
        robot.mouseMove(30, screen.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseMove(screen.width / 2, screen.height / 2 + 50);
        robot.mouseMove(screen.width - 30, screen.height / 2 + 100);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

        PaletteDialog dialog = await(() -> Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof PaletteDialog && w.isShowing()).map(w -> (PaletteDialog) w).findFirst().orElse(null));
        AbstractButton copyAll = await(() -> all(dialog, AbstractButton.class).stream()
            .filter(b -> b.getText() != null && b.getText().startsWith("Copy all") && b.isEnabled()).findFirst().orElse(null));

        List<String> copied = new ArrayList<>();
        for (String item : List.of("Copy the main colours (HEX, one per line)", "Copy as CSS variables",
                "Copy as a Tailwind config", "Copy as JSON")) {
            // Copy all is clicked again for each of the four menu items, and the clipboard is read
            // right after each item has run on the event thread.
            SwingUtilities.invokeAndWait(copyAll::doClick);
            AbstractButton menuItem = await(() -> Arrays.stream(Window.getWindows())
                .flatMap(w -> all(w, AbstractButton.class).stream()).filter(b -> item.equals(b.getText())).findFirst().orElse(null));
            SwingUtilities.invokeAndWait(menuItem::doClick);
            copied.add(clipboard());
        }
        assertEquals(Set.of("#3366CC", "#E0701A", "#2E9E5B"), Set.of(copied.get(0).split("\n")));
        assertTrue(copied.get(1).startsWith(":root {\n  --color-1: #") && copied.get(1).endsWith("}"), copied.get(1));
        assertTrue(copied.get(2).startsWith("colors: {\n  'color-1': '#"), copied.get(2));
        JSONArray json = new JSONArray(copied.get(3));
        assertEquals(3, json.length());
        // Each stripe fills about a third of the dragged area, so each share is 33.3 within 2.5.
        // These JSON shares are percentages, while Swatch.share below is a fraction.
        for (int i = 0; i < 3; i++) assertEquals(33.3, json.getJSONObject(i).getDouble("share"), 2.5);
    }

    @Test
    void formatsConvertColours() {
        int orange = 0xE0701A;
        assertEquals("#E0701A", ColorMath.format(orange, ColorMath.Format.HEX));
        assertEquals("rgb(224, 112, 26)", ColorMath.format(orange, ColorMath.Format.RGB));
        // For 0xE0701A, max 224 and min 26 give lightness 250/510 ≈ 49% and saturation (198/255) ÷
        // 0.98 ≈ 79%; red being largest gives hue 60 × 86/198 ≈ 26.
        assertEquals("hsl(26, 79%, 49%)", ColorMath.format(orange, ColorMath.Format.HSL));
        // Black is 1 − 224/255 ≈ 12%; magenta is (1 − 112/255 − 0.12)/0.88 = 50% and yellow is (1
        // − 26/255 − 0.12)/0.88 ≈ 88%.
        assertEquals("cmyk(0%, 50%, 88%, 12%)", ColorMath.format(orange, ColorMath.Format.CMYK));
        assertEquals("cmyk(0%, 0%, 0%, 100%)", ColorMath.cmyk(0x000000));
        assertEquals("hsl(0, 0%, 100%)", ColorMath.hsl(0xFFFFFF));
        // A hue that rounds up to 360 folds back to 0.
        assertEquals(0, ColorMath.hslValues(0xFF0001)[0]);
        assertEquals(ColorMath.Format.CMYK, ColorMath.Format.of("cmyk"));
        assertEquals(ColorMath.Format.HEX, ColorMath.Format.of("lab"));
    }

    @Test
    void paletteExtractionRanksColoursAndFindsGradients() {
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // Pixels fill row by row: indexes 0–59 are red, 60–89 blue and 90–99 white, giving counts
        // of 60, 30 and 10.
        for (int i = 0; i < 100; i++) img.setRGB(i % 10, i / 10, i < 60 ? 0xCC2222 : i < 90 ? 0x2244CC : 0xFFFFFF);
        PaletteExtractor.Result r = PaletteExtractor.analyze(img, 8);
        assertEquals(3, r.distinct());
        assertEquals(List.of(0xCC2222, 0x2244CC, 0xFFFFFF), r.main().stream().map(PaletteExtractor.Swatch::rgb).toList());
        assertEquals(List.of(0.6, 0.3, 0.1), r.main().stream().map(PaletteExtractor.Swatch::share).toList());
        // Fewer groups than colours merges the rarest into a neighbour.
        assertEquals(2, PaletteExtractor.analyze(img, 2).main().size());

        BufferedImage ramp = new BufferedImage(256, 40, BufferedImage.TYPE_INT_RGB);
        // Column x gets grey level x in all three channels, from black on the left to white on the
        // right, and is the same down every row, so the only gradient runs horizontally.
        for (int x = 0; x < 256; x++)
            for (int y = 0; y < 40; y++) ramp.setRGB(x, y, x * 0x010101);
        List<PaletteExtractor.Gradient> g = PaletteExtractor.analyze(ramp, 8).gradients();
        assertEquals(1, g.size());
        assertEquals("to right", g.get(0).direction());
        assertEquals(0x000000, g.get(0).stops()[0]);
        assertEquals(2, g.get(0).stops().length);
    }
}
