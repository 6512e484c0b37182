/*
 * Checks the capture library window against an account on StandIn: listing, search, the kind and
 * tag filters, copying a link, moving a picture to a group, and reopening it in the editor.
 * captures runs once before all tests and uses RestClient to create a group and two captures whose
 * titles start with "Zebra". rows can then pick those captures out from anything else the account
 * holds. Each test opens the window with showLibrary and polls through OnScreen.waitFor until the
 * list shows the expected rows. close disposes every window afterwards.
 */
package com.bellaza.atcapture.main.dialogs.library;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.dao.DD;
import com.bellaza.atcapture.main.dialogs.uploader.OnScreen;
import com.bellaza.atcapture.main.imageeditor.ImageEditor;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.dao.Resp;

import java.awt.Component;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LibraryDialogTest {

    /**
     * The group created in captures; the move test matches it by name in the menu and by id in the
     * group combo.
     */
    private static DD group;

    @BeforeAll
    static void captures() throws Exception {
        // Grants the permissions that the upload, short-link and group calls need before signing
        // in.
        OnScreen.signIn("uploadScreenshot", "createShortUrl", "createGroup", "uploadByGroups");
        RestClient newGroup = new RestClient(API.CREATE_GROUP_URL, ReqMethod.POST, true);
        // nanoTime makes the group name unique across runs, so matching the menu item by name
        // finds only this group.
        newGroup.addParam("name", "Invoices " + System.nanoTime());
        newGroup.addParam("status", "ACTIVE");
        group = newGroup.executeSync().getInfo(DD.class);

        File png = File.createTempFile("shot-", ".png");
        // A blank 30 × 20 PNG in a temp file is uploaded; its title and tag are what the search
        // and tag filter look for.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        RestClient image = new RestClient(API.UPLOAD_IMAGE_FILE_REMOTE_URL, ReqMethod.POST, true, true);
        image.addParam("image", png);
        image.addParam("title", "Zebra invoice total wrong");
        image.addParam("tags", "zebra-bug");
        // executeSync returns once the call ends, so both captures exist before any test opens the
        // window.
        assertTrue(image.executeSync().isStatusOk());
        RestClient link = new RestClient(API.CREATE_SHORT_URL, ReqMethod.POST, true);
        link.addParam("url", "https://example.org/zebra");
        link.addParam("title", "Zebra release notes");
        assertTrue(link.executeSync().isStatusOk());
    }

    @AfterEach
    void close() throws Exception {
        for (Window w : Window.getWindows()) SwingUtilities.invokeAndWait(w::dispose);
    }

    private static LibraryDialog library() {
        // The first visible library window, or null when none is open yet.
        return (LibraryDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof LibraryDialog && w.isVisible()).findFirst().orElse(null);
    }

    /** The titles of the captures the window lists. */
    private static List<String> rows() {
        LibraryDialog library = library();
        // Returning an empty list while the window is absent lets waitFor keep polling.
        if (library == null) return List.of();
        return OnScreen.texts(library).stream().filter(t -> t.startsWith("Zebra")).collect(Collectors.toList());
    }

    private static JPanel row(String title) {
        // A row is a panel named "capture" that shows the title anywhere inside it.
        return OnScreen.find(library(), JPanel.class, p -> "capture".equals(p.getName()) && OnScreen.texts(p).contains(title));
    }

    private static void click(Component in, String text) throws Exception {
        // Throws when no button with that text exists in the component, which fails the test.
        SwingUtilities.invokeAndWait(() -> OnScreen.find((java.awt.Container) in, JButton.class, b -> text.equals(b.getText())).doClick());
    }

    @Test
    void listsSearchesAndFiltersTheAccountsCaptures() throws Exception {
        Theme.install(); // the program's faces, which the filter row has to fit
        SwingUtilities.invokeAndWait(LibraryDialog::showLibrary);
        // containsAll accepts the two captures in any order.
        OnScreen.waitFor(() -> rows().containsAll(List.of("Zebra invoice total wrong", "Zebra release notes")));

        JTextField search = OnScreen.find(library(), JTextField.class, f -> true);
        SwingUtilities.invokeAndWait(() -> search.setText("release"));
        OnScreen.waitFor(() -> rows().equals(List.of("Zebra release notes")));
        // Lower-case "zebra" still has to list both titles.
        SwingUtilities.invokeAndWait(() -> search.setText("zebra"));
        OnScreen.waitFor(() -> rows().size() == 2);

        JComboBox<?> kind = OnScreen.find(library(), JComboBox.class, c -> "All kinds".equals(c.getItemAt(0)));
        // "Pictures" keeps only the uploaded image and drops the short link.
        SwingUtilities.invokeAndWait(() -> kind.setSelectedItem("Pictures"));
        OnScreen.waitFor(() -> rows().equals(List.of("Zebra invoice total wrong")));
        SwingUtilities.invokeAndWait(() -> kind.setSelectedIndex(0));

        JComboBox<?> tag = OnScreen.find(library(), JComboBox.class, c -> "All tags".equals(c.getItemAt(0)));
        // The wait lasts until tags are present beyond the "All tags" entry.
        OnScreen.waitFor(() -> tag.getItemCount() > 1);
        JButton reload = OnScreen.find(library(), JButton.class, b -> "Reload".equals(b.getText()));
        // The visible part of Reload must equal the whole button, so the filter row may not clip
        // it.
        SwingUtilities.invokeAndWait(() -> assertEquals(reload.getSize(), reload.getVisibleRect().getSize()));
        SwingUtilities.invokeAndWait(() -> tag.setSelectedItem("zebra-bug"));
        OnScreen.waitFor(() -> rows().equals(List.of("Zebra invoice total wrong")));
        SwingUtilities.invokeAndWait(() -> tag.setSelectedIndex(0));
        OnScreen.waitFor(() -> rows().size() == 2);
    }

    @Test
    void copiesMovesToAGroupAndEditsAgain() throws Exception {
        SwingUtilities.invokeAndWait(LibraryDialog::showLibrary);
        OnScreen.waitFor(() -> row("Zebra invoice total wrong") != null);

        click(row("Zebra release notes"), "Copy link");
        String copied = (String) Screens.clipboard(DataFlavor.stringFlavor);
        Resp captures = new RestClient(API.API_URL + "my-captures?search=release", ReqMethod.GET, true).executeSync();
        // The copied link must equal the short_url the service reports for the first capture
        // matching "release".
        assertEquals(captures.getList().get(0).getAsJsonObject().get("short_url").getAsString(), copied);

        // The ⋯ menu puts the picture in the group; the group filter then finds it.
        JComboBox<?> groups = OnScreen.find(library(), JComboBox.class, c -> "Group".equals(c.getAccessibleContext().getAccessibleName()));
        OnScreen.waitFor(() -> groups.getItemCount() > 1);
        SwingUtilities.invokeAndWait(() -> {
            // doClick opens the menu within this same event-thread task, so every window is
            // searched for "Move to group" right after it, and the group item is clicked before
            // anything else runs.
            OnScreen.find(row("Zebra invoice total wrong"), JButton.class, b -> "More actions".equals(b.getAccessibleContext().getAccessibleName())).doClick();
            JMenu move = Arrays.stream(Window.getWindows()).map(w -> OnScreen.find(w, JMenu.class, m -> "Move to group".equals(m.getText())))
                    .filter(m -> m != null).findFirst().orElseThrow();
            Arrays.stream(move.getMenuComponents()).map(c -> (JMenuItem) c).filter(i -> i.getText().equals(group.getName())).findFirst().orElseThrow().doClick();
        });
        // row returns null when no panel matches, so that is checked before its texts are read.
        OnScreen.waitFor(() -> row("Zebra invoice total wrong") != null
                && OnScreen.texts(row("Zebra invoice total wrong")).stream().anyMatch(t -> t.contains(group.getName())));
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < groups.getItemCount(); i++)
                if (((DD) groups.getItemAt(i)).getId().equals(group.getId())) groups.setSelectedIndex(i);
        });
        OnScreen.waitFor(() -> rows().equals(List.of("Zebra invoice total wrong")));

        click(row("Zebra invoice total wrong"), "Edit again");
        // Passes once Edit again has opened a visible ImageEditor.
        OnScreen.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ImageEditor && w.isVisible()));
    }
}
