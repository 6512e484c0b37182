/*
 * Opens the image editor on a picture drawn with an e-mail line and a card-number line, then
 * drives its text-recognition buttons and reads what they show. The atcapture.ocr property names
 * the recognition program, and trial permissions are used for the whole class and swapped back at
 * the end. Every window is disposed after each test. All component lookups run on the event thread
 * through await, which repeats a probe until it returns something other than null.
 */
package com.bellaza.atcapture.main.imageeditor;

import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.utilities.trial.Trial;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageEditorOcrTest {

    private static Set<String> before;

    @BeforeAll
    static void setUp() {
        // A path already given from outside wins. Otherwise the atocr program under
        // stubs/standin/ocr is used, resolved against the working directory.
        if (System.getProperty("atcapture.ocr") == null)
            System.setProperty("atcapture.ocr", new File("stubs/standin/ocr/atocr").getAbsolutePath());
        // Keeps the current permission set so restore can put it back after the trial permissions.
        before = SignInManager.getPermissions();
        SignInManager.UseTrialPermissions(Trial.PERMISSIONS);
    }

    @AfterAll
    static void restore() {
        SignInManager.UseTrialPermissions(before);
    }

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    /**
     * Searches depth first, adding a parent before its children. A component that matches and is
     * also a container is searched as well.
     */
    private static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(all(k, type));
        }
        return found;
    }

    /** Waits for something to show on the EDT, checking every 100 ms for up to 20 s. */
    private static <T> T await(java.util.function.Supplier<T> probe) throws Exception {
        AtomicReference<T> seen = new AtomicReference<>();
        // Up to 200 tries with 100 ms pauses gives about 20 seconds. The probe runs on the event
        // thread each time, and the loop stops at the first non-null result.
        for (int n = 0; n < 200 && seen.get() == null; n++) {
            SwingUtilities.invokeAndWait(() -> seen.set(probe.get()));
            if (seen.get() == null) Thread.sleep(100);
        }
        assertTrue(seen.get() != null, "timed out");
        return seen.get();
    }

    /** Opens the editor on a picture with an e-mail address and a card number, its smart tools on the Edit tab. */
    private static ImageEditor openOnText() throws Exception {
        // A white 900 by 200 picture with black 28-point text on baselines 60 and 140, so the two
        // lines sit well apart for recognition.
        BufferedImage picture = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 900, 200);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("Contact jane.doe@example.com today", 20, 60);
        g.drawString("Card 4111 1111 1111 1111", 20, 140);
        g.dispose();
        // Opens the editor without waiting for it to show. The search that follows returns the
        // first visible ImageEditor window.
        ImageEditor.open(picture, "shot.png", null);
        ImageEditor editor = await(() -> Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof ImageEditor && w.isShowing()).map(w -> (ImageEditor) w).findFirst().orElse(null));
        return editor;
    }

    private static void click(ImageEditor editor, String text) throws Exception {
        // The button is clicked only once it is found. The probe then returns it, so await stops
        // and the click is never repeated.
        await(() -> all(editor, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
            .map(b -> { b.doClick(); return b; }).orElse(null));
    }

    @Test
    void copyTextShowsTheTextOfThePicture() throws Exception {
        ImageEditor editor = openOnText();
        click(editor, "Copy text");
        // The recognized text is looked for in any other visible window, in its first text area
        // that is not blank.
        String text = await(() -> Arrays.stream(Window.getWindows())
            .filter(w -> w.isShowing() && w != editor).flatMap(w -> all((Container) w, JTextArea.class).stream())
            .map(JTextArea::getText).filter(t -> !t.isBlank()).findFirst().orElse(null));
        // The two drawn lines must come back in order with a newline between them. Only the start
        // of the card line is checked.
        assertTrue(text.startsWith("Contact jane.doe@example.com today\nCard 4111"), text);
    }

    @Test
    void hideSensitiveInfoBlursWhatItFinds() throws Exception {
        ImageEditor editor = openOnText();
        click(editor, "Hide sensitive info");
        String status = await(() -> all(editor, JLabel.class).stream().map(JLabel::getText)
            .filter(t -> t != null && t.startsWith("Hid ")).findFirst().orElse(null));
        // The exact wording fixes the counts: one e-mail address and one card number found in the
        // picture.
        assertEquals("Hid 1 e-mail address and 1 card number. Each one can be moved or removed.", status);
    }
}
