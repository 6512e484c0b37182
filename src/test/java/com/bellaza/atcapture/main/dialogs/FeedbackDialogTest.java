/*
 * Fills in and submits the feedback form after StandIn.signIn, then reads feedback.json in
 * StandIn.dir() to see what was sent. open builds the dialog on the event thread with the text
 * already typed. Each test then picks a designation and a rating or leaves them unset, clicks Send
 * Feedback, and checks the stored file and the form.
 */
package com.bellaza.atcapture.main.dialogs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

class FeedbackDialogTest {

    /** Signs in and opens the form with a subject and a comment typed in. */
    private static FeedbackDialog open(String subject, String comment) throws Exception {
        StandIn.signIn();
        // A one-slot array lets the event-thread lambda hand the dialog back, since a lambda can't
        // assign a local.
        FeedbackDialog[] dialog = new FeedbackDialog[1];
        onEdt(() -> {
            dialog[0] = FeedbackDialog.startFeedbackDialog();
            dialog[0].getSubjectField().setText(subject);
            dialog[0].getCommentArea().setText(comment);
        });
        return dialog[0];
    }

    @Test
    void sendsFeedbackWithARating() throws Exception {
        FeedbackDialog dialog = open("Scrolling capture", "Scrolling capture stitched a long page perfectly.");
        onEdt(() -> {
            // Picks the first designation when the combo can be changed; without one the form
            // refuses to send, as the second test shows.
            if (dialog.getDesignationCombo().isEnabled()) dialog.getDesignationCombo().setSelectedIndex(1);
        });
        String name = dialog.getUserNameField().getText();
        assertFalse(name.isBlank());
        // The rating button whose tooltip is "Better" is stored as rating 4.
        click(await(JButton.class, b -> "Better".equals(b.getToolTipText())));
        click(text(JButton.class, "Send Feedback"));

        // An emptied comment area marks that the send finished and the form was reset.
        until("the form to reset after sending", edt(() -> dialog.getCommentArea().getText().isEmpty()));
        // The account's name is locked in the form, so it stays for the next feedback.
        assertEquals(name, dialog.getUserNameField().getText());
        Path stored = StandIn.dir().resolve("feedback.json");
        // The stored JSON maps keys to feedback entries, and the first entry's value is read here.
        JsonObject sent = JsonParser.parseString(Files.readString(stored)).getAsJsonObject()
                .entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(4, sent.get("rating").getAsInt());
        assertEquals(name, sent.get("fullname").getAsString());
        assertEquals("Scrolling capture", sent.get("subject").getAsString());
        onEdt(dialog::dispose);
    }

    @Test
    void refusesAnUnsetDesignation() throws Exception {
        FeedbackDialog dialog = open("Colour picker", "The colour picker reads the right pixel every time.");
        Path stored = StandIn.dir().resolve("feedback.json");
        // Snapshot of the stored feedback, or an empty string when the file doesn't exist yet, so
        // an unchanged value shows nothing was sent.
        String before = Files.exists(stored) ? Files.readString(stored) : "";
        click(text(JButton.class, "Send Feedback"));

        text(JLabel.class, "Please select your designation");
        assertEquals(before, Files.exists(stored) ? Files.readString(stored) : "");
        onEdt(dialog::dispose);
    }
}
