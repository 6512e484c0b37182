package com.bellaza.atcapture.main.manager.uploads;

import com.bellaza.atcapture.dao.UploadResp;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.restclient.ChunkedUploader;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.syswatcher.Watcher;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.bellaza.atcapture.utilities.offline.ActivityJournal;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * The offline upload queue: uploads made while the network is down are parked
 * on disk and flushed (oldest-first) by a timer once it's back. Each item
 * is a folder under {@code %LOCALAPPDATA%/ATCapture/upload-queue/}:
 * {@code meta.json} (kind, file path for videos, saved form fields) plus, for
 * images, {@code image.png}. Short links queue too; videos are queued by
 * their file path only.
 *
 * An item is removed once it was delivered (a 2xx with upload info) or failed
 * permanently. A 5xx, a 401 or a {@code NetworkException} keeps the item for
 * the next pass; other failure responses delete it and show a toast.
 */
public final class UploadQueue {

    private static final int EVERY_SECONDS = 60;
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static ScheduledExecutorService timer;
    private UploadQueue() {}

    public static Path dir() {
        String base = System.getenv("LOCALAPPDATA");
        // Falls back to the home folder when LOCALAPPDATA is unset or blank.
        if (base == null || base.isBlank()) base = System.getProperty("user.home");
        return Paths.get(base, "ATCapture", "upload-queue");
    }

    /** Parks a screenshot upload. */
    public static boolean enqueueImage(BufferedImage image, Map<String, Object> fields) {
        try {
            Path item = newItem();
            // The image is written before meta.json. Only folders with a meta.json are counted or
            // sent, so a half-written item is skipped rather than sent.
            ImageIO.write(image, "png", item.resolve("image.png").toFile());
            writeMeta(item, "image", null, fields);
            return true;
        } catch (Exception ex) {
            SweetAlert.log(ex);
            return false;
        }
    }

    /** Parks a short-link request. */
    public static boolean enqueueShortLink(Map<String, Object> fields) {
        try {
            writeMeta(newItem(), "link", null, fields);
            return true;
        } catch (Exception ex) {
            SweetAlert.log(ex);
            return false;
        }
    }

    /** Parks a recording by pointer — the file is left exactly where it is. */
    public static boolean enqueueVideo(File videoFile, Map<String, Object> fields) {
        try {
            // A missing recording is not queued at all and the caller gets false.
            if (videoFile == null || !videoFile.isFile()) return false;
            writeMeta(newItem(), "video", videoFile.getAbsolutePath(), fields);
            return true;
        } catch (Exception ex) {
            SweetAlert.log(ex);
            return false;
        }
    }

    private static Path newItem() throws Exception {
        // The 8 UUID characters after the stamp keep two items queued in the same millisecond in
        // separate folders.
        Path item = dir().resolve(System.currentTimeMillis() + "-"
                + UUID.randomUUID().toString().substring(0, 8));
        Files.createDirectories(item);
        return item;
    }

