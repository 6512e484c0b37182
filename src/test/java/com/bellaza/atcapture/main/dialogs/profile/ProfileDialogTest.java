/*
 * Exercises the profile window against StandIn after signing in once for the class: it replaces
 * the photo through a file chooser and edits fields through the update form. Each test opens
 * ProfileDialog on the event thread, finds controls by their text, and checks what SignInManager
 * holds afterwards. The second test also checks what the service returns. closeWindows disposes
 * only the profile windows.
 */
package com.bellaza.atcapture.main.dialogs.profile;

import com.bellaza.atcapture.dao.MeDao;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.views.ATComboBox;
import com.bellaza.atcapture.views.ATPhoneNumber;
import com.bellaza.atcapture.views.ATValidatorInputField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

class ProfileDialogTest {

    @BeforeAll
    static void signedIn() throws Exception {
        StandIn.signIn();
    }

    @AfterEach
    void closeWindows() {
        onEdt(() -> {
            // Only the two profile window types are disposed; other windows stay open.
            for (Window w : Window.getWindows()) if (w instanceof ProfileDialog || w instanceof ProfileFormDialog) w.dispose();
        });
    }

    @Test
    void changesThePhoto() throws Exception {
        onEdt(ProfileDialog::new);
        // Finding a label with the signed-in user's name confirms that the window shows this
        // account.
        text(JLabel.class, SignInManager.getSignUserName());
        File photo = File.createTempFile("avatar", ".png");
        // A tiny 3 × 2 PNG; its bytes are later compared with what the avatar URL serves.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", photo);

        click(text(JLabel.class, "Change photo"));
        JFileChooser chooser = await(JFileChooser.class, c -> true);
        // The file is chosen and approved later on the event thread, while this thread goes on to
        // wait for the stored avatar.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(photo);
            chooser.approveSelection();
        });

        // The avatar in the sign-in data is awaited until it is no longer null.
        until("the new photo to be stored", () -> SignInManager.getSignInData().getAvatar() != null);
        String avatar = SignInManager.getSignInData().getAvatar();
        assertTrue(avatar.startsWith(StandIn.url()));
        try (InputStream in = new URL(avatar).openStream()) {
            // The served bytes must equal the file byte for byte.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    void updatesTheProfileFields() throws Exception {
        onEdt(ProfileDialog::new);
        click(text(JButton.class, "Update Information"));
        ProfileFormDialog form = (ProfileFormDialog) await(java.awt.Component.class, c -> c instanceof ProfileFormDialog);
        List<ATValidatorInputField> fields = all(form, ATValidatorInputField.class);
        // The mobile number is made as long as the selected country's length, e.g. 10 nines for a
        // length of 10.
        int digits = all(form, ATPhoneNumber.class).get(0).getCountryObj().getLength();
        onEdt(() -> {
            // Fields are set by position: 0 is the name, 2 the mobile number and 3 the address.
            fields.get(0).setValue("Ada Lovelace");
            fields.get(2).setValue("9".repeat(digits));
            fields.get(3).setValue("12 Analytical Way");
            all(form, ATComboBox.class).get(0).getComboBox().setSelectedIndex(2);
        });
        click(text(JButton.class, "Update Now"));

        assertEquals("Your profile was updated.", answer(null));
        text(JLabel.class, "Ada Lovelace");
        MeDao stored = SignInManager.getSignInData();
        assertEquals("Ada Lovelace", stored.getName());
        assertEquals("12 Analytical Way", stored.getAddress());
        // A fresh call to the profile endpoint shows what the service stored, apart from the local
        // copy in SignInManager.
        MeDao served = new RestClient(API.ME_CALL_URL, ReqMethod.GET, true).executeSync().getInfo(MeDao.class);
        assertEquals("Ada Lovelace", served.getName());
        assertEquals("9".repeat(digits), served.getMobile());
        // The dial code and designation are compared between the local and served data, since the
        // values the form picks are not known here.
        assertEquals(served.getDailCode(), stored.getDailCode());
        assertEquals(stored.getDesignation(), served.getDesignation());
    }
}
