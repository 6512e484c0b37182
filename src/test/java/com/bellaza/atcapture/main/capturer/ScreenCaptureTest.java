/*
 * Drives the screenshot overlay with synthetic mouse events on its content pane and checks the
 * picture that ends up on the clipboard or in a saved file. It also checks static helpers:
 * device-size capture, selection bounds, watermark rules and cursor icon names. The @BeforeEach
 * puts preferences into a plain state (no instant copy, no kept selection, no cursor, no custom
 * watermark, notifications on, red shapes 5 px thick, png), so the pixel checks can look for pure
 * red. The @AfterEach disposes any overlay still open and empties the trial permissions. The
 * helpers combine as follows: open shows the overlay and waits for it, drag either selects an area
 * or draws with the chosen tool, tool finds a button by its tooltip, and red tests a pixel.
 */
package com.bellaza.atcapture.main.capturer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.imageeditor.ImageEditor;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter.WaterMarkLocation;
import com.bellaza.atcapture.utilities.IconUtil;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScreenCaptureTest {

    @BeforeEach
    void plainPreferences() {
        for (String key : new String[] { Pref.INSTANT_COPY_SELECTION_PREF, Pref.KEEP_AREA_SELECTION_PREF, Pref.CAPTURE_CURSOR_PREF,
                Pref.ENABLE_SCREEN_CAPTURE_CUSTOM_WATERMARK, Pref.ENABLE_CUSTOM_WATERMARK_SIZE })
            Pref.prefs.putBoolean(key, false);
        Pref.prefs.putBoolean(Pref.SHOW_NOTIFICATIONS_PREF, true);
        // Shapes are drawn in red so red() can find their strokes in the copy.
        Pref.prefs.put(Pref.SHAPE_COLOR_PREF, TypeCast.CTS(Color.RED));
        Pref.prefs.put(Pref.SHAPE_THINESS_PREF, "5");
        Pref.prefs.put(Pref.IMAGE_FORMAT_PREF, "png");
    }

    @AfterEach
    void closeOverlay() {
        Screens.onEdt(() -> {
            // Disposes an overlay a failing test left open, so the next test's open() starts
            // fresh.
            if (ScreenCapture.getScreenCaptureObj() != null) ScreenCapture.getScreenCaptureObj().dispose();
        });
        SignInManager.UseTrialPermissions(Set.of());
    }

    private static ScreenCapture open() {
        // Opens on the event thread and then reads the static instance that the open call set.
        Screens.onEdt(ScreenCapture::OpenScreenshot);
        ScreenCapture capture = ScreenCapture.getScreenCaptureObj();
        assertNotNull(capture);
        Screens.until("the overlay", capture::isShowing);
        return capture;
    }

    /**
     * Sends press, a midway drag, the end drag and release in one event-thread task, so the
     * overlay sees the whole gesture; e.g. 100,100 → 300,250 passes through 200,175. A drag to the
     * same point acts as a click.
     */
    private static void drag(Component board, int x1, int y1, int x2, int y2) {
        Screens.onEdt(() -> {
            long t = System.currentTimeMillis();
            board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
            board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, (x1 + x2) / 2, (y1 + y2) / 2, 0, false, MouseEvent.NOBUTTON));
            board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, x2, y2, 0, false, MouseEvent.NOBUTTON));
            board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_RELEASED, t, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * A prefix match lets the tooltip carry more text after the tool's name.
     */
    private static AbstractButton tool(String tip) {
        return Screens.await(AbstractButton.class, b -> b.getToolTipText() != null && b.getToolTipText().startsWith(tip));
    }

    /**
     * The thresholds accept anti-aliased red, e.g. 230,40,40 passes and a 180,90,90 edge pixel
     * fails.
     */
    private static boolean red(int rgb) {
        Color c = new Color(rgb);
        return c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
    }

    @Test
    void anAreaIsMarkedUpAndCopied() throws Exception {
        SignInManager.UseTrialPermissions(Set.of("copyScreenshot"));
        ScreenCapture capture = open();
        Component board = capture.getContentPane();
        // Selects a 200×150 area whose top-left is screen 100,100, which becomes 0,0 in the copy.
        drag(board, 100, 100, 300, 250);
        Screens.click(tool("Draw Rectangle"));
        Screens.until("the rectangle tool", () -> tool("Draw Rectangle").isSelected());
        // In the copy this rectangle spans x 50–150 and y 50–100, so x 50, y 75 lies on its left
        // edge and x 100, y 75 lies inside it.
        drag(board, 150, 150, 250, 200);
        Screens.click(tool("Copy"));
        Screens.until("the overlay to close", () -> !ScreenCapture.isOpen());

        BufferedImage copied = (BufferedImage) Screens.clipboard(DataFlavor.imageFlavor);
        assertEquals(new Dimension(200, 150), new Dimension(copied.getWidth(), copied.getHeight()));
        assertTrue(red(copied.getRGB(50, 75)), "the rectangle's left edge is in the copy");
        assertFalse(red(copied.getRGB(100, 75)), "inside the rectangle stays unpainted");
    }

    @Test
    void everyToolFamilyMarksTheCopy() throws Exception {
        SignInManager.UseTrialPermissions(Set.of("copyScreenshot", "allowBlurContent", "allowDigitsMarker", "allowPatchImage", "allowEmojis"));
        // A 10×10 solid green picture for the Add Photos tool; green tells it apart from the red
        // strokes.
        BufferedImage photo = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics pg = photo.getGraphics();
        pg.setColor(Color.GREEN);
        pg.fillRect(0, 0, 10, 10);
        File photoFile = Files.createTempFile("photo", ".png").toFile();
        photoFile.deleteOnExit();
        ImageIO.write(photo, "png", photoFile);

        // Captured before the overlay opens, so it holds the plain screen.
        BufferedImage before = ScreenCapture.captureWMScreen();
        ScreenCapture capture = open();
        Component board = capture.getContentPane();
        // The selection starts at 0,0, so copy coordinates equal screen coordinates and the copy
        // can be compared with the reference screen at the same x and y.
        drag(board, 0, 0, 800, 100);
        String[] tools = { "Draw Circle", "Draw Arrow", "Draw Line", "Marker", "Add Blur" };
        for (int i = 0; i < tools.length; i++) {
            String name = tools[i];
            Screens.click(tool(name));
            Screens.until(name, () -> tool(name).isSelected());
            drag(board, 20 + i * 100, 20, 90 + i * 100, 80);
        }
        Screens.click(tool("Draw Text"));
        Screens.until("the text tool", () -> tool("Draw Text").isSelected());
        // A click opens the text box at 520,30.
        drag(board, 520, 30, 520, 30);
        javax.swing.JTextArea typing = Screens.await(javax.swing.JTextArea.class, t -> true);
        Screens.onEdt(() -> typing.setText("Hello"));
        Screens.click(tool("More Tools"));
        Screens.click(tool("Numbering"));
        // Choosing another tool commits the typed text, and the text box then hides.
        Screens.until("the counter", () -> !typing.isShowing());
        drag(board, 650, 50, 650, 50);
        Screens.click(tool("More Tools"));
        Screens.click(tool("Add Photos"));
        JFileChooser chooser = Screens.await(JFileChooser.class, c -> true);
        Screens.onEdt(() -> {
            chooser.setSelectedFile(photoFile);
            chooser.approveSelection();
        });
        Screens.until("the photo to be picked", () -> !chooser.isShowing());
        // An empty task on the event thread lets the events queued by closing the chooser finish
        // before the next drag.
        Screens.onEdt(() -> { });
        drag(board, 720, 20, 780, 80);
        Screens.click(tool("Copy"));
        Screens.until("the overlay to close", () -> !ScreenCapture.isOpen());

        BufferedImage copied = (BufferedImage) Screens.clipboard(DataFlavor.imageFlavor);
        // One column per mark: the five shapes, the text from 515, the number at 650 and the photo
        // from 720 to 780; rows 15–85 add 5 px of margin around the 20–80 band.
        int[][] regions = { { 20, 90 }, { 120, 190 }, { 220, 290 }, { 320, 390 }, { 420, 490 }, { 515, 600 }, { 620, 690 }, { 720, 780 } };
        for (int[] r : regions) {
            int changed = 0;
            for (int x = r[0]; x < r[1]; x++)
                for (int y = 15; y < 85; y++)
                    if (copied.getRGB(x, y) != before.getRGB(x, y)) changed++;
            assertTrue(changed > 20, "something is drawn between x " + r[0] + " and " + r[1]);
        }
        assertTrue(new Color(copied.getRGB(750, 50)).getGreen() > 200, "the picture is placed");
    }

    @Test
    void aDigitMarkerInTheDefaultColoursShowsItsNumber() throws Exception {
        SignInManager.UseTrialPermissions(Set.of("copyScreenshot", "allowDigitsMarker"));
        // Removing both keys makes the marker use the default text colour and font.
        Pref.prefs.remove(Pref.TEXT_COLOR_PREF);
        Pref.prefs.remove(Pref.TEXT_FONT_PREF);
        ScreenCapture capture = open();
        Component board = capture.getContentPane();
        drag(board, 100, 100, 300, 300);
        Screens.click(tool("More Tools"));
        Screens.click(tool("Numbering"));
        Screens.onEdt(() -> { });
        // Selection 100,100–300,300, so a click at screen 200,200 is the copy's point 100,100, the
        // marker's centre.
        drag(board, 200, 200, 200, 200);
        Screens.click(tool("Copy"));
        Screens.until("the overlay to close", () -> !ScreenCapture.isOpen());

        BufferedImage copied = (BufferedImage) Screens.clipboard(DataFlavor.imageFlavor);
        // 14 px left of the centre is still on the disc.
        assertTrue(red(copied.getRGB(100 - 14, 100)), "the red disc is around the marker's centre");
        int number = 0;
        // Counts non-red pixels in the 13×13 square around the centre; more than five means a
        // number is drawn on the disc.
        for (int x = 94; x <= 106; x++)
            for (int y = 94; y <= 106; y++)
                if (!red(copied.getRGB(x, y))) number++;
        assertTrue(number > 5, "the number stands out on its disc");
    }

    @Test
    void aMarkedAreaIsSavedToTheChosenFile() throws Exception {
        SignInManager.UseTrialPermissions(Set.of("saveScreenshot"));
        ScreenCapture capture = open();
        // Selects 100×50 from screen 40,60.
        drag(capture.getContentPane(), 40, 60, 140, 110);
        Screens.click(tool("Pen"));
        Screens.until("the pen", () -> tool("Pen").isSelected());
        // In the saved image the stroke runs from 10,10 to 90,10, so 40,10 lies on it.
        drag(capture.getContentPane(), 50, 70, 130, 70);
        Screens.click(tool("Save"));
        JFileChooser chooser = Screens.await(JFileChooser.class, c -> true);
        File target = Files.createTempFile("capture", ".png").toFile();
        target.deleteOnExit();
        Screens.onEdt(() -> {
            chooser.setSelectedFile(target);
            chooser.approveSelection();
        });
        // Without the notification list, the saved file is offered in a question instead.
        assertTrue(Screens.answer(javax.swing.JOptionPane.NO_OPTION).contains(target.getName()));
        // Reading the file back checks the size and the stroke.
        BufferedImage saved = ImageIO.read(target);
        assertEquals(100, saved.getWidth());
        assertEquals(50, saved.getHeight());
        assertTrue(red(saved.getRGB(40, 10)), "the pen stroke is saved");
    }

    @Test
    void theSelectionCopiesItselfWhenOpenedByTheSelectedAreaHotkey() throws Exception {
        SignInManager.UseTrialPermissions(Set.of("copyScreenshot"));
        ScreenCapture capture = open();
        // With this flag set, releasing the selection copies it and closes the overlay without a
        // toolbar click.
        Screens.onEdt(() -> capture.setShortcutSelectedAreaCapture(true));
        drag(capture.getContentPane(), 10, 20, 90, 60);
        Screens.until("the overlay to close", () -> !ScreenCapture.isOpen());
        BufferedImage copied = (BufferedImage) Screens.clipboard(DataFlavor.imageFlavor);
        // 10,20 → 90,60 gives 80×40.
        assertEquals(80, copied.getWidth());
        assertEquals(40, copied.getHeight());
    }

    @Test
    void theToolSettingsPopupChangesTheTextFont() {
        SignInManager.UseTrialPermissions(Set.of("allowShortcutSettingPanel"));
        ScreenCapture capture = open();
        drag(capture.getContentPane(), 100, 100, 400, 300);
        Screens.click(tool("Draw Text"));
        @SuppressWarnings("unchecked")
        JComboBox<String> sizes = Screens.await(JComboBox.class, c -> c.getItemCount() == 200);
        Screens.onEdt(() -> sizes.setSelectedItem("42"));
        // Choosing a size updates both the overlay's font and the stored default.
        assertEquals(42, capture.getDefaultFont().getSize());
        assertEquals(42, Pref.GetDefFont().getSize());
    }

    @Test
    void theScrollingScreenshotStartsFromTheSelection() {
        SignInManager.UseTrialPermissions(Set.of("scrollingScreenshot"));
        ScreenCapture capture = open();
        drag(capture.getContentPane(), 100, 100, 400, 400);
        Screens.click(tool("Scrolling Screenshot"));
        Screens.until("the scrolling capture", ScrollCapture::isRunning);
        // The overlay closes while the scrolling capture runs.
        assertFalse(ScreenCapture.isOpen());
        Screens.click(Screens.text(JButton.class, "Stop"));
        Screens.until("the scrolling capture to stop", () -> !ScrollCapture.isRunning());
        // The stitched picture opens in the overlay or the image editor.
        Screens.until("the stitched picture", () -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .anyMatch(w -> w.isShowing() && (w instanceof ScreenCapture || w instanceof ImageEditor)));
        // Image editors are closed here, since the @AfterEach only disposes the overlay.
        Screens.onEdt(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) if (w instanceof ImageEditor) w.dispose();
        });
    }

    @Test
    void thePictureOfAFileIsFittedToTheScreenAndSelected() throws Exception {
        SignInManager.UseTrialPermissions(Set.of("copyScreenshot"));
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Twice the screen's width at the same height, so fitting to the screen halves both sides,
        // e.g. 3840×1080 on a 1920×1080 screen becomes 1920×540.
        BufferedImage big = new BufferedImage(screen.width * 2, screen.height, BufferedImage.TYPE_INT_RGB);
        File file = Files.createTempFile("picture", ".png").toFile();
        file.deleteOnExit();
        ImageIO.write(big, "png", file);
        Screens.onEdt(() -> ScreenCapture.OpenEditScreenshot(file));
        Screens.until("the overlay", ScreenCapture::isOpen);
        // Copying without a drag works because the whole fitted picture is already selected.
        Screens.click(tool("Copy"));
        Screens.until("the overlay to close", () -> !ScreenCapture.isOpen());
        BufferedImage copied = (BufferedImage) Screens.clipboard(DataFlavor.imageFlavor);
        assertEquals(screen.width, copied.getWidth());
        // One pixel of slack covers rounding when the height is halved.
        assertEquals(screen.height / 2, copied.getHeight(), 1);
    }

    @Test
    void theWholeScreenIsTakenAtDeviceSize() {
        // The full-screen capture must match the size getResolutionSize gives for the logical
        // screen.
        BufferedImage screen = ScreenCapture.captureWMScreen();
        assertEquals(ScreenCapture.getResolutionSize(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())).getSize(),
                new Dimension(screen.getWidth(), screen.getHeight()));
    }

    @Test
    void selectionBoundsFollowTheDragAndStayOnScreen() {
        Dimension screen = new Dimension(800, 600);
        // The corners may come in either order: 300,150 and 100,50 give 100,50, 200×100.
        assertEquals(new Rectangle(100, 50, 200, 100), ScreenCapture.selectionBetween(new Point(300, 150), new Point(100, 50), screen));
        // A drag past the screen is clipped: 700,500 → 900,700 on 800×600 gives 100×100.
        assertEquals(new Rectangle(700, 500, 100, 100), ScreenCapture.selectionBetween(new Point(700, 500), new Point(900, 700), screen));
        // A drag only 3 px wide gives no selection at all.
        assertNull(ScreenCapture.selectionBetween(new Point(10, 10), new Point(13, 200), screen));
    }

    @Test
    void theWatermarkFollowsThePermissions() throws Exception {
        // A null picture gives null back.
        assertNull(Canvas.addWaterMarkToImage(null));
        BufferedImage shot = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);

        SignInManager.UseTrialPermissions(Set.of());
        // Without permissions a new, marked picture is returned.
        assertNotSame(shot, Canvas.addWaterMarkToImage(shot), "the brand mark is added");

        SignInManager.UseTrialPermissions(Set.of("removeScreenshotWatermark"));
        // The same object back means no mark was drawn.
        assertSame(shot, Canvas.addWaterMarkToImage(shot), "no mark when it is removed and no custom one is set");

        BufferedImage mark = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        File markFile = Files.createTempFile("mark", ".png").toFile();
        markFile.deleteOnExit();
        java.awt.Graphics g = mark.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 20, 20);
        ImageIO.write(mark, "png", markFile);
        Pref.prefs.put(Pref.CUSTOM_WATERMARK_FILE_LOCATION, markFile.getAbsolutePath());
        Pref.prefs.put(Pref.CUSTOM_WATERMARK_LOCATION_ON_SCREEN, WaterMarkLocation.EAST_SOUTH.getLocation());
        Pref.prefs.putDouble(Pref.CUSTOM_WATERMARK_OPACITY, 1.0);
        Pref.prefs.putBoolean(Pref.ENABLE_SCREEN_CAPTURE_CUSTOM_WATERMARK, true);
        // A custom mark set in the preferences is still skipped without allowCustomWatermark.
        assertSame(shot, Canvas.addWaterMarkToImage(shot), "the custom mark needs allowCustomWatermark");

        SignInManager.UseTrialPermissions(Set.of("removeScreenshotWatermark", "allowCustomWatermark"));
        BufferedImage marked = Canvas.addWaterMarkToImage(shot);
        // The 20×20 mark ends 10 px from the bottom-right, spanning 170–190 × 70–90, so 180,80
        // lies inside it.
        assertTrue(red(marked.getRGB(200 - 10 - 10, 100 - 10 - 10)), "the custom mark sits 10 px from the bottom-right corner");
        assertFalse(red(marked.getRGB(5, 5)));

        Pref.prefs.putBoolean(Pref.ENABLE_SCREEN_CAPTURE_CUSTOM_WATERMARK, false);
        // The settings switch turns the custom mark off even when the permission is present.
        assertSame(shot, Canvas.addWaterMarkToImage(shot), "switched off in the settings");
    }

    @Test
    void theSystemCursorNameChoosesTheCursorPicture() {
        // The system cursor name picks the shape and the flag picks the dark or light set; the
        // arrow also covers a null name.
        assertEquals(IconUtil.ICON_CRSR_DARK_TEXT, ScreenCapture.cursorIcon("xterm", true));
        assertEquals(IconUtil.ICON_CRSR_LIGHT_HAND, ScreenCapture.cursorIcon("hand2", false));
        assertEquals(IconUtil.ICON_CRSR_DARK_LOADING, ScreenCapture.cursorIcon("left_ptr_watch", true));
        assertEquals(IconUtil.ICON_CRSR_DARK_NWSE, ScreenCapture.cursorIcon("bottom_right_corner", true));
        assertEquals(IconUtil.ICON_CRSR_DARK_ARROW, ScreenCapture.cursorIcon("top_left_arrow", true));
        assertEquals(IconUtil.ICON_CRSR_DARK_ARROW, ScreenCapture.cursorIcon(null, true));
    }
}