    private static void writeMeta(Path item, String kind, String videoFile,
                                  Map<String, Object> fields) throws Exception {
        JsonObject meta = new JsonObject();
        meta.addProperty("kind", kind);
        if (videoFile != null) meta.addProperty("file", videoFile);
        meta.addProperty("created", System.currentTimeMillis());
        // Owner guard: only this account may upload the item. Checked again at flush time.
        String who = SignInManager.getSignUserId();
        if (who != null) meta.addProperty("account", who);
        JsonObject form = new JsonObject();
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            // access_password is never written to disk.
            if (f.getValue() == null || "access_password".equals(f.getKey())) continue;
            form.addProperty(f.getKey(), String.valueOf(f.getValue()));
        }
        // Idempotency key, so a re-sent item can be recognised.
        if (!form.has("local_id")) form.addProperty("local_id", java.util.UUID.randomUUID().toString());
        // happened_at: client time (ISO-8601 UTC) of when the item was queued.
        form.addProperty("happened_at", java.time.Instant.now().toString());
        // Marks the upload as coming from the offline queue.
        form.addProperty("offline", "1");
        meta.add("fields", form);
        Files.writeString(item.resolve("meta.json"), meta.toString(), StandardCharsets.UTF_8);
    }

    /** True when this item belongs to someone other than the logged-in account.
     *  It's kept on disk for its owner and never sent. */
    private static boolean someoneElses(Path item) {
        try {
            com.google.gson.JsonObject meta = com.google.gson.JsonParser.parseString(
                    Files.readString(item.resolve("meta.json"))).getAsJsonObject();
            // Items with no account are sent by whoever is signed in. A meta.json that cannot be
            // read also counts as this account's.
            if (!meta.has("account") || meta.get("account").isJsonNull()) return false; // items without an owner
            return !meta.get("account").getAsString().equals(SignInManager.getSignUserId());
        } catch (Exception ex) { return false; }
    }

    /** Parked items this account will flush (own and unowned items only;
     *  someone else's are not counted). */
    public static int pendingCount() {
        try (DirectoryStream<Path> items = Files.newDirectoryStream(dir())) {
            int n = 0;
            for (Path item : items) {
                if (Files.isRegularFile(item.resolve("meta.json")) && !someoneElses(item)) n++;
            }
            return n;
        } catch (Exception ex) {
            // A missing queue folder, or any other error, reads as nothing pending.
            return 0;
        }
    }

    /** Call once at startup. First flush after 20 seconds, then a minute after each pass. */
    public static synchronized void start() {
        // Later calls are no-ops. The method is synchronized so two callers cannot both create a
        // timer.
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "atc-upload-queue");
            // A daemon thread, so the queue never keeps the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
        // Fixed delay counts from the end of each pass, so a long upload never causes passes to
        // start back to back.
        timer.scheduleWithFixedDelay(UploadQueue::drain, 20, EVERY_SECONDS, TimeUnit.SECONDS);
    }

    /** One flush pass — the timer's work, callable directly as well. */
    public static void drain() {
        // Only one pass runs at a time, whether it comes from the timer or a direct call. A second
        // caller returns at once and does not wait for the running pass.
        if (!running.compareAndSet(false, true)) return; // a pass is already running
        try {
            // Items stay parked while nobody is signed in, because ownership is checked against
            // the current account.
            if (!SignInManager.isLoggedIn()) return; // account-bound: hold until login
            if (!Watcher.isInternetAvailable()) return;
            // Flush offline activity too.
            ActivityJournal.sync();
            List<Path> items = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir())) {
                for (Path item : ds) {
                    if (Files.isRegularFile(item.resolve("meta.json")) && !someoneElses(item)) items.add(item);
                }
            } catch (java.nio.file.NoSuchFileException none) {
                return; // queue dir not created yet — nothing parked
            }
            // Filenames start with the epoch-ms stamp → lexicographic == oldest-first.
            Collections.sort(items);
            for (Path item : items) {
                // The pass stops at the first item that must wait, so newer items never go out
                // ahead of an older one.
                if (!send(item)) return; // try again next tick
            }
        } catch (Exception ex) {
            SweetAlert.log(ex);
        } finally {
            // Runs on every early return too, so the next pass is never locked out.
            running.set(false);
        }
    }

    /** @return true when the item is settled and has been deleted (success OR
     *  permanent failure), false when it must wait. */
    private static boolean send(Path item) {
        try {
            String meta = Files.readString(item.resolve("meta.json"));
            String kind;
            String file;
            Map<String, Object> fields = new LinkedHashMap<>();
            try {
                JsonObject parsed = com.google.gson.JsonParser.parseString(meta).getAsJsonObject();
                kind = parsed.get("kind").getAsString();
                file = "video".equals(kind) ? parsed.get("file").getAsString() : null;
                for (Map.Entry<String, com.google.gson.JsonElement> f
                        : parsed.getAsJsonObject("fields").entrySet()) {
                    fields.put(f.getKey(), f.getValue().getAsString());
                }
            } catch (RuntimeException bad) {
                // A malformed meta.json can never be sent, so the item is dropped, its screenshot
                // rescued first, and the pass goes on to newer items.
                SweetAlert.log(bad);
                String rescued = rescue(item);
                deleteItem(item);
                notify("A queued upload couldn\u2019t be sent", "Its saved details could not be read." + rescued, null);
                return true;
            }

            Resp resp;
            if ("link".equals(kind)) {
                RestClient request = new RestClient(API.CREATE_SHORT_URL, ReqMethod.POST, true);
                fields.forEach(request::addParam);
                resp = request.executeSync(); // queue is a background thread — executeSync is right
            } else if ("video".equals(kind)) {
                File video = new File(file);
                // Deleting the item and returning true lets the pass go on to the next item.
                if (!video.isFile()) {
                    // The user moved/deleted the recording — nothing to send.
                    deleteItem(item);
                    notify("A queued recording is gone", "It was moved or deleted before it could be uploaded.", null);
                    return true;
                }
                try {
                    // Chunked upload first.
                    resp = ChunkedUploader.upload(video, fields, null, new java.util.concurrent.atomic.AtomicBoolean(false));
                } catch (ChunkedUploader.NotSupported noChunks) {
                    // Fallback: plain multipart upload.
                    RestClient request = new RestClient(API.UPLOAD_VIDEO_FILE_REMOTE_URL, ReqMethod.POST, true, true);
                    request.addParam("video", video);
                    fields.forEach(request::addParam);
                    resp = request.executeSync();
                }
            } else {
                RestClient request = new RestClient(API.UPLOAD_IMAGE_FILE_REMOTE_URL, ReqMethod.POST, true, true);
                request.addParam("image", item.resolve("image.png").toFile());
                fields.forEach(request::addParam);
                resp = request.executeSync();
            }

            // Delivered — offer the link via the toast.
            if (resp.isStatusOk() && resp.getInfo(UploadResp.class) != null) {
                String shortUrl = resp.getInfo(UploadResp.class).getShortUrl();
                deleteItem(item);
                notify("Uploaded now that you\u2019re back online",
                        shortUrl + " \u2014 click to copy the link.", shortUrl);
                javax.swing.SwingUtilities.invokeLater(com.bellaza.atcapture.utilities.ReviewPrompt::shareSucceeded);
                return true;
            }
            // Returning false here also ends the whole pass, because drain() stops at the first
            // item that waits.
            if (resp.getHttpCode() >= 500 || resp.isUnauthorized()) {
                // 5xx or 401 → keep the item and retry later.
                return false;
            }
            // Permanent failure: drop the item. Images are first moved to the
            // user's Pictures folder so a screenshot never silently disappears.
            String rescued = "image".equals(kind) ? rescue(item) : "";
            deleteItem(item);
            notify("A queued upload couldn\u2019t be sent", resp.getMessage() + rescued, null);
            return true;
        } catch (RestClient.NetworkException net) {
            return false; // still offline — keep it
        } catch (Exception ex) {
            // Any other error keeps the item and ends this pass.
            SweetAlert.log(ex);
            return false;
        }
    }

    /** Moves the item's screenshot, if it has one, to the user's Pictures folder and says where. */
    private static String rescue(Path item) throws Exception {
        if (!Files.isRegularFile(item.resolve("image.png"))) return "";
        Path saved = java.nio.file.Paths.get(System.getProperty("user.home"),
                "Pictures", "ATCapture");
        // If creating the folder or moving the image throws, the catch in send keeps the
        // item, and it is retried next pass.
        Files.createDirectories(saved);
        // The queue folder name makes this file name unique per item. REPLACE_EXISTING
        // only matters if the same item is rescued twice.
        Path out = saved.resolve("screenshot-" + item.getFileName() + ".png");
        java.nio.file.Files.move(item.resolve("image.png"), out,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return " The screenshot was saved to " + out + ".";
    }

    private static void deleteItem(Path item) {
        // Only files one level deep are removed, which matches the flat layout written by this
        // class.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(item)) {
            for (Path f : files) Files.deleteIfExists(f);
            Files.deleteIfExists(item);
        } catch (Exception ex) {
            SweetAlert.log(ex);
        }
    }

    private static void notify(String title, String message, String copyText) {
        // The toast is built on the Swing thread. It is dropped when there is no app instance.
        javax.swing.SwingUtilities.invokeLater(() -> {
            ATCapture app = ATCapture.getAtCaptureObj();
            if (app == null) return;
            app.showSweetNotification(title, message, new com.bellaza.atcapture.main.manager.notification.event.NotificationListener() {
                @Override
                public void onNotificationClick(com.bellaza.atcapture.main.manager.notification.event.NotificationEvent event,
                                                com.bellaza.atcapture.main.manager.notification.dao.NotificationDao notify) {
                    // Only success toasts carry a link. They use DONE, and all others use WARNING.
                    if (copyText != null) ATCapture.copyToClipboard(copyText, "Link copied", copyText);
                }
            }, copyText != null ? com.bellaza.atcapture.main.manager.notification.dao.NotificationDao.NotifyType.DONE
                              : com.bellaza.atcapture.main.manager.notification.dao.NotificationDao.NotifyType.WARNING);
        });
    }
}
