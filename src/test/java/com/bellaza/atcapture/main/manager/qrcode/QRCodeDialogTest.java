/*
 * Exercises the QR Manager dialog: making a code of each kind and reading it back from the
 * clipboard, each form's payload rules, saving to a chosen file and to Downloads, scanning from a
 * file, the clipboard and a camera, and opening through CommandLine. QRData gives the dialog its
 * start data. The camera is a PictureCameraDriver that shows the picture named by its PICTURE
 * property. The helpers run every component access through edt, which works on the event thread
 * and hands the result or exception back to the test thread. until repeats a check through edt,
 * and all, button, field and result find components by type and property.
 */
package com.bellaza.atcapture.main.manager.qrcode;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.CommandLine;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.manager.qrcode.pojo.QRData;
import com.bellaza.atcapture.utilities.QRUtil;
import com.bellaza.atcapture.utilities.trial.Trial;
import com.github.sarxos.webcam.Webcam;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.camera.PictureCameraDriver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QRCodeDialogTest {

    @TempDir
    File dir;

    private static Set<String> before;

    @BeforeAll
    static void allowQrCodes() {
        // Trial permissions are used for the whole class, and the previous set is put back after
        // all tests.
        before = SignInManager.getPermissions();
        SignInManager.UseTrialPermissions(Trial.PERMISSIONS);
    }

    @AfterAll
    static void restore() {
        SignInManager.UseTrialPermissions(before);
    }

    @AfterEach
    void closeDialog() throws Exception {
        // Disposes every window after each test, including file choosers and message boxes, so
        // lookups in the next test only find new windows.
        edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }

    static <T> T edt(Callable<T> task) throws Exception {
        // One-element arrays carry the result and the exception out of the lambda, which cannot
        // assign to local variables. Checked and runtime exceptions are rethrown on the test
        // thread. Errors such as failed assertions come back from invokeAndWait wrapped in
        // InvocationTargetException.
        Object[] out = new Object[1];
        Exception[] failed = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { out[0] = task.call(); } catch (Exception e) { failed[0] = e; }
        });
        if (failed[0] != null) throw failed[0];
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    static void until(BooleanSupplier done, long ms) throws Exception {
        // Checks on the event thread every 50 ms and fails with "timed out" once the deadline
        // passes. With 5000 ms that is about 100 checks.
        long end = System.currentTimeMillis() + ms;
        while (!edt(done::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Recursive and depth first. The predicate is tested only on components of the given type, but
     * every container is searched.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(all(k, type, test));
        }
        return found;
    }

    static AbstractButton button(Container root, String textOrTip) {
        // Matches on the button's text or its tooltip and returns the first visible match. Buttons
        // of a form that is not shown are skipped, and orElseThrow fails when none is visible.
        return all(root, AbstractButton.class, b -> textOrTip.equals(b.getText()) || textOrTip.equals(b.getToolTipText()))
            .stream().filter(Component::isShowing).findFirst().orElseThrow();
    }

    static JTextField field(Container root, String placeholder) {
        // Finds the field by its placeholder client property. get(0) throws when no field has that
        // placeholder.
        return all(root, JTextField.class, f -> placeholder.equals(f.getClientProperty("JTextField.placeholderText")))
            .get(0);
    }

    static JTextArea result(Container root) {
        // The scan result is taken to be the first text area that cannot be edited. The Text
        // form's area is editable, which tells the two apart.
        return all(root, JTextArea.class, a -> !a.isEditable()).get(0);
    }

    static File qrFile(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Writes the text as a 300 by 300 QR picture in PNG format.
        ImageIO.write(QRUtil.generateQRcode(text, 300, 300), "png", f);
        return f;
    }

    static String clipboardCode() throws Exception {
        // The copy button puts a picture on the clipboard, and this decodes it back to the text it
        // holds.
        Image img = (Image) Screens.clipboard(DataFlavor.imageFlavor);
        return QRUtil.readQRcode((BufferedImage) img);
    }

    static String clipboardText() throws Exception {
        return (String) Screens.clipboard(DataFlavor.stringFlavor);
    }

    static void click(Container root, String textOrTip) throws Exception {
        edt(() -> { button(root, textOrTip).doClick(); return null; });
    }

    /** Copies the code shown and reads the copy back. */
    static String copied(QRCodeDialog d) throws Exception {
        click(d, "Copy the QR code");
        return clipboardCode();
    }

    /** Fills one kind's form, waits for the live code and reads its copy. */
    private static String made(QRCodeDialog d, String kind, Runnable fill) throws Exception {
        // Switches to the kind and fills its fields in one event-thread task. A fixed 500 ms pause
        // follows before copying.
        edt(() -> { button(d, kind).doClick(); fill.run(); return null; });
        Thread.sleep(500);
        return copied(d);
    }

    @Test
    void createsEachKindOfCodeAndCopiesIt() throws Exception {
        File notes = new File(dir, "notes.txt");
        Files.writeString(notes.toPath(), "line one\nline two");
        QRCodeDialog d = edt(() -> QRCodeDialog.startQRCodeDialog(new QRData(1, 2, notes.getPath())));
        // The start data is a file path, and the copied code holds the file's text, including its
        // newline.
        assertEquals("line one\nline two", copied(d));
        assertEquals("Meet at 10", made(d, "Text",
            () -> all(d, JTextArea.class, JTextArea::isEditable).get(0).setText("Meet at 10")));
        assertEquals("https://example.com/a", made(d, "Link", () -> field(d, "https://example.com").setText("example.com/a")));
        // Semicolons and colons in the name and password are escaped with a backslash, and the
        // payload ends with ";;".
        assertEquals("WIFI:T:WPA;S:Cafe\\;Guest;P:pa\\:ss;;", made(d, "Wi-Fi", () -> {
            field(d, "Network name").setText("Cafe;Guest");
            field(d, "Password").setText("pa:ss");
        }));
        // In the subject, the space becomes %20 and & becomes %26.
        assertEquals("mailto:ann@example.com?subject=Hi%20%26%20goodbye", made(d, "E-mail", () -> {
            field(d, "name@example.com").setText("ann@example.com");
            field(d, "Subject (optional)").setText("Hi & goodbye");
        }));
    }

    @Test
    void dataFormsFollowTheirRules() throws Exception {
        QRCodeDialog d = edt(() -> QRCodeDialog.startQRCodeDialog(new QRData()));
        edt(() -> {
            button(d, "Wi-Fi").doClick();
            assertNull(d.payload(), "no network name, no code");
            // Backslash, comma and double quote are each escaped with a backslash: a\b,"c" becomes
            // a\\b\,\"c\".
            field(d, "Network name").setText("a\\b,\"c\"");
            field(d, "Password").setText("key");
            JComboBox<?> security = all(d, JComboBox.class, c -> true).get(0);
            security.setSelectedIndex(1);
            // The first combo box is the security choice. Index 1 gives WEP here, and index 2
            // gives nopass, which drops the password part.
            assertEquals("WIFI:T:WEP;S:a\\\\b\\,\\\"c\\\";P:key;;", d.payload());
            security.setSelectedIndex(2);
            assertEquals("WIFI:T:nopass;S:a\\\\b\\,\\\"c\\\";;", d.payload());

            button(d, "E-mail").doClick();
            field(d, "name@example.com").setText(" ann@example.com ");
            // Surrounding spaces are trimmed, and an empty subject adds no query.
            assertEquals("mailto:ann@example.com", d.payload());

            button(d, "Link").doClick();
            field(d, "https://example.com").setText("ftp://files.example.com");
            assertEquals("ftp://files.example.com", d.payload());

            button(d, "Text").doClick();
            // A fresh dialog's Text form is blank, so there is no payload.
            assertNull(d.payload(), "blank text, no code");
            return null;
        });
    }

    @Test
    void savesTheCodeToAFileAndToDownloads() throws Exception {
        QRCodeDialog d = edt(() -> QRCodeDialog.startQRCodeDialog(new QRData(1, 1, "Saved code")));
        File target = new File(dir, "saved.png");
        // invokeLater is used because the file chooser is modal and blocks the event-thread task
        // that opens it. invokeAndWait would not return until the chooser closed.
        SwingUtilities.invokeLater(() -> button(d, "Save as a picture\u2026").doClick());
        // Takes the newest window to be the chooser's dialog and waits until a JFileChooser inside
        // it is showing.
        until(() -> !all(Window.getWindows()[Window.getWindows().length - 1], JFileChooser.class, c -> c.isShowing()).isEmpty(), 5000);
        edt(() -> {
            JFileChooser chooser = all(Window.getWindows()[Window.getWindows().length - 1], JFileChooser.class, c -> true).get(0);
            chooser.setSelectedFile(target);
            chooser.approveSelection();
            return null;
        });
        until(target::isFile, 5000);
        assertEquals("Saved code", QRUtil.readQRcode(target.getPath()));

        String home = System.getProperty("user.home");
        File downloads = new File(dir, "Downloads");
        downloads.mkdirs();
        try {
            // Points user.home at the temporary folder, so Downloads resolves to the folder made
            // above. The finally block restores it even if the click fails.
            System.setProperty("user.home", dir.getPath());
            click(d, "Save to Downloads");
        } finally {
            System.setProperty("user.home", home);
        }
        File[] saved = downloads.listFiles();
        // Exactly one file must land in Downloads, and it must decode to the same text.
        assertEquals(1, saved.length);
        assertEquals("Saved code", QRUtil.readQRcode(saved[0].getPath()));
    }

    @Test
    void scansAFileTheClipboardAndTheCamera() throws Exception {
        File code = qrFile(dir, "link.png", "https://example.com/scan");
        QRCodeDialog d = edt(() -> QRCodeDialog.startQRCodeDialog(new QRData(2, 2, code.getPath())));
        // Given a picture file, the dialog shows the decoded text as soon as it has been started.
        assertEquals("https://example.com/scan", edt(() -> result(d).getText()));
        // The open-link button is enabled only for decoded text that is a link. The pasted case
        // below checks the opposite.
        assertTrue(edt(() -> button(d, "Open the link").isEnabled()));
        click(d, "Copy the text");
        assertEquals("https://example.com/scan", clipboardText());

        BufferedImage pasted = QRUtil.generateQRcode("pasted", 200, 200);
        // Puts a QR picture on the system clipboard, wrapped in CopyImg, before pasting it.
        Screens.onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new com.bellaza.atcapture.utilities.CopyImg(pasted), null));
        click(d, "Paste a picture (Ctrl+V)");
        assertEquals("pasted", edt(() -> result(d).getText()));
        assertFalse(edt(() -> button(d, "Open the link").isEnabled()), "plain text is no link to open");

        // The camera driver shows this picture. Camera scans get 15 seconds, more than the other
        // waits.
        System.setProperty(PictureCameraDriver.PICTURE, qrFile(dir, "camera.png", "seen by the camera").getPath());
        Webcam.setDriver(new PictureCameraDriver());
        click(d, "Scan with the camera");
        until(() -> "seen by the camera".equals(result(d).getText()), 15000);
    }

    /** The open QR Manager once it holds the data handed in. */
    private static QRCodeDialog opened(Object data) throws Exception {
        // Waits until the single open dialog is showing and holds exactly this data.
        // Objects.equals lets null data match, which the last case below uses.
        until(() -> QRCodeDialog.getQRCodeDialog() != null && QRCodeDialog.getQRCodeDialog().isShowing()
            && java.util.Objects.equals(data, QRCodeDialog.getQRCodeDialog().getQrData().getData()), 5000);
        return QRCodeDialog.getQRCodeDialog();
    }

    @Test
    void commandLineMakesAndScansCodes() throws Exception {
        // The words after --qr are joined with spaces into the code's text.
        CommandLine.handle(new String[]{"--qr", "from", "the", "shell"});
        assertEquals("from the shell", copied(opened("from the shell")));

        File notes = new File(dir, "todo.txt");
        Files.writeString(notes.toPath(), "milk, eggs");
        CommandLine.handle(new String[]{"--qr", notes.getPath()});
        // A file path given on the command line is stored as its absolute path, and the code holds
        // the file's text.
        assertEquals("milk, eggs", copied(opened(notes.getAbsolutePath())));

        File code = qrFile(dir, "shell.png", "scanned from the shell");
        CommandLine.handle(new String[]{"--scan", code.getPath()});
        QRCodeDialog d = opened(code.getAbsolutePath());
        assertEquals("scanned from the shell", edt(() -> result(d).getText()));

        System.setProperty(PictureCameraDriver.PICTURE, qrFile(dir, "cam.png", "camera via the shell").getPath());
        Webcam.setDriver(new PictureCameraDriver());
        CommandLine.handle(new String[]{"--scan"});
        // A bare --scan opens the dialog with "camera" as its data and scans from the camera
        // driver.
        QRCodeDialog cam = opened("camera");
        until(() -> "camera via the shell".equals(result(cam).getText()), 15000);

        edt(() -> { cam.dispose(); return null; });
        // Once disposed, getQRCodeDialog returns null. After that, qr-manager opens a new dialog
        // with no data.
        until(() -> QRCodeDialog.getQRCodeDialog() == null, 5000);
        CommandLine.handle(new String[]{"qr-manager"});
        assertNull(opened(null).getQrData().getData());
    }

    @Test
    void scanningWithNoCameraSaysSo() throws Exception {
        // With no picture set, the driver offers no camera, and the scan shows a message box whose
        // text starts with "No camera was found".
        System.clearProperty(PictureCameraDriver.PICTURE);
        Webcam.setDriver(new PictureCameraDriver());
        CommandLine.handle(new String[]{"--scan"});
        until(() -> java.util.Arrays.stream(Window.getWindows())
            .anyMatch(w -> w.isShowing() && !all(w, JOptionPane.class, p -> true).isEmpty()), 10000);
        String message = edt(() -> java.util.Arrays.stream(Window.getWindows()).filter(Window::isShowing)
            .flatMap(w -> all(w, JOptionPane.class, p -> true).stream()).findFirst().orElseThrow().getMessage().toString());
        assertTrue(message.startsWith("No camera was found"), message);
    }
}
