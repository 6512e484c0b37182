/*
 * Uploads a picture through the API, starts the signed-in app and the notification manager, then
 * views and comments on the shared link and checks that ActivityWatcher adds matching
 * notifications. ActivityWatcher is reset and checked once before the view and comment, then
 * checked again after them, and the test waits for the notifications that second check brings. The
 * notification list is read on the event thread, as notified's comment requires.
 */
package com.bellaza.atcapture.main.manager.notification;

import com.bellaza.atcapture.dao.UploadResp;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationBank;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationDao;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.constants.API;
import org.junit.jupiter.api.Test;
import standin.api.ApiServer;
import standin.api.StandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

class ActivityWatcherTest {

    /** Asked through edt: the program adds to the notification list and reads it on the event thread. */
    private static boolean notified(String title) {
        return NotificationBank.getAllNotifications().stream().map(NotificationDao::getTitle).anyMatch(title::equals);
    }

    @Test
    void bringsCommentsAndViewsIntoTheNotificationManager() throws Exception {
        StandIn.url();
        // The permissions are granted before signing in, so the session has both the notification
        // manager and screenshot uploads.
        ApiServer.grant("allowNotificationManager", "uploadScreenshot");
        StandIn.signIn();
        File png = File.createTempFile("chart", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        RestClient upload = new RestClient(API.UPLOAD_IMAGE_FILE_REMOTE_URL, ReqMethod.POST, true, true);
        upload.addParam("image", png);
        upload.addParam("title", "Quarterly chart");
        // The reply's info block is read as an UploadResp, whose short URL is the link the view
        // and comment go to.
        UploadResp shared = upload.executeSync().getInfo(UploadResp.class);

        onEdt(ATCapture::startSignedIn);
        dismissMessages();
        onEdt(NotificationManager::startNotificationManager);
        ActivityWatcher.reset();
        ActivityWatcher.check();

        // Opening the short link is the view. It must answer 200.
        assertEquals(200, StandIn.browse(shared.getShortUrl()));
        // Posts a form to the link's comments path. In the form body, + stands for a space and %3F
        // for a question mark.
        HttpURLConnection comment = (HttpURLConnection) new URL(shared.getShortUrl() + "/comments").openConnection();
        comment.setDoOutput(true);
        comment.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = comment.getOutputStream()) {
            out.write("author=Grace&text=Can+we+add+last+year%3F".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, comment.getResponseCode());

        ActivityWatcher.check();
        // Both titles use curly quotes and must match exactly. until repeats the check through edt
        // until it is true.
        until("the comment notification", edt(() -> notified("Grace commented on “Quarterly chart”")));
        until("the views notification", edt(() -> notified("“Quarterly chart” was opened")));
    }
}
