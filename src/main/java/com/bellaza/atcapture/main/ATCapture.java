/*
 * Boots and runs a capture app that lives in the system tray, with one hidden JFrame singleton at
 * its centre. main applies diagnostics and the proxy policy, then takes a JUnique lock so only one
 * process runs; a later launch just forwards its encoded command line to the running one. On the
 * EDT the first launch installs the theme, handles pre-login commands and chooses a signed-in,
 * trial or sign-in start. The singleton owns the tray icon, the popup menu that is rebuilt on
 * every open, the global native key hook and the notification entry points that other classes
 * reach through getAtCaptureObj. Daemon schedulers refresh the profile, plan usage and trial
 * state, and server answers can end the session. Every teardown path releases the tray, the hook,
 * the watchers and the windows and then nulls the singleton; most of them refuse to run while
 * RecorderFrame reports that a recording can't safely stop.
 */
package com.bellaza.atcapture.main;

import com.bellaza.atcapture.dao.MeDao;
import com.bellaza.atcapture.enums.CmdCode;
import com.bellaza.atcapture.enums.DialogType;
import com.bellaza.atcapture.enums.UploadSourceType;
import com.bellaza.atcapture.interfaces.LogoutListener;
import com.bellaza.atcapture.interfaces.SwingKeyAdapter;
import com.bellaza.atcapture.interfaces.UploadListener;
import com.bellaza.atcapture.main.auth.BrowserSignIn;
import com.bellaza.atcapture.main.capturer.Canvas;
import com.bellaza.atcapture.main.capturer.ScreenCapture;
import com.bellaza.atcapture.main.colors.ColorTools;
import com.bellaza.atcapture.main.dialogs.AboutUs;
import com.bellaza.atcapture.main.dialogs.FeedbackDialog;
import com.bellaza.atcapture.main.dialogs.SettingsDialog;
import com.bellaza.atcapture.main.dialogs.forms.LoginDialog;
import com.bellaza.atcapture.main.dialogs.forms.VerifyAccountPrompt;
import com.bellaza.atcapture.main.dialogs.library.LibraryDialog;
import com.bellaza.atcapture.main.dialogs.profile.ProfileDialog;
import com.bellaza.atcapture.main.dialogs.shortu.ShortUDialog;
import com.bellaza.atcapture.main.dialogs.uploader.UploaderDialog;
import com.bellaza.atcapture.main.imageeditor.ImageEditor;
import com.bellaza.atcapture.main.manager.hint.HintManager;
import com.bellaza.atcapture.main.manager.hint.dao.Hint;
import com.bellaza.atcapture.main.manager.notification.ActivityWatcher;
import com.bellaza.atcapture.main.manager.notification.NotificationManager;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationBank;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationDao;
import com.bellaza.atcapture.main.manager.notification.event.NotificationEvent;
import com.bellaza.atcapture.main.manager.notification.event.NotificationListener;
import com.bellaza.atcapture.main.manager.qrcode.QRCodeDialog;
import com.bellaza.atcapture.main.manager.updates.CheckUpdateDialog;
import com.bellaza.atcapture.main.manager.updates.ValidateUpdatesSilently;
import com.bellaza.atcapture.main.manager.uploads.UploadQueue;
import com.bellaza.atcapture.main.recorder.RecorderFrame;
import com.bellaza.atcapture.main.recorder.RecordingEditor;
import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.graphboard.GraphBoard;
import com.bellaza.atcapture.main.recorder.recorder.FfmpegRecorder;
import com.bellaza.atcapture.main.recorder.recorder.HardwareEncoder;
import com.bellaza.atcapture.main.recorder.recorder.ScreenRecorderApp;
import com.bellaza.atcapture.main.recorder.studio.StudioEditor;
import com.bellaza.atcapture.restclient.HttpCallback;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.syswatcher.Watcher;
import com.bellaza.atcapture.utilities.AppConfig;
import com.bellaza.atcapture.utilities.BaseUtil;
import com.bellaza.atcapture.utilities.CopyImg;
import com.bellaza.atcapture.utilities.Diagnostics;
import com.bellaza.atcapture.utilities.DownloadUtil;
import com.bellaza.atcapture.utilities.EditorAccess;
import com.bellaza.atcapture.utilities.LangUtil;
import com.bellaza.atcapture.utilities.PlanLimits;
import com.bellaza.atcapture.utilities.Policy;
import com.bellaza.atcapture.utilities.ResourceUtil;
import com.bellaza.atcapture.utilities.StopWatch;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.SysFileUtil;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.bellaza.atcapture.utilities.dao.UploadDao;
import com.bellaza.atcapture.utilities.trial.Trial;
import com.bellaza.atcapture.views.ATSeparator;
import com.bellaza.atcapture.views.ui.Avatar;
import com.bellaza.atcapture.views.ui.Ui;
import com.formdev.flatlaf.extras.FlatAnimatedLafChange;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.dispatcher.SwingDispatchService;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;
import com.google.gson.JsonObject;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;
import it.sauronsoftware.junique.MessageHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serial;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.Getter;
import lombok.Setter;

import raven.toast.Notifications;

/**
 * The App initialization and core functionality methods.
 */
@Getter
public class ATCapture extends JFrame implements NativeKeyListener, Serializable {
    @Serial
    private static final long serialVersionUID = 1541183202160543102L;

    /**
     * The one instance, built lazily by startATCapture and read everywhere through
     * getAtCaptureObj. killApplicationProcessTree and killProcessForceUpdate set it back to null,
     * so the next startATCapture builds a fresh frame, tray icon and native hook. Any static
     * caller must therefore expect null between a teardown and the next start.
     */
    private static ATCapture atCaptureObj;
    /**
     * Refer to the More submenu and the Tools group from the most recent menu rebuild. toolOptions
     * stays null when fewer than two tools were permitted, because addGroup returns a submenu only
     * for two or more items.
     */
    private JMenu moreOption;
    private JMenu toolOptions;
    /**
     * These tray entries are recreated on every menu open by
     * revalidateSystemTrayIconPopupMenuItems. ATTrayMenuItem.actionPerformed finds the clicked
     * entry by comparing references with these fields, so dispatch only works while each field
     * holds the item from the menu currently showing.
     */
    private ATTrayMenuItem dashboard;
    private ATTrayMenuItem capture;
    private ATTrayMenuItem shortu;
    private ATTrayMenuItem videoRecorder;
    private ATTrayMenuItem about;
    private ATTrayMenuItem help;
    private ATTrayMenuItem visit;
    private ATTrayMenuItem restartApp;
    private ATTrayMenuItem logout;
    private ATTrayMenuItem updates;
    private ATTrayMenuItem notifications;
    private ATTrayMenuItem uploadExternalFile;
    private ATTrayMenuItem settings;
    private ATTrayMenuItem feedback;
    private ATTrayMenuItem exitSoftware;
    private ATTrayMenuItem qrManger;
    private ATTrayMenuItem themeToggle;
    /**
     * A single popup reused for the whole run. Its children are removed and rebuilt on each open,
     * and showPopup attaches it each time to a fresh invisible dialog that acts as its invoker.
     */
    private JPopupMenu popupMenu;
    private TrayIcon trayIcon;
    private SystemTray tray;
    private ProfileMenuItem profileMenuItem;
    /**
     * The recorder sets this while it wants the F5–F11 hotkeys. nativeKeyPressed forwards those
     * keys only when it is non-null, so clearing it stops the forwarding without unhooking
     * anything.
     */
    @Setter
    private RecorderFrame.RecorderShortcutListener recorderShortcutListener;

    /** Cached tray avatar, so reopening the menu doesn't refetch the same image. */
    private static volatile String trayAvatarUrl;
    /**
     * The avatar loader thread writes this cache, URL first and image second. ProfileMenuItem uses
     * the image only when the URL matches the current profile, and volatile makes both writes
     * visible to the EDT that reads them.
     */
    private static volatile BufferedImage trayAvatar;

    static {
        // Runs once at class load, before main, so every class loaded later can read these system
        // properties. The documents path is built from the home directory and the platform's file
        // separator.
        String userDocsFolder = System.getProperty("user.home") + System.getProperty("file.separator") + "Documents";
        // Records the launch day as yyyyMMdd. It is fixed for the whole run, even if the app stays
        // open past midnight.
        System.setProperty("current_date", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        System.setProperty("user.docs", userDocsFolder);
        System.setProperty("projectName", "ATCapture");
        // RestartCmd compares its argument with the same literal, so the two must be changed
        // together.
        System.setProperty("projectVersion", "2026.10.23");
    }

    /**
     * Private, so the frame can only be built through startATCapture. The order matters: the temp
     * folder is created first, the native hook is registered, and the tray icon is built before
     * the hint that points at it and before the watchers whose notifications rely on it.
     */
    private ATCapture() {
        handleTempFolder(1);
        setTitle("ATCapture");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // A zero size keeps the frame out of sight. The frame is never shown here; it serves as
        // the owner of dialogs and as the window whose owned windows closeOwnWindows disposes.
        setSize(0, 0);
        setLocationRelativeTo(null);
        setIconImage(Basic.BRAND_LOGO);
        // The hook is registered before the tray is built. Hotkeys therefore work even when tray
        // creation fails, a failure that buildSystemTrayIcon only logs.
        registerGlobalShortcuts();
        getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        buildSystemTrayIcon();
        loadHintPopup();
        // Watchers and background services start last, once the tray icon and hint are in place.
        initCompLoadingProcess();
    }

    private void initCompLoadingProcess() {
        // A resolution change asks the user whether to restart. Regaining the network shows a
        // toast, restarts the app once every studio editor is closed, and starts the silent update
        // checker again.
        Watcher.startWatching(new Watcher.SystemWatcherListenerAdapter() {
            @Override
            public void onScreenResolutionChanged(Watcher.ResolutionChange change) {
                restartAppCallForResolutionChange(change);
            }

            @Override
            public void onNetworkStatusChanged(Watcher.NetworkStatus status) {
                if (status.equals(Watcher.NetworkStatus.CONNECTED)) {
                    SweetAlert.show("You're online now! Enjoy a seamless experience.", SweetAlert.DONE);
                    // The restart is deferred through StudioEditor.whenAllClosed so open editing
                    // work isn't dropped. restartAppCall itself still returns early while a
                    // recording runs.
                    StudioEditor.whenAllClosed(() -> restartAppCall());
                    ValidateUpdatesSilently.startSilentUpdateChecker();
                } else if (status.equals(Watcher.NetworkStatus.DISCONNECTED)) {
                    SweetAlert.show("It seems your internet connection is disabled. Please reconnect for the best experience.", SweetAlert.WARN);
                }
            }
        });
        // The first update check is scheduled only when the app starts online; if it starts
        // offline, the CONNECTED callback starts the checker instead.
        if (Watcher.isInternetAvailable()) {
            new StopWatch(ValidateUpdatesSilently::startSilentUpdateChecker, 3000, false).start();
        }
        // The notification manager needs both the server permission and the user preference.
        // Without it, showSweetNotification falls back to plain alerts.
        if (SignInManager.hasPermission("allowNotificationManager") && Pref.GetATNotificationEnabled()) {
            NotificationManager.startNotificationManager();
        }
        // The accessibility tool starts only when the user preference allows it. Teardown stops it
        // only when Accessibility reports an active tool.
        if (Pref.GetAccessibilityEnabled()) {
            Accessibility.startAccessibilityTool();
        }
        GettingStarted.showFirstTime();
        TrialOffer.schedule();
    }

    /**
     * Builds the singleton on first use, then replays at most one command that was saved before
     * sign-in. The saved command is reset to the marker before the question is asked, so answering
     * No, or a failure, never brings it back on the next start. Example: a signed-out launch with
     * an open-file argument is stored by PreProcessCmdParam; after sign-in this asks and, on Yes,
     * runs it through PostProcessCmdParam.
     */
    public static ATCapture startATCapture() {
        if (atCaptureObj == null) {
            atCaptureObj = new ATCapture();
        }
        String pendingCmd = Pref.GetDefPendingArgsBeforeLogin();
        // PENDING_DEF_STRING is the value that means nothing is pending. Null, the marker and an
        // empty string are all skipped.
        if (pendingCmd != null && !pendingCmd.equals(Pref.PENDING_DEF_STRING) && !pendingCmd.isEmpty()) {
            Pref.SetDefPendingArgsBeforeLogin(Pref.PENDING_DEF_STRING);
            Object[] options = {"Yes, Proceed", "No"};
            // Both options are custom labels, so YES_OPTION (index 0) stands for "Yes, Proceed".
            // Closing the dialog returns -1 and leaves the command dropped.
            int response = JOptionPane.showOptionDialog(null, "Do you want to continue the pending process?", "Confirmation!", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            if (response == JOptionPane.YES_OPTION) {
                PostProcessCmdParam(pendingCmd);
            }
        }
        return atCaptureObj;
    }

    public static void copyToClipboard(String str, String title, String message) {
        copyToClipboard(str, title, message, null);
    }

    /**
     * Puts str on the clipboard as plain text and shows a DONE notification. Clicking the
     * notification opens str as a URL, so callers pass a link here. The singleton must exist,
     * because its notification method is called without a null check.
     */
    public static void copyToClipboard(String str, String title, String message, BufferedImage image) {
        StringSelection selection = new StringSelection(str);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
        getAtCaptureObj().showSweetNotification(title, message, image, new NotificationListener() {
            @Override
            public void onNotificationClick(NotificationEvent event, NotificationDao data) {
                openURL(str);
            }
        }, NotificationDao.NotifyType.DONE);
    }

    public static void openURL(String uri) {
        try {
            // Any failure, whether a malformed URI or a platform without browse support, is caught
            // and logged rather than thrown, so callers never need a try block.
            Desktop.getDesktop().browse(new URI(uri));
        } catch (Exception e) {
            SweetAlert.log(e);
        }
    }

    public static void copyBufferedImage(String title, String message, BufferedImage image) {
        // CopyImg wraps the image as a clipboard transferable. The clipboard is always set; only
        // the notification is skipped when the singleton is gone.
        CopyImg copyImg = new CopyImg(image);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(copyImg, null);
        ATCapture atCaptureObj = getAtCaptureObj();
        if (atCaptureObj != null) {
            atCaptureObj.showSweetNotification(title, message, image, NotificationDao.NotifyType.DONE);
        }
    }

    /**
     * Loads the application font and registers it with the local graphics environment.
     * @return the font, or {@code null} when it can't be loaded.
     */
    public static Font getApplicationFont() {
        // Derives the font at 13 pt and registers it so components can find it by family name. An
        // IO or format error shows an error alert and returns null, so every caller must handle a
        // null result.
        Font out = null;
        try {
            Font font = Font.createFont(Font.TRUETYPE_FONT, ResourceUtil.getResourceInputStream("Assets/Fonts/Poppins-Light.ttf"))
                    .deriveFont(13f);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            out = font;
        } catch (IOException | FontFormatException ex) {
            SweetAlert.show(ex, "Unable to process custom font.", SweetAlert.ERROR);
        }
        return out;
    }

    /**
     * Processes protocol commands before login.
     * @param cmdParam A command parameter.
     */
    private static void PreProcessCmdParam(String cmdParam) {
        // Runs before any sign-in check, so only commands that need no session act here. A
        // protocol link, which may be a browser sign-in callback, is handled at once, and
        // uninstall exits at once. Every other command is saved whole and replayed by
        // startATCapture after sign-in. A blank first token drops the command. Example: the tokens
        // [upload, C:\a.png] are stored unchanged as the original cmdParam string.
        String[] cmds = BaseUtil.StrArrayToArray(cmdParam);
        if (cmds.length > 0) {
            String cmdCode = cmds[0];
            try {
                if (!cmdCode.isBlank()) {
                    // The protocol token is matched with startsWith, not equals, so a token that
                    // carries extra text after the prefix still counts. The link itself is the
                    // second token.
                    if (cmdCode.startsWith(CmdCode.CMD_PROTOCOL.code) && cmds.length > 1) {
                        ProtocolCmd(cmds[1], true);
                    } else if (cmdCode.equalsIgnoreCase(CmdCode.CMD_UNINSTALL.code)) {
                        ExitAppCmd(true);
                    } else {
                        // Overwrites any earlier pending command, so only the latest one survives
                        // until sign-in.
                        Pref.SetDefPendingArgsBeforeLogin(cmdParam);
                    }
                }
            } catch (Exception e) {
                SweetAlert.show(e, e.getMessage());
            }
        }
    }

    /**
     * Processes protocol commands after login.
     * @param cmdParam A command parameter.
     */
    private static void PostProcessCmdParam(String cmdParam) {
        // Runs inside the live app, either from startATCapture or from the JUnique handler when a
        // later launch forwards its arguments. Every inline token except log and uninstall needs a
        // second argument. A legacy token without its argument matches no branch, and
        // isLegacyCommand keeps it from reaching CommandLine.handle, so nothing happens. Any
        // exception becomes an alert showing its message.
        String[] cmds = BaseUtil.StrArrayToArray(cmdParam);
        if (cmds.length > 0) {
            String cmdCode = cmds[0];
            try {
                if (!cmdCode.isBlank()) {
                    if (cmdCode.equalsIgnoreCase(CmdCode.CMD_LOG.code)) {
                        SweetAlert.setExceptionLog(true);
                    } else if(cmdCode.equalsIgnoreCase(CmdCode.CMD_UNINSTALL.code)) {
                        ExitAppCmd(false);
                    } else if (cmdCode.equalsIgnoreCase(CmdCode.CMD_RESTART.code) && cmds.length > 1) {
                        RestartCmd(cmds[1]);
                    } else if (cmdCode.equalsIgnoreCase(CmdCode.CMD_UPLOAD.code) && cmds.length > 1) {
                        UploadCmdFile(cmds[1]);
                    } else if (cmdCode.equalsIgnoreCase(CmdCode.CMD_EDIT.code) && cmds.length > 1) {
                        EditCmdFile(cmds[1]);
                    } else if (cmdCode.equalsIgnoreCase(CmdCode.CMD_OPEN.code) && cmds.length > 1) {
                        OpenCmdFile(cmds[1]);
                    } else if (cmdCode.startsWith(CmdCode.CMD_PROTOCOL.code) && cmds.length > 1) {
                        ProtocolCmd(cmds[1], false);
                    } else if (cmdCode.equalsIgnoreCase(CmdCode.CM_APP_UPDATED.code) && cmds.length > 1) {
                        String dirName = cmds[1];
                        if (dirName.isBlank()) {
                            throw new Exception("Invalid command-line parameter!");
                        }
                        BaseUtil.delDirIfNotEmpty(dirName);
                    } else if (!isLegacyCommand(cmdCode)) {
                        CommandLine.handle(cmds);
                    }
                }
            } catch (Exception e) {
                SweetAlert.show(e, e.getMessage());
            }
        }
    }

    /** Legacy CLI tokens dispatched inline by {@link #PostProcessCmdParam}; these are
     *  not handed to the {@link CommandLine} dispatcher. */
    private static boolean isLegacyCommand(String cmdCode) {
        // Matches the inline tokens case-insensitively, plus any token that starts with the
        // protocol prefix (a case-sensitive check, as in the dispatch). CMD_OPEN is not listed, so
        // an open token that lacks its path reaches CommandLine.handle.
        String[] legacy = {
                CmdCode.CMD_LOG.code,
                CmdCode.CMD_UNINSTALL.code,
                CmdCode.CMD_RESTART.code,
                CmdCode.CMD_UPLOAD.code,
                CmdCode.CMD_EDIT.code,
                CmdCode.CM_APP_UPDATED.code
        };
        for (String token : legacy) {
            if (cmdCode.equalsIgnoreCase(token)) {
                return true;
            }
        }
        return cmdCode.startsWith(CmdCode.CMD_PROTOCOL.code);
    }

    /**
     * Uploads an existing file.
     * <br/> Opens the uploader frame dialog.
     * @param filePath The file path cmd argument.
     * @throws Exception throws if the cmd parameter is empty or invalid.
     */
    public static void UploadCmdFile(String filePath) throws Exception {
        // A blank path throws, and a path that isn't an existing regular file throws. A file with
        // an unsupported extension gets an alert. The type is chosen from the extension alone,
        // trying isImageFile first and then isVideoFile. Nothing happens when the singleton is
        // gone.
        if (!filePath.isBlank()) {
            File uploadFile = new File(filePath);
            if (uploadFile.isFile() && uploadFile.exists()) {
                ATCapture atCaptureObj = getAtCaptureObj();
                if (atCaptureObj != null) {
                    if (isImageFile(uploadFile)) {
                        atCaptureObj.uploadExternalFile(uploadFile, UploadDao.UploadType.IMAGE);
                    } else if (isVideoFile(uploadFile)) {
                        atCaptureObj.uploadExternalFile(uploadFile, UploadDao.UploadType.VIDEO);
                    } else {
                        SweetAlert.showAlert(
                                "ATCapture uploads pictures (PNG, JPG, BMP) and videos (MP4, WebM). "
                                        + "“" + uploadFile.getName() + "” can’t be uploaded.");
                    }
                }
            } else {
                throw new Exception("Invalid file. Please select an image file only.");
            }
        } else {
            throw new Exception("Invalid command-line parameter!");
        }
    }

    /**
     * Edits an existing image file in the Image Editor.
     * @param filePath The file path cmd argument.
     * @throws Exception throws if the cmd parameter is empty or invalid.
     */
    public static void EditCmdFile(String filePath) throws Exception {
        // An image opens directly in ImageEditor and a video goes through editVideo; any other
        // file gets the unsupported-file alert. When the singleton is null no branch runs, even
        // for a valid file.
        if (!filePath.isBlank()) {
            File image = new File(filePath);
            if (image.isFile() && image.exists()) {
                ATCapture atCaptureObj = getAtCaptureObj();
                if (atCaptureObj != null && isImageFile(image)) {
                    ImageEditor.openFile(image);
                } else if (atCaptureObj != null && isVideoFile(image)) {
                    editVideo(atCaptureObj, image);
                } else if (atCaptureObj != null) {
                    SweetAlert.showAlert(unsupportedFile(image));
                }
            } else {
                throw new Exception("Invalid file. Please select an image file only.");
            }
        } else {
            throw new Exception("Invalid command-line parameter!");
        }
    }

    /**
     * Opens a file passed on the command line: an image opens in the image editor when
     * the plan allows it, otherwise in the screenshot previewer; a video opens in the
     * video editor.
     * @param filePath The file path cmd argument.
     * @throws Exception if the path is missing or not an existing file.
     */
    public static void OpenCmdFile(String filePath) throws Exception {
        // Guard clauses come first. isFile is false both for paths that don't exist and for
        // directories, so a single check covers both cases.
        if (filePath.isBlank()) {
            throw new Exception("Invalid command-line parameter!");
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new Exception("Invalid file. Please select an image file only.");
        }
        ATCapture atCaptureObj = getAtCaptureObj();
        if (atCaptureObj == null) {
            return;
        }
        // Example: photo.png opens in the image editor when EditorAccess.image() is true and in
        // the screenshot previewer when it is false. clip.webm goes to editVideo only if .webm is
        // among the registered video formats.
        if (isImageFile(file) && EditorAccess.image()) {
            ImageEditor.openFile(file);
        } else if (isImageFile(file)) {
            // The plan doesn't include the image editor: open the image previewer.
            atCaptureObj.editScreenshotImg(file);
        } else if (isVideoFile(file)) {
            editVideo(atCaptureObj, file);
        } else {
            SweetAlert.showAlert(unsupportedFile(file));
        }
    }

    /**
     * Alert text shared by OpenCmdFile and EditCmdFile, naming the file that was rejected.
     */
    private static String unsupportedFile(File file) {
        return "ATCapture opens pictures (PNG, JPG, BMP) and videos (MP4, WebM). "
                + "“" + file.getName() + "” isn’t one of them.";
    }

    /**
     * Lets the user pick an existing video and opens it in the video editor.
     */
    public void openVideoEditor() {
        // Runs later on the EDT, so any thread may call it. The chooser starts in the Videos
        // folder when that folder exists and in its default directory otherwise. Only the listed
        // extensions show, because the accept-all filter is turned off.
        SwingUtilities.invokeLater(() -> {
            File startDir = new File(SysFileUtil.DIR_VIDEOS);
            JFileChooser fileChooser = new JFileChooser(startDir.isDirectory() ? startDir : null);
            fileChooser.setDialogTitle("Choose a video to edit");
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(new FileNameExtensionFilter(
                    "Videos (MP4, WebM, MKV, MOV, AVI)", "mp4", "webm", "mkv", "mov", "avi"));
            // Parent the chooser to a temporary undecorated, always-on-top frame.
            JFrame chooserParent = new JFrame();
            // The temporary owner is undecorated, always on top and shown briefly, which gives the
            // modal chooser a visible parent above other windows. It is disposed as soon as the
            // chooser returns, whatever the result.
            chooserParent.setUndecorated(true);
            chooserParent.setAlwaysOnTop(true);
            chooserParent.setLocationRelativeTo(null);
            chooserParent.setIconImage(Basic.BRAND_LOGO);
            chooserParent.setVisible(true);
            int result = fileChooser.showOpenDialog(chooserParent);
            chooserParent.dispose();
            if (result == JFileChooser.APPROVE_OPTION) {
                editVideo(this, fileChooser.getSelectedFile());
            }
        });
    }

    /** Opens a video in the video editor the same way every video-editor entry point does. */
    private static void editVideo(ATCapture atCaptureObj, File video) {
        // The video engine is checked first, so a missing engine gets a clear alert and the editor
        // is never opened.
        if (!Ffmpeg.isAvailable()) {
            SweetAlert.showAlert("The video editor isn’t available on this PC (its video engine is missing). "
                    + "Reinstall ATCapture to fix it.");
            return;
        }
        // Uploading the edited video is offered only when both external-upload
        // permissions are granted.
        boolean canUpload = SignInManager.hasPermission("externalFileUpload")
                && SignInManager.hasPermission("externalVideoFileUpload");
        // The upload callback is null unless both permissions are granted, and the last runnable
        // reports a file that couldn't be opened. Opening is queued on the EDT because callers may
        // be on other threads, for example the JUnique message handler.
        SwingUtilities.invokeLater(() -> RecordingEditor.open(null, video,
                canUpload ? file -> atCaptureObj.uploadExternalFile(file, UploadDao.UploadType.VIDEO) : null,
                () -> SweetAlert.showAlert("This video couldn’t be opened in ATCapture Studio.")));
    }

    /**
     * Edits a file in the Image Editor through URL.
     * <br/> Downloads the file from the given {@link String imgUrl}
     * and then opens it in the Image Editor.
     * @param imgUrl the URL of the image file.
     * @throws Exception throws if the cmd parameter is empty or invalid.
     */
    public static void EditCmdUrlFile(String imgUrl) throws Exception {
        // Downloads the image into the protocol temp folder, then opens the copy through
        // EditCmdFile from the finally block, so the editor is reached only when a file was
        // actually written. A download error shows one alert and the editor is skipped. The copy
        // is marked deleteOnExit, so it lasts only for this run. Exceptions from EditCmdFile reach
        // the caller.
        File outputImage = null;
        try {
            String downloadedImgPath = DownloadUtil.ImgUrlToFile(imgUrl, SysFileUtil.DIR_PROTOCOL_EDIT_IMG_DOWNLOAD_TEMP);
            outputImage = new File(downloadedImgPath);
        } catch (Exception e) {
            SweetAlert.log(e);
            SweetAlert.showAlert("Unable to download the image from the provided URL. Please check the link or adjust the protocol.");
        } finally {
            if (outputImage != null && outputImage.exists()) {
                EditCmdFile(outputImage.getAbsolutePath());
                outputImage.deleteOnExit();
            }
        }
    }

    /**
     * Restarts the Application.
     * @param versionCode The application version code.
     */
    public static void RestartCmd(String versionCode) {
        // Restarts only when the argument equals this build's version literal, so a restart
        // request meant for another version is ignored. restartAppCall then still waits until a
        // recording can safely stop.
        if (!versionCode.isBlank() && versionCode.equals("2026.10.23")) {
            ATCapture atCaptureObj = getAtCaptureObj();
            if (atCaptureObj != null) {
                atCaptureObj.restartAppCall();
            }
        }
    }

    /**
     * Exits the Application.
     * @param preLogin isPreLoginStage.
     */
    public static void ExitAppCmd(boolean preLogin) {
        // Before sign-in there is no app state to release, so the JVM exits directly. After
        // sign-in the app is torn down first and then exits. killApplicationProcessTree and
        // exitProcess each return early while a recording can't stop, in which case nothing
        // happens.
        if (preLogin) {
            System.exit(0);
        } else {
            ATCapture atCaptureObj = getAtCaptureObj();
            if (atCaptureObj != null) {
                atCaptureObj.killApplicationProcessTree(null);
                atCaptureObj.exitProcess();
            }
        }
    }

    /**
     * Processes command prompt protocol events.
     * @param protocolLink The protocol link.
     * @param preLogin During the pre-login stage, ok to call System.exit.
     */
    public static void ProtocolCmd(String protocolLink, boolean preLogin) throws Exception {
        // A browser sign-in callback is handed to the pending browser sign-in.
        if (BrowserSignIn.handleProtocolCallback(protocolLink)) {
            // A browser sign-in callback is consumed there and goes no further.
            return;
        }
        // The link is parsed into a map. The access-code key picks the command and the param key
        // supplies its argument. log and uninstall need no argument. restart and edit act only
        // with a valid param, and upload only shows a not-supported alert. An unknown or invalid
        // command does nothing.
        Map<String, String> cmdMap = BaseUtil.ParseProtocolUri(protocolLink);
        String cmdCode = cmdMap.get(CmdCode.CMD_PROTOCOL_ACCESS_CODE.code);
        if (BaseUtil.isValid(cmdCode)) {
            if (cmdCode.equalsIgnoreCase(CmdCode.CMD_LOG.code)) {
                SweetAlert.setExceptionLog(true);
            } else if (cmdCode.equalsIgnoreCase(CmdCode.CMD_UNINSTALL.code)) {
                ExitAppCmd(preLogin);
            } else {
                String cmdParam = cmdMap.get(CmdCode.CMD_PROTOCOL_PARAM_CODE.code);
                if (BaseUtil.isValid(cmdParam)) {
                    if (cmdCode.equalsIgnoreCase(CmdCode.CMD_RESTART.code)) {
                        RestartCmd(cmdParam);
                    } else if (cmdCode.equalsIgnoreCase(CmdCode.CMD_UPLOAD.code)) {
                        SweetAlert.showAlert("File upload via URL is not supported yet. This feature will be available in a future release.");
                    } else if (cmdCode.equalsIgnoreCase(CmdCode.CMD_EDIT.code)) {
                        EditCmdUrlFile(cmdParam);
                    }
                }
            }
        }
    }

    /**
     * Default starter method.
     * @param args A String array or A command-line argument passing through the protocol.
     */
    public static void main(String[] args) {
        // Install diagnostics before any window opens.
        Diagnostics.install();
        // Apply the managed policy's proxy before the first request.
        Policy.applyProxy();
        // Without tray support the app has no entry point, so it alerts and exits. Otherwise the
        // raw arguments are encoded into one string, which the lock holder can handle directly or
        // a later launch can send as a message.
        if (SystemTray.isSupported()) {
            startUniqueInstance(CommandLine.encode(args));
        } else {
            SweetAlert.showAlert("Sorry! Your system does not support tray icons. The software may not work.");
            System.exit(0);
        }
    }

    /**
     * Handle the unique instance before login.
     * @param cmd A command-line parameter.
     */
    public static void startUniqueInstance(String cmd) {
        // The lock name is this class's name, so every launch competes for the same lock. The
        // first launch holds it, and later launches' messages go to PostProcessCmdParam through
        // the handler. The handler returns null, so no reply goes back to the sender.
        String JUniqueClass = ATCapture.class.getName();
        boolean alreadyRunning = false;
        try {
            JUnique.acquireLock(JUniqueClass, new MessageHandler() {
                @Override
                public String handle(String message) {
                    PostProcessCmdParam(message);
                    return null;
                }
            });
        } catch (AlreadyLockedException e) {
            alreadyRunning = true;
        } finally {
            if (!alreadyRunning) {
                // Startup work runs on the EDT. The theme comes from the OS setting only on the
                // first run, when no preference is stored. Theme errors are logged and the finally
                // block still runs, so startup goes on with the default look.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Pref.prefs.get(Pref.THEME_PREF, null) == null) {
                                Pref.prefs.put(Pref.THEME_PREF, GetSystemTheme());
                            }
                            Theme.install();
                        } catch (Exception e) {
                            SweetAlert.log(e);
                        } finally {
                            // The order matters. Pre-login commands are handled or stored before
                            // the session path is chosen, the stored password is scrubbed, and the
                            // server configuration is refreshed so the dialogs that follow see
                            // current values.
                            PreProcessCmdParam(cmd);
                            SignInManager.ScrubStoredPassword();
                            // Refresh the server-managed configuration before any view opens.
                            AppConfig.refresh();
                            // With a saved session it is validated with the server. With no
                            // session but a trial pass the trial starts. Otherwise the sign-in
                            // dialog opens.
                            if (SignInManager.isLoggedIn()) {
                                loadLoginDataByUserId();
                            } else if (Trial.hasPass()) {
                                startTrialOrSignIn();
                            } else {
                                LoginDialog.startLoginDialog().show();
                            }
                        }
                    }
                });
            } else {
                // A later launch hands its command to the running instance and starts no UI of its
                // own.
                JUnique.sendMessage(JUniqueClass, cmd);
            }
        }
    }

    /** Validates the saved session with the backend before anything else opens.
     *  <ul>
     *    <li>401 - the session is ended and the sign-in screen opens;</li>
     *    <li>network failure - the error is shown and the app opens anyway;</li>
     *    <li>any other server state - the reason is logged and the app opens.</li>
     *  </ul> */
    private static void loadLoginDataByUserId() {
        // A non-daemon thread keeps the JVM alive until the session decision is made.
        CountDownLatch answered = new CountDownLatch(1);
        // Waits at most two minutes for the latch, then runs an empty task with invokeAndWait.
        // Because that task waits behind every EDT task queued before it, the thread ends only
        // after the startSignedIn or sessionEnded call that the callback queued has run.
        Thread spinner = new Thread(() -> {
            try {
                answered.await(2, TimeUnit.MINUTES);
                SwingUtilities.invokeAndWait(() -> {
                });
            } catch (Exception ignored) {
            }
        }, "atc-startup");
        spinner.setDaemon(false);
        spinner.start();
        // Every callback path releases the latch. Example outcomes: 200 with a profile runs the
        // policy check, stores the profile, records the refresh time and starts the app; 401
        // queues sessionEnded; 500 is logged and the app starts with the stored session anyway.
        new RestClient(API.ME_CALL_URL, ReqMethod.GET, true).execute(new HttpCallback() {
            @Override
            public void onComplete(int responseCode, String response, Resp data) {
                try {
                    if (data.isStatusOk() && data.getInfo(MeDao.class) != null) {
                        // After a policy refusal the app doesn't start; allowedByPolicy has
                        // already revoked the token and queued the session end.
                        if (!allowedByPolicy(data.getInfo(MeDao.class))) {
                            return; // sign-in blocked by the managed domain policy
                        }
                        SignInManager.SetProfileInfo(data.getInfo(MeDao.class));
                        // Counts as a profile refresh, so refreshProfileIfStale won't fetch again
                        // within five minutes.
                        lastProfileRefresh = System.currentTimeMillis();
                        SwingUtilities.invokeLater(ATCapture::startSignedIn);
                    } else if (data.isUnauthorized()) {
                        SwingUtilities.invokeLater(() -> sessionEnded(data));
                    } else {
                        SweetAlert.log(new Exception("me: HTTP " + responseCode + " " + data.getMessage()));
                        SwingUtilities.invokeLater(ATCapture::startSignedIn);
                    }
                } finally {
                    answered.countDown(); // always released, so the startup thread can end
                }
            }

            @Override
            public void onError(Exception e) {
                SweetAlert.log(e);
                SwingUtilities.invokeLater(ATCapture::startSignedIn);
                answered.countDown();
            }

            @Override
            public void onNetworkError(Exception e) {
                SweetAlert.show(e, DialogType.DIALOG);
                SwingUtilities.invokeLater(ATCapture::startSignedIn);
                answered.countDown();
            }
        });
    }

    /** Ends the session on the EDT and returns to the sign-in screen with the given reason. */
    public static void onSessionEnded(String reason) {
        // Callers on any thread can end the session. The work always moves to the EDT.
        SwingUtilities.invokeLater(() -> sessionEnded(reason));
    }

    /** Session-end variant that distinguishes the email-verification gate from a
     *  genuinely ended session. */
    public static void onSessionEnded(Resp data) {
        SwingUtilities.invokeLater(() -> sessionEnded(data));
    }

    /**
     * When the response requires verification, the generic alert is skipped: the verification
     * prompt for the returned email opens, followed by the sign-in dialog. Every other response
     * falls through to the message overload, using the server's message as the reason.
     */
    private static void sessionEnded(Resp data) {
        if (data.isVerificationRequired()) {
            // Locked until the account is verified: offer the verification prompt
            // instead of the generic alert.
            ATCapture atCaptureObj = ATCapture.atCaptureObj;
            if (atCaptureObj != null) {
                // While a recording can't stop, the whole session end is skipped, including
                // clearing the stored session.
                if (!RecorderFrame.CanSafeExist()) {
                    return; // a recording is running - not now
                }
                atCaptureObj.killApplicationProcessTree(null);
            }
            SignInManager.ClearSession();
            VerifyAccountPrompt.show(data.getEmail());
            LoginDialog.startLoginDialog().show();
            return;
        }
        sessionEnded(data.getMessage());
    }

    private static void sessionEnded(String reason) {
        // With no running frame only the stored session is cleared before sign-in opens. With a
        // frame, a recording that can't stop cancels everything, and otherwise teardown runs
        // first. A null or blank reason gets the default text.
        ATCapture atCaptureObj = ATCapture.atCaptureObj;
        if (atCaptureObj != null) {
            if (!RecorderFrame.CanSafeExist()) {
                // A recording is running - forcing the sign-out here would kill it.
                return;
            }
            atCaptureObj.killApplicationProcessTree(null);
        }
        SignInManager.ClearSession();
        SweetAlert.showAlert(reason == null || reason.isBlank()
                ? "Your session has ended. Please sign in again." : reason);
        LoginDialog.startLoginDialog().show();
    }

    /** Starts the trial when it is (or, after a refresh, becomes) active; otherwise
     *  opens the sign-in screen. */
    private static void startTrialOrSignIn() {
        // Trial.state and, when the state is inactive, Trial.refresh run off the EDT, and the
        // result comes back through invokeAndWait. A refresh is tried only when the stored state
        // is inactive, and the state is read again only when the refresh returns true. Example:
        // inactive, refresh true and now active leads to startTrial; refresh false leads to
        // sign-in.
        Thread trialCheck = new Thread(() -> {
            boolean active = Trial.state().active();
            if (!active && Trial.refresh()) {
                active = Trial.state().active();
            }
            final boolean trialActive = active;
            try {
                SwingUtilities.invokeAndWait(() -> {
                    if (trialActive) {
                        startTrial();
                    } else {
                        LoginDialog.startLoginDialog().show();
                    }
                });
            } catch (Exception e) {
                SweetAlert.log(e);
            }
        }, "atc-trial-start");
        // Non-daemon, like the startup thread.
        trialCheck.setDaemon(false);
        trialCheck.start();
    }

    /** Starts the app in trial mode with the trial permissions, offers any unfinished
     *  recording, and starts the watcher that ends the session when the trial ends. */
    public static ATCapture startTrial() {
        // Trial permissions are installed before the frame is built, so the menu, hotkeys and
        // services that check hasPermission see them from the start. Example: daysLeft 1 gives "1
        // day left."; daysLeft 5 gives "5 days left.".
        SignInManager.UseTrialPermissions(Trial.PERMISSIONS);
        ATCapture capture = startATCapture();
        offerRecordingRecovery();
        startTrialWatcher();
        Trial.State state = Trial.state();
        if (capture != null) {
            capture.showSweetNotification("Free trial",
                    state.daysLeft() + (state.daysLeft() == 1 ? " day" : " days") + " left. "
                            + "Sign in or create a free account any time to upload and share.",
                    NotificationDao.NotifyType.INFO);
        }
        return capture;
    }

    /** One watcher per app run. */
    private static ScheduledExecutorService trialWatcher;
    private static volatile boolean trialEndShown;

    /**
     * Synchronized together with the null check, so two starts can't create two schedulers. The
     * thread is a daemon and never keeps the JVM alive on its own.
     */
    private static synchronized void startTrialWatcher() {
        if (trialWatcher != null) {
            return;
        }
        trialWatcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "atc-trial-watch");
            thread.setDaemon(true);
            return thread;
        });
        // Checks every 30 minutes, starting 30 seconds after launch.
        trialWatcher.scheduleWithFixedDelay(() -> {
            // Signing in ends the trial without restarting the app.
            if (SignInManager.isLoggedIn()) {
                return;
            }
            Trial.refresh();
            // Checks run on a fixed delay: 30 s after the start, then 1800 s (30 minutes) after
            // each check finishes, so a slow refresh pushes the next check later. Each inactive
            // result queues trialEnded again; the flag and the sign-in check turn repeats into
            // no-ops.
            if (!Trial.state().active()) {
                SwingUtilities.invokeLater(ATCapture::trialEnded);
            }
        }, 30, 1800, TimeUnit.SECONDS);
    }

    /** The trial ended while the app ran: end the session and ask the user to sign in. */
    private static void trialEnded() {
        // Skipped when the dialog was already shown or the user has signed in. During a recording
        // it returns without setting the flag, so the next cycle tries again. Otherwise the app is
        // torn down before the dialog, so no trial feature stays usable behind it.
        if (trialEndShown || SignInManager.isLoggedIn()) {
            return;
        }
        ATCapture atCaptureObj = ATCapture.atCaptureObj;
        if (atCaptureObj != null) {
            if (!RecorderFrame.CanSafeExist()) {
                // Mid-recording: the next watcher cycle tries again.
                return;
            }
            trialEndShown = true;
            atCaptureObj.killApplicationProcessTree(null);
        }
        trialEndShown = true;
        Object[] options = {"Sign in", "Create a free account"};
        // A fixed-width HTML body wraps instead of widening the dialog.
        int choice = JOptionPane.showOptionDialog(null,
                "<html><div style='width:320px'><b>Your free trial has ended</b><br><br>"
                        + "Sign in, or create a free account, to keep using ATCapture. Your "
                        + "screenshots and recordings stay on this PC.</div></html>",
                "ATCapture", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, options, options[0]);
        // Choice 1 is "Create a free account" and opens the registration page first. "Sign in" (0)
        // and closing the dialog (-1) both go straight to the sign-in dialog.
        if (choice == 1) {
            openURL(AppConfig.registerUrl());
        }
        LoginDialog.startLoginDialog().show();
    }

    /** Sign in from inside a running trial: close the app and return to the sign-in screen. */
    private void signInFromTrial() {
        // No server token is revoked here. Because no one is signed in, killApplicationProcessTree
        // skips the server logout and goes straight to teardown, and the listener then opens
        // sign-in.
        popupMenu.setVisible(false);
        killApplicationProcessTree(new LogoutListener() {
            @Override
            public void afterLogoutProcess() {
                LoginDialog.startLoginDialog().show();
            }
        });
    }

    /** Opens the app for a signed-in session. */
    public static ATCapture startSignedIn() {
        // The frame comes first, because recovery notifications and the tray menu need it. The
        // schedulers that follow are started once per run, so signing in again in the same run
        // keeps one refresher. The notice is taken from AppConfig, so it shows once.
        ATCapture capture = startATCapture();
        offerRecordingRecovery();
        startProfileRefresher();
        HardwareEncoder.checkInBackground();
        ActivityWatcher.start();
        // Process any pending upload jobs from the queue.
        UploadQueue.start();
        // Load the current plan usage for the tray menu.
        refreshUsage();
        // A server announcement, shown once.
        String notice = AppConfig.takeNewNotice();
        if (notice != null) {
            SweetAlert.showAlert(notice);
        }
        return capture;
    }

    /** Offers to finish any unsaved recording session left behind - one notification per
     *  session directory; clicking it finishes the parts into a video in the Videos
     *  folder. No-op when the recorder isn't available or a recording is running. */
    private static void offerRecordingRecovery() {
        // Skipped while recording, so a live session directory is never offered. The scan runs on
        // a daemon thread, and each directory with parts posts its own notification on the EDT.
        // Clicking one merges the parts on another thread. FfmpegRecorder.finish returns null on
        // success and an error text otherwise. Example: a directory named session-7 with three
        // parts becomes Recovered_recording-session-7.mp4 in Videos.
        if (!FfmpegRecorder.isAvailable() || ScreenRecorderApp.isRecording()) {
            return;
        }
        Thread scan = new Thread(() -> {
            for (Path dir : FfmpegRecorder.recoverable()) {
                List<Path> parts = FfmpegRecorder.parts(dir);
                // A directory without parts has nothing to recover and gets no notification.
                if (parts.isEmpty()) {
                    continue;
                }
                SwingUtilities.invokeLater(() -> {
                    ATCapture atCaptureObj = getAtCaptureObj();
                    if (atCaptureObj == null) {
                        return;
                    }
                    atCaptureObj.showSweetNotification("An unfinished recording was found",
                            "It stopped before it was saved (" + dir.getFileName()
                                    + "). Click to save it to your Videos folder.",
                            new NotificationListener() {
                                @Override
                                public void onNotificationClick(NotificationEvent event, NotificationDao data) {
                                    File out = new File(SysFileUtil.DIR_VIDEOS,
                                            "Recovered_recording-" + dir.getFileName() + ".mp4");
                                    new Thread(() -> {
                                        String error = FfmpegRecorder.finish(parts, out);
                                        SwingUtilities.invokeLater(() -> {
                                            if (error == null) {
                                                ScreenCapture.revealFileInFolder(out);
                                            } else {
                                                SweetAlert.showAlert("The recording couldn’t be recovered: " + error);
                                            }
                                        });
                                    }, "atc-recording-recover").start();
                                }
                            }, NotificationDao.NotifyType.INFO);
                });
            }
        }, "atc-recording-recovery");
        scan.setDaemon(true);
        scan.start();
    }

    /** Periodic profile refresh: at the configured interval the running app re-calls
     *  {@code me} and applies the latest permissions. Daemon thread; starts once per app run. */
    private static ScheduledExecutorService profileRefresher;

    /**
     * Synchronized with the null check, so only one refresher chain exists per run. The daemon
     * thread never holds the JVM open.
     */
    private static synchronized void startProfileRefresher() {
        if (profileRefresher != null) {
            return;
        }
        profileRefresher = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "atc-profile-refresh");
            thread.setDaemon(true);
            return thread;
        });
        scheduleNextProfileRefresh();
    }

    /** One-shot scheduling at the interval read now, so a changed setting applies on the next cycle. */
    private static void scheduleNextProfileRefresh() {
        // Chains one-shot tasks instead of using a fixed rate. The interval is read from AppConfig
        // each time a task is scheduled, and the finally block reschedules even when
        // refreshProfileNow throws, so the chain never breaks. Example: at an interval of 15
        // minutes, a change to 60 applies from the task scheduled after the next run.
        profileRefresher.schedule(() -> {
            try {
                refreshProfileNow();
            } finally {
                scheduleNextProfileRefresh();
            }
        }, AppConfig.profileRefreshMinutes(), TimeUnit.MINUTES);
    }

    // Time of the last profile refresh, used to throttle refreshes.
    private static volatile long lastProfileRefresh;

    /** The last-known plan name; {@code null} until a usage response lands. */
    public static String planName() {
        // Reads the volatile field once into a local, so the checks and the read see the same
        // snapshot. A missing, null or non-string plan yields null, which hides the plan pill.
        JsonObject snapshot = usage;
        try {
            return snapshot != null && snapshot.has("plan") && !snapshot.get("plan").isJsonNull()
                    ? snapshot.get("plan").getAsString() : null;
        } catch (Exception ignore) {
            return null;
        }
    }

    /** The last usage snapshot. Volatile: written by the HTTP thread, read on the EDT. */
    private static volatile JsonObject usage;

    /** Fetches {@code usage} and caches it for the tray-menu meter. */
    public static void refreshUsage() {
        // Guests have no usage and return at once. PlanLimits is refreshed at the same time. Only
        // an OK answer holding a JSON object replaces the snapshot; errors keep the old one, so
        // the menu may show older numbers.
        if (!SignInManager.isLoggedIn()) {
            return;
        }
        PlanLimits.refresh();
        new RestClient(API.API_URL + "usage", ReqMethod.GET, true).execute(new HttpCallback() {
            @Override
            public void onComplete(int responseCode, String response, Resp data) {
                if (data.isStatusOk() && data.getInfo() != null && data.getInfo().isJsonObject()) {
                    usage = data.getInfo().getAsJsonObject();
                }
            }

            @Override
            public void onError(Exception e) {
                // Non-critical: the meter keeps its last value.
            }

            @Override
            public void onNetworkError(Exception e) {
            }
        });
    }

    /** The meter label, or null when there is no capture limit. */
    private static String usageLine() {
        // A missing or null limit hides the row. The method relies on captures_used being present
        // whenever capture_limit is. Example: used 47, limit 50 gives "47 of 50 captures used ·
        // Upgrade"; at used 50 the text is prefixed with "Limit reached: ".
        JsonObject snapshot = usage;
        if (snapshot == null || !snapshot.has("capture_limit") || snapshot.get("capture_limit").isJsonNull()) {
            return null;
        }
        int used = snapshot.get("captures_used").getAsInt();
        int limit = snapshot.get("capture_limit").getAsInt();
        return (used >= limit ? "Limit reached: " : "") + used + " of " + limit + " captures used " + "· Upgrade";
    }

    /** Refreshes the profile if the last refresh is more than five minutes old. */
    public static void refreshProfileIfStale() {
        // 300000 ms is five minutes. The timestamp starts at 0, so a tray open before any recorded
        // refresh always fetches.
        if (System.currentTimeMillis() - lastProfileRefresh > 300000L) {
            refreshProfileNow();
        }
    }

    /** Re-calls {@code me} and applies the fresh permissions right now; a 401 ends the session. */
    public static void refreshProfileNow() {
        // The timestamp is set before the request, so failed calls count too, and a burst of tray
        // opens makes at most one call every five minutes. Unlike at startup, a non-401 error
        // keeps the current permissions. On success Accessibility is told on the EDT and usage is
        // fetched again.
        if (!SignInManager.isLoggedIn()) {
            return;
        }
        lastProfileRefresh = System.currentTimeMillis();
        AppConfig.refresh();
        new RestClient(API.ME_CALL_URL, ReqMethod.GET, true).execute(new HttpCallback() {
            @Override
            public void onComplete(int responseCode, String response, Resp data) {
                if (data.isStatusOk() && data.getInfo(MeDao.class) != null) {
                    if (!allowedByPolicy(data.getInfo(MeDao.class))) {
                        return; // session ended by the managed domain policy
                    }
                    SignInManager.SetProfileInfo(data.getInfo(MeDao.class));
                    SwingUtilities.invokeLater(Accessibility::permissionsChanged);
                    refreshUsage();
                } else if (data.isUnauthorized()) {
                    SwingUtilities.invokeLater(() -> sessionEnded(data));
                }
            }

            @Override
            public void onError(Exception e) {
                SweetAlert.log(e);
            }

            @Override
            public void onNetworkError(Exception e) {
            }
        });
    }

    /** Managed domain policy: whether the signed-in identity may use this install.
     *  A disallowed email gets its server session revoked and the local session ended. */
    public static boolean allowedByPolicy(MeDao me) {
        // A null profile counts as allowed. For a blocked email the token is revoked without
        // waiting and the session end is queued before returning false, so callers only need to
        // stop what they were doing.
        if (me != null && !Policy.isEmailAllowed(me.getEmail())) {
            revokeTokenOnServer();
            onSessionEnded(policyDomainMessage());
            return false;
        }
        return true;
    }

    /** The user-facing message for a policy domain block. */
    public static String policyDomainMessage() {
        // Example: the allowed domains a.org and b.org are joined as "a.org, b.org" inside the
        // sentence.
        return "Your organisation only allows ATCapture accounts from "
                + String.join(", ", Policy.allowedEmailDomains()) + " on this PC. "
                + "Sign in with your work account.";
    }

    /** Revokes the stored token on the server, if there is one; the result is ignored. */
    public static void revokeTokenOnServer() {
        // Makes no call when no token is stored. Every callback is empty, so the result is never
        // seen and local sign-out continues either way.
        if (Pref.prefs.get(Pref.AUTH_TOKEN_PREF, null) == null) {
            return;
        }
        new RestClient(API.LOGOUT_URL, ReqMethod.POST, true).execute(new HttpCallback() {
            @Override
            public void onComplete(int responseCode, String response, Resp data) {
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onNetworkError(Exception e) {
            }
        });
    }

    /**
     * Main window instance accessor.
     */
    public static ATCapture getAtCaptureObj() {
        // Returns null before the first startATCapture and after any teardown, so callers must
        // check.
        return atCaptureObj;
    }

    /**
     * Header row of the tray menu for signed-in users: an avatar spanning two rows, the name with
     * a plan pill, and a shortened email. It is rebuilt on every menu open, so it always reads the
     * current sign-in data and plan.
     */
    private static class ProfileMenuItem extends JPanel {
        private ActionListener actionListener;

        public ProfileMenuItem() {
            setOpaque(false);
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 18));

            MeDao userData = SignInManager.getSignInData();
            // A missing or blank name shows "Your account", and a missing email shows as empty.
            // The Avatar is always built from the name shown.
            String profileName = (userData != null && userData.getName() != null && !userData.getName().isBlank())
                    ? userData.getName()
                    : "Your account";
            String profileEmail = (userData != null && userData.getEmail() != null) ? userData.getEmail() : "";
            String profileAvatarUrl = (userData != null) ? userData.getAvatar() : null;

            Avatar avatar = new Avatar(profileName, 38);
            if (profileAvatarUrl != null && !profileAvatarUrl.isBlank()) {
                // The cached image is reused only for the same URL. A new URL starts a fresh
                // fetch, and the avatar keeps its default look until the image arrives.
                if (profileAvatarUrl.equals(trayAvatarUrl) && trayAvatar != null) {
                    avatar.setImage(trayAvatar);
                } else {
                    // Fetch off the EDT and set the image when it arrives.
                    Thread avatarLoad = new Thread(() -> {
                        try {
                            // If the menu is rebuilt while this fetch is running, the image still
                            // lands on this older Avatar, but the cache is filled for the next
                            // open.
                            BufferedImage image = ImageIO.read(new URL(profileAvatarUrl));
                            trayAvatarUrl = profileAvatarUrl;
                            trayAvatar = image;
                            SwingUtilities.invokeLater(() -> avatar.setImage(image));
                        } catch (Exception e) {
                            SweetAlert.log(e); // non-critical: keep the initials avatar
                        }
                    }, "atc-tray-avatar");
                    avatarLoad.setDaemon(true);
                    avatarLoad.start();
                }
            }
            GridBagConstraints gbc = new GridBagConstraints();
            // Column 0 holds the avatar across two rows. Column 1 stacks the name row over the
            // email and takes the extra width.
            gbc.gridheight = 2;
            gbc.insets = new Insets(0, 0, 0, 12);
            add(avatar, gbc);

            gbc.gridheight = 1;
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 0, 0, 0);
            // Name + plan pill on one line
            JPanel nameRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            nameRow.setOpaque(false);
            JLabel lblName = new JLabel(profileName);
            lblName.setFont(Theme.heading(14f));
            nameRow.add(lblName);
            String trayPlan = planName();
            if (trayPlan != null) {
                nameRow.add(Box.createHorizontalStrut(8));
                nameRow.add(Ui.pill(trayPlan, Theme.accentInk(), Theme.accentSoft()));
            }
            add(nameRow, gbc);

            // Email, shortened in both the local part and the domain; the tooltip keeps
            // the full address.
            String emailText = profileEmail;
            // Only addresses over 22 characters with an @ after the first position are shortened.
            // The local part keeps 19 minus the domain length, but never fewer than 3 characters;
            // a domain over 18 characters keeps 17 plus an ellipsis. Example: a 13-character local
            // part and a 12-character domain (25 in all) keep 7 local characters, an ellipsis and
            // the whole domain.
            int at = profileEmail.indexOf('@');
            if (profileEmail.length() > 22 && at > 0) {
                String localPart = profileEmail.substring(0, at);
                String domain = profileEmail.substring(at);
                int keptLocal = Math.max(3, 19 - domain.length());
                String local = localPart.length() > keptLocal
                        ? localPart.substring(0, keptLocal) + "…" : localPart;
                String dom = domain.length() > 18 ? domain.substring(0, 17) + "…" : domain;
                emailText = local + dom;
            }
            JLabel lblEmail = new JLabel(emailText);
            // The tooltip appears only when the text was actually shortened.
            if (!emailText.equals(profileEmail)) {
                lblEmail.setToolTipText(profileEmail);
            }
            lblEmail.setFont(Theme.font(12.5f));
            lblEmail.setForeground(Theme.fg2());
            // Fixed preferred width keeps the menu compact.
            lblEmail.setPreferredSize(new Dimension(120, lblEmail.getPreferredSize().height));
            add(lblEmail, gbc);

            setToolTipText("View your profile");
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            // A click reaches the single listener on mouse press rather than release. Hovering
            // imitates menu-item selection by painting the look-and-feel's selection colour and
            // clearing it on exit.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    if (actionListener != null) {
                        actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
                    }
                }

                @Override
                public void mouseEntered(MouseEvent evt) {
                    setOpaque(true);
                    setBackground(UIManager.getColor("MenuItem.selectionBackground"));
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent evt) {
                    setOpaque(false);
                    repaint();
                }
            });
        }

        /**
         * Replaces any listener set before, since only one is kept.
         */
        public void addActionListener(ActionListener listener) {
            this.actionListener = listener;
        }
    }

    /** Tray menu item that dispatches its own clicks to the matching action. */
    private class ATTrayMenuItem extends JMenuItem implements ActionListener {
        /**
         * Registers itself as its own listener. Rows that also get a lambda, such as the trial,
         * editor or usage rows, run both handlers; the self handler matches no field for them and
         * only hides the menu.
         */
        public ATTrayMenuItem(String title, Icon icon) {
            super(title);
            setIcon(icon);
            addActionListener(this);
            styleTrayItem(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // Compares references with the fields of the current menu. An item not assigned to any
            // field falls through to the shared hide at the end.
            if (source == dashboard) {
                openDashboard();
            } else if (source == qrManger) {
                QRCodeDialog.startQRCodeDialog();
            } else if (source == capture) {
                // The menu goes first, and its host window with it; the screen is grabbed once they are gone.
                popupMenu.setVisible(false);
                // A 400 ms one-shot Swing timer gives the menu and its host dialog time to leave
                // the screen before the grab.
                Timer grab = new Timer(400, ev -> openScreenCapture());
                grab.setRepeats(false);
                grab.start();
            } else if (source == shortu) {
                openShortU();
            } else if (source == videoRecorder) {
                openVideoRecorder();
            } else if (source == uploadExternalFile) {
                openFileChooserToUploadFile();
            } else if (source == feedback) {
                openFeedBackForm();
            } else if (source == visit) {
                openURL(AppConfig.websiteUrl());
            } else if (source == about) {
                openAboutUs();
            } else if (source == help) {
                openURL("https://help.example");
            } else if (source == settings) {
                openSettings();
            } else if (source == updates) {
                new CheckUpdateDialog(false);
            } else if (source == themeToggle) {
                validateAndToggleTheme();
                themeToggle.setIcon(themeToggleIcon());
                themeToggle.setText(themeToggleText());
            } else if (source == notifications) {
                NotificationManager.toggleNotificationManagerView();
            } else if (source == logout) {
                // The server token is revoked first, while it is still stored. Teardown follows,
                // and after it the sign-in dialog opens.
                revokeTokenOnServer();
                killApplicationProcessTree(new LogoutListener() {
                    @Override
                    public void afterLogoutProcess() {
                        LoginDialog.startLoginDialog().show();
                    }
                });
            } else if (source == restartApp) {
                restartAppCall();
            } else if (source == exitSoftware) {
                exitProcess();
            }
            // Runs after every branch, including items whose own lambdas already hid the menu.
            popupMenu.setVisible(false);
        }
    }

    /**
     * <b>Short Description:</b>
     *
     * <pre>
     * Registers global short-cut keys for various functionalities.
     * </pre>
     */
    public void registerGlobalShortcuts() {
        // SwingDispatchService delivers native key events on the EDT, so nativeKeyPressed can
        // touch Swing directly. A failure to hook is only logged, and the app stays usable from
        // the tray.
        try {
            GlobalScreen.setEventDispatcher(new SwingDispatchService());
            GlobalScreen.registerNativeHook();
            GlobalScreen.addNativeKeyListener(this);
        } catch (NativeHookException e) {
            SweetAlert.log(e);
        }
    }

    /** Instance screenshot capture. */
    public void openScreenCapture() {
        ScreenCapture.OpenScreenshot();
    }

    public void openScreenCaptureByHotkey() {
        // OpenScreenshot can return null, and then no flag is set. Otherwise the session is marked
        // as started by the selected-area hotkey.
        ScreenCapture screenCapture = ScreenCapture.OpenScreenshot();
        if (screenCapture != null) {
            screenCapture.setShortcutSelectedAreaCapture(true);
        }
    }

    /**
     * Edit Screenshot image opening by cmd arg.
     * @param imgFile image file.
     */
    public void editScreenshotImg(File imgFile) {
        ScreenCapture.OpenEditScreenshot(imgFile);
    }

    /** Settings. */
    public void openSettings() {
        SettingsDialog.startSettingsDialog().show();
    }

    /** Short'u service. */
    public void openShortU() {
        // Gated by a permission. Without it the call does nothing and shows no alert, and the same
        // holds for the dashboard and recorder openers below.
        if (SignInManager.hasPermission("createShortUrl")) {
            ShortUDialog.startShortuDialog().show();
        }
    }

    /** open feedback form. */
    public void openFeedBackForm() {
        FeedbackDialog.startFeedbackDialog().show();
    }

    /** Open Dashboard tool. */
    public void openDashboard() {
        if (SignInManager.hasPermission("allowDashboard")) {
            openURL(AppConfig.dashboardUrl());
        }
    }

    /** Open video recorder. */
    public void openVideoRecorder() {
        if (SignInManager.hasPermission("screenRecord")) {
            GraphBoard.startGraphBoard();
        }
    }

    public static boolean isDarkTheme() {
        // Derives the theme from the installed look-and-feel's toString with the "class " prefix
        // removed, and checks whether it contains THEMES[1], the name GetSystemTheme returns for
        // dark mode.
        String laf = UIManager.getLookAndFeel().toString().replace("class ", "");
        return laf.indexOf(Basic.THEMES[1]) >= 0;
    }

    /** Show about-us dialog. */
    public void openAboutUs() {
        AboutUs.startAboutUs().show();
    }

    /** Open local files in Uploader frame.*/
    public void openFileChooserToUploadFile() {
        // With both type permissions a three-way dialog asks. Video is option 0 (YES_OPTION) and
        // Image is option 1 (NO_OPTION), so Cancel or closing the dialog does nothing. With one
        // permission that chooser opens directly, and with none nothing happens.
        if (SignInManager.hasPermission("externalFileUpload")) {
            boolean allowExternalVideo = SignInManager.hasPermission("externalVideoFileUpload");
            boolean allowExternalImage = SignInManager.hasPermission("externalImageFileUpload");
            if (allowExternalVideo && allowExternalImage) {
                Object[] options = {"Video", "Image", "Cancel"};
                int response = JOptionPane.showOptionDialog(this,
                        "Please confirm the type of file you want to upload.", "Choose an option",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                if (response == JOptionPane.YES_OPTION || response == JOptionPane.NO_OPTION) {
                    if (response == JOptionPane.YES_OPTION) {
                        videoFileChooser();
                    } else {
                        imageFileChooser();
                    }
                }
            } else if (allowExternalVideo) {
                videoFileChooser();
            } else if (allowExternalImage) {
                imageFileChooser();
            }
        }
    }

    private void videoFileChooser() {
        FileFilter videoFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories always pass, so the user can move between folders; files pass by
                // extension only.
                if (f.isDirectory()) {
                    return true;
                }
                return isVideoFile(f);
            }

            @Override
            public String getDescription() {
                // Follows the supported-formats registry.
                List<String> formatArrayList = VideoConverter.Format.getFormatArrayList();
                // Example: the registry [.mp4, .webm] prints as "[.mp4, .webm]", every dot becomes
                // "*.", and the brackets are cut, giving "Video Files (*.mp4, *.webm)" through the
                // :param placeholder.
                String description = Arrays.toString(formatArrayList.toArray(new String[formatArrayList.size()])).toLowerCase().replace(".", "*.");
                description = description.substring(1, description.length() - 1);
                return LangUtil.PluckStr("Video Files (:param)", description);
            }

            @Override
            public boolean equals(Object obj) {
                return (this == obj);
            }

            public FileFilter getAcceptAllFileFilter() {
                return null;
            }
        };

        openFileChooser("Choose a Video File", videoFilter, UploadDao.UploadType.VIDEO);
    }

    private void imageFileChooser() {
        FileFilter imageFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories pass for navigation, and files must match isImageFile's extension
                // list.
                if (f.isDirectory()) {
                    return true;
                }
                return isImageFile(f);
            }

            @Override
            public String getDescription() {
                return "Image Files (*.jpg, *.jpeg, *.png, *.bmp, *.tiff, *.webp)";
            }

            @Override
            public boolean equals(Object obj) {
                return (this == obj);
            }

            public FileFilter getAcceptAllFileFilter() {
                return null;
            }
        };

        openFileChooser("Choose an Image File", imageFilter, UploadDao.UploadType.IMAGE);
    }

    private void openFileChooser(String title, FileFilter fileFilter, UploadDao.UploadType fileType) {
        // The accept-all filter is disabled, so the given filter is the only choice. Cancelling
        // returns without any upload.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(fileFilter);
        fileChooser.setDialogTitle(title);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            uploadExternalFile(selectedFile, fileType);
        }
    }

    /**
     * Open upload frame for external files uploading.
     *
     * @param file The external file.
     * @param type The Uploaded file type VIDEO OR IMAGE.
     */
    private void uploadExternalFile(File file, UploadDao.UploadType type) {
        // Permissions are checked again here because command-line uploads reach this method
        // without any earlier check. An image is read, watermarked and passed to the uploader as
        // pixels, while a video is passed as the file itself. On cancel, when
        // ScreenCapture.CheckAndNotify agrees, a warning notification reopens the uploader with
        // the same UploadDao.
        UploadSourceType uploadSourceType = UploadSourceType.EXTERNAL;
        if (SignInManager.hasPermission("externalFileUpload")) {
            if (type.equals(UploadDao.UploadType.IMAGE)) {
                if (SignInManager.hasPermission("externalImageFileUpload")) {
                    try {
                        BufferedImage image = Canvas.addWaterMarkToImage(ImageIO.read(file));
                        UploadDao uploadDao = new UploadDao(image, UploadDao.UploadType.IMAGE);
                        uploadDao.setExternalFile(true);
                        uploadDao.setPickedFile(true);
                        new UploaderDialog(uploadDao, uploadSourceType).addUploadListener(new UploadListener() {
                            @Override
                            public void uploadCanceled(UploadDao data) {
                                if (ScreenCapture.CheckAndNotify("External Image Upload Canceled!", "Click here to re-upload the external image file.", data, uploadSourceType)) {
                                    // The notification shows the watermarked image and reopens the
                                    // uploader with the cancelled data, so nothing is read from
                                    // disk again.
                                    getAtCaptureObj().showSweetNotification("External Image Upload Canceled!", "Click here to re-upload the external image file.", image, new NotificationListener() {
                                        @Override
                                        public void onNotificationClick(NotificationEvent evt, NotificationDao dao) {
                                            new UploaderDialog(data, uploadSourceType);
                                        }
                                    }, NotificationDao.NotifyType.WARNING);
                                }
                            }
                        });
                    } catch (IOException e) {
                        SweetAlert.show(e, DialogType.DIALOG);
                    }
                } else {
                    SweetAlert.showAlert(LangUtil.PluckStr("You don't have access to :param.", "Upload external image file"));
                }
            } else if (type.equals(UploadDao.UploadType.VIDEO)) {
                if (SignInManager.hasPermission("externalVideoFileUpload")) {
                    try {
                        UploadDao uploadDao = new UploadDao(file, UploadDao.UploadType.VIDEO);
                        uploadDao.setExternalFile(true);
                        uploadDao.setPickedFile(true);
                        new UploaderDialog(uploadDao, uploadSourceType).addUploadListener(new UploadListener() {
                            @Override
                            public void uploadCanceled(UploadDao data) {
                                if (ScreenCapture.CheckAndNotify("External Video Upload Canceled!", "Click here to re-upload the external video file.", data, uploadSourceType)) {
                                    // The video branch has no thumbnail, so this notification is
                                    // text only.
                                    getAtCaptureObj().showSweetNotification("External Video Upload Canceled!", "Click here to re-upload the external video file.", new NotificationListener() {
                                        @Override
                                        public void onNotificationClick(NotificationEvent evt, NotificationDao dao) {
                                            new UploaderDialog(data, uploadSourceType);
                                        }
                                    }, NotificationDao.NotifyType.WARNING);
                                }
                            }
                        });
                    } catch (Exception e) {
                        SweetAlert.show(e, DialogType.DIALOG);
                    }
                } else {
                    SweetAlert.showAlert(LangUtil.PluckStr("You don't have access to :param.", "Upload external video file"));
                }
            } else {
                SweetAlert.show("Invalid file. Please choose Image (.jpg, .jpeg, .png, .gif, .bmp, .tiff, .webp) or Video (.mp4) files only");
            }
        } else {
            SweetAlert.showAlert(LangUtil.PluckStr("You don't have access to :param.", "Upload External File"));
        }
    }

    /**
     * Checks if a file is an image based on its file extension.
     * @param file The file object to check.
     * @return True if the file is image false otherwise.
     */
    public static boolean isImageFile(File file) {
        // Matches on the case-insensitive extension alone and never inspects the file's contents.
        // Example: PHOTO.JPEG passes and photo.gif fails.
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png") || fileName.endsWith(".bmp") || fileName.endsWith(".tiff") || fileName.endsWith(".webp");
    }

    /**
     * Checks if a file is a video based on its file extension.
     * @param file The file object to check.
     * @return True if the file is video false otherwise.
     */
    public static boolean isVideoFile(File file) {
        // Lowercases the name and compares it with the registry entries as given, so a match
        // assumes lowercase entries. The first matching suffix returns true.
        String fileName = file.getName().toLowerCase();
        // Formats come from the supported-formats registry.
        List<String> formatArrayList = VideoConverter.Format.getFormatArrayList();
        String[] videoFormats = formatArrayList.toArray(new String[formatArrayList.size()]);
        for (String format : videoFormats) {
            if (fileName.endsWith(format)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <b>Short Description:</b>
     *
     * <pre>
     * Kills the entire application, including the progress.
     * </pre>
     *
     * @param logoutListener an instance of {@link LogoutListener}.
     */
    private void killApplicationProcessTree(LogoutListener logoutListener) {
        // Refuses while a recording can't stop safely, and then neither listener is called.
        // beforeLogoutProcess runs first. Teardown goes on only when the server logout succeeds or
        // no one was signed in. Any exception shows an error and exits the JVM, so a
        // half-torn-down app never stays open.
        if (!RecorderFrame.CanSafeExist()) {
            return;
        }
        if (logoutListener != null) logoutListener.beforeLogoutProcess();
        try {
            boolean isLoggedOut = true;
            if (SignInManager.isLoggedIn()) {
                isLoggedOut = SignInManager.Logout(SignInManager.getSignUserId());
            }
            // When Logout returns false everything keeps running and the user stays in the app;
            // afterLogoutProcess isn't called.
            if (isLoggedOut) {
                ActivityWatcher.reset();
                closeOwnWindows();
                tray.remove(trayIcon);
                Watcher.stopWatching();
                // The hook is removed only when it was registered, since registration may have
                // failed at startup.
                if (GlobalScreen.isNativeHookRegistered()) {
                    GlobalScreen.removeNativeKeyListener(this);
                    GlobalScreen.unregisterNativeHook();
                }
                if (Accessibility.getAccessibilityTool() != null) {
                    Accessibility.stopAccessibilityTool();
                }
                if (NotificationManager.getNotificationManagerObj() != null) {
                    NotificationManager.getNotificationManagerObj().removeAllNotificationItems();
                    NotificationManager.removeNotificationManager();
                }
                NotificationBank.removeAllNotifications();
                // Uses the static field, which is this instance. Setting it to null lets
                // startATCapture build a new one.
                atCaptureObj.dispose();
                atCaptureObj = null;
                if (logoutListener != null) logoutListener.afterLogoutProcess();
            }
        } catch (Exception e) {
            SweetAlert.show(e, "Sorry! Unable to log out. Please try again later.", SweetAlert.ERROR);
            System.exit(0);
        }
    }

    /**
     * <b>Short Description:</b>
     *
     * <pre>
     * Kills the entire application, including the progress.
     * </pre>
     *
     * @param logoutListener an instance of {@link LogoutListener}.
     */
    public void killProcessForceUpdate(LogoutListener logoutListener) {
        // Tears down the same parts as killApplicationProcessTree, but without the recording
        // guard, the server logout, the activity reset, clearing NotificationBank or
        // beforeLogoutProcess. A failure shows an error and exits the JVM.
        try {
            closeOwnWindows();
            tray.remove(trayIcon);
            Watcher.stopWatching();
            if (GlobalScreen.isNativeHookRegistered()) {
                GlobalScreen.removeNativeKeyListener(this);
                GlobalScreen.unregisterNativeHook();
            }
            if (Accessibility.getAccessibilityTool() != null) {
                Accessibility.stopAccessibilityTool();
            }
            if (NotificationManager.getNotificationManagerObj() != null) {
                NotificationManager.getNotificationManagerObj().removeAllNotificationItems();
                NotificationManager.removeNotificationManager();
            }
            atCaptureObj.dispose();
            atCaptureObj = null;
            if (logoutListener != null)
                logoutListener.afterLogoutProcess();
        } catch (Exception e) {
            SweetAlert.show(e, "Something went wrong, We are unable to close force update.", SweetAlert.ERROR);
            System.exit(0);
        }
    }

    /** Exits the application. */
    private void exitProcess() {
        // Returns silently while recording. The exit runs on a separate thread after one second,
        // letting the current event finish, and the temp folder is removed just before
        // System.exit.
        if (!RecorderFrame.CanSafeExist()) {
            return;
        }
        Thread exitThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    handleTempFolder(0);
                    System.exit(0);
                } catch (InterruptedException e) {
                    SweetAlert.log(e);
                }
            }
        };
        exitThread.setName("Exit Application");
        exitThread.start();
    }

    /** Restarts the application. */
    private void restartAppCall() {
        // Returns silently while recording. After the same one-second delay the lock is released
        // before the new process starts, so that process becomes the primary instance. When exec
        // fails the error is logged and this instance keeps running.
        if (!RecorderFrame.CanSafeExist()) {
            return;
        }
        Thread restartThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    // The new instance must find the single-instance lock free, not hand its start to this one.
                    JUnique.releaseLock(ATCapture.class.getName());
                    Runtime.getRuntime().exec("atcapture");
                    System.exit(0);
                } catch (InterruptedException | IOException e) {
                    SweetAlert.log(e);
                }
            }
        };
        restartThread.setName("Exit & Restart Application");
        restartThread.start();
    }

    /**
     * Restarts the application when screen resolution is changed.
     * @param screenChange screen change.
     */
    private void restartAppCallForResolutionChange(Watcher.ResolutionChange screenChange) {
        DisplayMode previousDisplayMode = screenChange.getPreviousMode();
        DisplayMode currentDisplayMode = screenChange.getCurrentMode();

        Object[] options = {"Proceed to Restart", "I'll do it later!"};

        // Example: a change from 1920x1080 to 2560x1440 fills the placeholders in the order old
        // width, old height, new width, new height.
        String dialogMessage =
                """
                        <html>We noticed that your screen resolution has changed (<b>{replaceParam1}x{replaceParam2}</b> → <b>{replaceParam3}x{replaceParam4}</b>).<br>\
                        To ensure the best experience, the application will restart automatically.<br>\
                        Please save your work and close any open windows.</html>\
                        """
                        .replace("{replaceParam1}", String.valueOf(previousDisplayMode.getWidth()))
                        .replace("{replaceParam2}", String.valueOf(previousDisplayMode.getHeight()))
                        .replace("{replaceParam3}", String.valueOf(currentDisplayMode.getWidth()))
                        .replace("{replaceParam4}", String.valueOf(currentDisplayMode.getHeight()));

        JOptionPane optionPane = new JOptionPane(
                dialogMessage,
                JOptionPane.QUESTION_MESSAGE,
                JOptionPane.YES_NO_OPTION,
                null,
                options,
                options[0]
        );

        // A modal dialog owned by the frame, forced on top and announced with a beep. setVisible
        // blocks until the user answers.
        JDialog dialog = optionPane.createDialog(this, "Screen Resolution Change Detected");
        Toolkit.getDefaultToolkit().beep();
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);

        // getValue is null when the dialog is closed without a choice. Since the options are
        // strings, the chosen label itself comes back, and only "Proceed to Restart" restarts.
        Object selectedValue = optionPane.getValue();
        if (selectedValue == null) {
            return;
        }

        if (options[0].equals(selectedValue)) {
            restartAppCall();
        }
    }

    /** Closes all related windows. */
    private void closeOwnWindows() {
        // Disposes every window this frame owns, then every ownerless window in the JVM. The
        // second pass also covers dialogs opened without a parent, the popup's host dialog and
        // this frame itself.
        Window[] windows = getOwnedWindows();
        for (Window window : windows) {
            window.dispose();
        }
        Window[] allWindows = getOwnerlessWindows();
        for (Window window : allWindows) {
            window.dispose();
        }
    }

    private void instantScreenshotCopy() {
        // Grabs the screen with ScreenCapture.captureWMScreen and copies it at once. A missing
        // permission shows an alert, unlike the menu openers, which stay silent.
        if (SignInManager.hasPermission("copyScreenshot")) {
            copyBufferedImage("Instant Copy Screenshot", Pref.CopyScreenshotMessage(), ScreenCapture.captureWMScreen());
        } else {
            SweetAlert.showAlert(LangUtil.PluckStr("You don't have access to :param.", "Copy Screenshot"));
        }
    }

    private void instantScreenshotSave() {
        if (SignInManager.hasPermission("saveScreenshot")) {
            try {
                // The file name is the timestamp from TypeCast plus the preferred format as the
                // extension, saved in the Downloads folder under the user's home. The same
                // preference names the ImageIO writer. Example: with format png the file is
                // <timestamp>.png. mkdirs creates Downloads when it's missing, and any failure is
                // only logged.
                String ddMMyyyy_HHmmss_ms_a = TypeCast.dateToString();
                String imageName = ddMMyyyy_HHmmss_ms_a + "." + Pref.GetScreenshotFormat();
                String filePath = System.getProperty("user.home") + SysFileUtil.FILE_SEPARATOR + "Downloads" + SysFileUtil.FILE_SEPARATOR + imageName;
                File fileToUpload = new File(filePath);
                fileToUpload.getParentFile().mkdirs();

                BufferedImage genImage = ScreenCapture.captureWMScreen();
                ImageIO.write(genImage, Pref.GetScreenshotFormat(), fileToUpload);
                String saveMessage = Pref.InstanceSaveMessage(fileToUpload);

                // CheckAndNotifyForRevealInExplorer decides whether the notification appears.
                // Clicking it reveals the saved file.
                if (ScreenCapture.CheckAndNotifyForRevealInExplorer("Instant Save Screenshot", saveMessage, fileToUpload)) {
                    showSweetNotification("Instant Save Screenshot", saveMessage, genImage, new NotificationListener() {
                        @Override
                        public void onNotificationClick(NotificationEvent evt, NotificationDao dao) {
                            ScreenCapture.revealFileInFolder(fileToUpload);
                        }
                    }, NotificationDao.NotifyType.DONE);
                }
            } catch (Exception e) {
                SweetAlert.log(e);
            }
        } else {
            SweetAlert.showAlert(LangUtil.PluckStr("You don't have access to :param.", "Save Screenshot"));
        }
    }

    private void instantScreenshotUpload() {
        if (SignInManager.hasPermission("uploadScreenshot")) {
            UploadSourceType uploadSourceType = UploadSourceType.SYSTEM;
            // The same capture is used for the upload and as the thumbnail of the re-upload
            // notification.
            BufferedImage captureWMScreen = ScreenCapture.captureWMScreen();
            UploadDao uploadDao = new UploadDao(captureWMScreen, UploadDao.UploadType.IMAGE);
            new UploaderDialog(uploadDao, uploadSourceType).addUploadListener(new UploadListener() {
                @Override
                public void uploadCanceled(UploadDao data) {
                    if (ScreenCapture.CheckAndNotify("Instant Upload Canceled!", "Click here to re-upload the screenshot", data, uploadSourceType)) {
                        getAtCaptureObj().showSweetNotification("Instant Upload Canceled!", "Click here to re-upload the screenshot", captureWMScreen, new NotificationListener() {
                            @Override
                            public void onNotificationClick(NotificationEvent evt, NotificationDao dao) {
                                new UploaderDialog(data, uploadSourceType);
                            }
                        }, NotificationDao.NotifyType.WARNING);
                    }
                }
            });
        } else {
            SweetAlert.showAlert(LangUtil.PluckStr("You don't have access to :param.", "Upload Screenshot"));
        }
    }

    /** Builds the system tray icon. Logs an exception if the icon is
     * not loaded. */
    private void buildSystemTrayIcon() {
        try {
            // Tracked by the theme so the menu repaints when the theme changes.
            popupMenu = Theme.track(new JPopupMenu());
            tray = SystemTray.getSystemTray();
            tray.getTrayIconSize();
            trayIcon = new TrayIcon(Basic.BRAND_LOGO);
            /** Popup trigger opens the menu; any other click opens the screen capture. */
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                }

                @Override
                public void mouseReleased(MouseEvent evt) {
                    // On X11 the popup trigger is the press, so the released right button counts too.
                    if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
                        // The menu is rebuilt first so its preferred size is known, and it is
                        // placed with its bottom-right corner at the pointer. Example: pointer
                        // (1900, 1060) and a 260x540 menu put the host dialog at (1640, 520).
                        Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
                        // The profile refresh runs asynchronously, so this open uses the current
                        // permissions and the next open sees any update.
                        refreshProfileIfStale();
                        revalidateSystemTrayIconPopupMenuItems();
                        Dimension popupSize = popupMenu.getPreferredSize();
                        int screenWidth = mouseLocation.x - popupSize.width;
                        int screenHeight = mouseLocation.y - popupSize.height;
                        showPopup(screenWidth, screenHeight, popupSize);
                    } else {
                        // Any other release, such as a left click, starts a capture.
                        openScreenCapture();
                    }
                }
            });
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip(LangUtil.PluckStr(":param - Press the \"Print Screen\" key on the keyboard to take a screenshot.", "ATCapture"));
            tray.add(trayIcon);
        } catch (Exception e) {
            SweetAlert.log(e);
        }
    }

    /**
     * Rebuilds the tray popup menu items each time it opens, so they reflect the
     * current theme, session and permissions.
     */
    private void revalidateSystemTrayIconPopupMenuItems() {
        // Every item is created again on each open, so icons, labels and permission-gated rows
        // never carry over from the previous open.
        if (popupMenu.getComponentCount() > 0) {
            popupMenu.removeAll();
        }

        themeToggle = new ATTrayMenuItem(themeToggleText(), themeToggleIcon());
        updates = new ATTrayMenuItem("Check for updates", trayIcon("Assets/Icons/update.svg"));
        settings = new ATTrayMenuItem("Settings", trayIcon("Assets/Icons/setting_panel.svg"));
        capture = new ATTrayMenuItem("Take a screenshot", trayIcon("Assets/Icons/capture.svg"));
        visit = new ATTrayMenuItem("Visit website", trayIcon("Assets/Icons/website.svg"));
        about = new ATTrayMenuItem("About ATCapture", trayIcon("Assets/Icons/about.svg"));
        help = new ATTrayMenuItem("Help center", trayIcon("Assets/Icons/help.svg"));
        feedback = new ATTrayMenuItem("Send feedback", trayIcon("Assets/Icons/feedback.svg"));
        logout = new ATTrayMenuItem("Sign out", trayIcon("Assets/Icons/logout.svg"));
        restartApp = new ATTrayMenuItem("Restart ATCapture", trayIcon("Assets/Icons/restart-square.svg"));
        exitSoftware = new ATTrayMenuItem("Quit ATCapture", trayIcon("Assets/Icons/exit.svg"));

        // Not being signed in is treated as the trial case: trial rows head the menu, and the
        // library and Sign out entries are left out.
        boolean guest = !SignInManager.isLoggedIn();
        if (guest) {
            // Trial: the remaining days and a sign-in entry head the menu.
            Trial.State trialState = Trial.state();
            ATTrayMenuItem remaining = new ATTrayMenuItem(
                    "Free trial · " + trialState.daysLeft()
                            + (trialState.daysLeft() == 1 ? " day" : " days") + " left",
                    trayIcon("Assets/Icons/about.svg"));
            remaining.setForeground(Theme.accentInk());
            remaining.setToolTipText(
                    "Sign in or create a free account to upload, share links and use the dashboard");
            // Both trial rows leave the trial and open sign-in. The self handler matches no field
            // for them, so its only effect is hiding the menu.
            remaining.addActionListener(e -> signInFromTrial());
            popupMenu.add(remaining);
            ATTrayMenuItem signIn = new ATTrayMenuItem("Sign in or create account",
                    trayIcon("Assets/Icons/logout.svg"));
            signIn.addActionListener(e -> signInFromTrial());
            popupMenu.add(signIn);
        } else {
            profileMenuItem = new ProfileMenuItem();
            profileMenuItem.addActionListener(e -> {
                popupMenu.setVisible(false);
                new ProfileDialog().setVisible(true);
            });
            popupMenu.add(profileMenuItem);
        }
        popupMenu.add(new ATSeparator(0));

        popupMenu.add(capture);
        // The recorder row appears only with permission. The videoRecorder field keeps its earlier
        // item otherwise, but no row for it is added.
        if (SignInManager.hasPermission("screenRecord")) {
            videoRecorder = new ATTrayMenuItem("Record the screen", trayIcon("Assets/Icons/video-recorder.svg"));
            popupMenu.add(videoRecorder);
        }
        // Editors group: hidden when empty, a lone editor shown flat, two or more grouped.
        List<JMenuItem> editorItems = new ArrayList<>();
        // Items are collected first and then placed by addGroup: both editors allowed gives an
        // "Editors" submenu, one gives that item alone, and none gives nothing.
        if (EditorAccess.image()) {
            ATTrayMenuItem imageEditor = new ATTrayMenuItem("Image editor", trayIcon("Assets/Icons/image_editor.svg"));
            imageEditor.addActionListener(e -> {
                popupMenu.setVisible(false);
                ImageEditor.openEmpty();
            });
            editorItems.add(imageEditor);
        }
        // The video editor needs ffmpeg; hide the item when it's missing.
        if (EditorAccess.video() && Ffmpeg.isAvailable()) {
            ATTrayMenuItem videoEditor = new ATTrayMenuItem("Video editor", trayIcon("Assets/Icons/video_editor.svg"));
            videoEditor.addActionListener(e -> {
                popupMenu.setVisible(false);
                openVideoEditor();
            });
            editorItems.add(videoEditor);
        }
        addGroup("Editors", "Assets/Icons/editors.svg", editorItems);

        // Tools group: permission-gated utilities, same group rules.
        List<JMenuItem> toolItems = new ArrayList<>();
        if (SignInManager.hasPermission("createShortUrl")) {
            shortu = new ATTrayMenuItem("Shorten a link", trayIcon("Assets/brand-shortu.svg"));
            toolItems.add(shortu);
        }
        if (SignInManager.hasPermission("externalFileUpload")) {
            uploadExternalFile = new ATTrayMenuItem("Upload a file…", trayIcon("Assets/Icons/upload_imgfile.svg"));
            toolItems.add(uploadExternalFile);
        }
        // Needs the manager permission plus at least one of create or scan.
        if (SignInManager.hasPermission("allowQRCodeManager")
                && (SignInManager.hasPermission("allowCreateQRCode")
                || SignInManager.hasPermission("allowScanQRCode"))) {
            qrManger = new ATTrayMenuItem("QR codes", trayIcon("Assets/Icons/qrmanager.svg"));
            toolItems.add(qrManger);
        }
        if (SignInManager.hasPermission("colorPicker")) {
            ATTrayMenuItem pick = new ATTrayMenuItem("Colour picker", trayIcon("Assets/Icons/colorpicker.svg"));
            pick.addActionListener(e -> {
                popupMenu.setVisible(false);
                SwingUtilities.invokeLater(ColorTools::openPicker);
            });
            toolItems.add(pick);
        }
        if (SignInManager.hasPermission("colorPalette")) {
            ATTrayMenuItem palette = new ATTrayMenuItem("Colour palette", trayIcon("Assets/Icons/colorpalette.svg"));
            palette.addActionListener(e -> {
                popupMenu.setVisible(false);
                SwingUtilities.invokeLater(ColorTools::openPalette);
            });
            toolItems.add(palette);
        }
        toolOptions = addGroup("Tools", "Assets/Icons/tools.svg", toolItems);

        // Library, dashboard, usage and queue rows, after a separator.
        int mid = popupMenu.getComponentCount();
        // mid is the index of this separator, so it can be removed when no row is added after it.
        popupMenu.add(new ATSeparator(0));
        // "My captures" is account-backed, so a guest never sees it.
        ATTrayMenuItem library = new ATTrayMenuItem("My captures", trayIcon("Assets/Icons/library.svg"));
        library.addActionListener(e -> {
            popupMenu.setVisible(false);
            LibraryDialog.showLibrary();
        });
        if (!guest) {
            popupMenu.add(library);
        }
        // The dashboard row depends only on the permission; the library row above depends on being
        // signed in.
        if (SignInManager.hasPermission("allowDashboard")) {
            dashboard = new ATTrayMenuItem("Open dashboard", trayIcon("Assets/Icons/dashboard.svg"));
            popupMenu.add(dashboard);
        }

        // Usage meter: opens the billing page.
        String usageText = usageLine();
        if (usageText != null) {
            ATTrayMenuItem usageRowItem = new ATTrayMenuItem(usageText, trayIcon("Assets/Icons/dashboard.svg"));
            usageRowItem.setForeground(Theme.accentInk());
            usageRowItem.addActionListener(e -> {
                popupMenu.setVisible(false);
                openURL(AppConfig.billingUrl());
            });
            popupMenu.add(usageRowItem);
        }
        // Trial line, or else the offer line, when there is one.
        String trialLine = TrialOffer.trialLine() != null
                ? TrialOffer.trialLine() : TrialOffer.offerLine();
        // The trial line takes precedence over the offer line. When both are null there is no row.
        if (trialLine != null) {
            ATTrayMenuItem trialRow = new ATTrayMenuItem(trialLine, trayIcon("Assets/Icons/dashboard.svg"));
            trialRow.setForeground(Theme.accentInk());
            trialRow.addActionListener(e -> {
                popupMenu.setVisible(false);
                TrialOffer.openBilling();
            });
            popupMenu.add(trialRow);
        }

        // Pending upload jobs: clicking starts the upload right away.
        int queued = UploadQueue.pendingCount();
        // Example: 1 gives "Upload 1 waiting capture" and 3 gives "Upload 3 waiting captures".
        if (queued > 0) {
            ATTrayMenuItem queueRow = new ATTrayMenuItem(
                    "Upload " + queued + " waiting capture" + (queued == 1 ? "" : "s"),
                    trayIcon("Assets/Icons/upload_imgfile.svg"));
            queueRow.addActionListener(e -> {
                popupMenu.setVisible(false);
                // The drain must not run on the EDT.
                Thread drain = new Thread(UploadQueue::drain, "atc-upload-queue-now");
                drain.setDaemon(true);
                drain.start();
            });
            popupMenu.add(queueRow);
        }
        // The count equals mid + 1 only when the separator was the last thing added. Example: 9
        // components before, separator at index 9 and nothing after gives a count of 10, so index
        // 9 is removed.
        if (popupMenu.getComponentCount() == mid + 1) {
            // Nothing was added after the separator - drop it.
            popupMenu.remove(mid);
        }

        popupMenu.add(new ATSeparator(0));

        popupMenu.add(settings);
        // The Notifications row appears only with permission; clicking it toggles the manager's
        // view.
        if (SignInManager.hasPermission("allowNotificationManager")) {
            notifications = new ATTrayMenuItem("Notifications", trayIcon("Assets/Icons/notification.svg"));
            popupMenu.add(notifications);
        }

        popupMenu.add(themeToggle);
        // A fresh More submenu is built on each open. The update entry is left out when policy
        // disables updates.
        moreOption = new JMenu("More");
        styleTrayItem(moreOption);
        moreOption.setIcon(trayIcon("Assets/Icons/more-elips.svg"));
        // A policy can hide the update check.
        if (!Policy.updatesDisabled()) {
            moreOption.add(updates);
        }
        moreOption.add(visit);
        moreOption.add(help);
        ATTrayMenuItem gettingStarted = new ATTrayMenuItem("Getting started", trayIcon("Assets/Icons/help.svg"));
        gettingStarted.addActionListener(e -> {
            popupMenu.setVisible(false);
            GettingStarted.show();
        });
        moreOption.add(gettingStarted);
        moreOption.add(feedback);
        moreOption.add(about);
        ATTrayMenuItem exportLog = new ATTrayMenuItem("Export diagnostics…", trayIcon("Assets/Icons/about.svg"));
        exportLog.addActionListener(e -> exportDiagnostics());
        moreOption.add(new ATSeparator(0));
        moreOption.add(exportLog);
        moreOption.add(restartApp);
        // Managed-install note with the optional support contact.
        if (Policy.isManaged()) {
            // The support contact comes from policy and goes into HTML, so every "<" is escaped to
            // keep it from being read as markup. The item is disabled, so it is only displayed.
            String support = Policy.get("SupportContact");
            JMenuItem managedNote = new JMenuItem("<html>"
                    + "Managed by your organisation"
                    + (support != null ? "<br><small>Help: "
                    + support.replace("<", "&lt;") + "</small>" : "")
                    + "</html>");
            managedNote.setEnabled(false);
            styleTrayItem(managedNote);
            moreOption.add(new ATSeparator(0));
            moreOption.add(managedNote);
        }
        popupMenu.add(moreOption);

        popupMenu.add(new ATSeparator(0));
        // Sign out applies to signed-in sessions only.
        if (!guest) {
            // Guests get only Quit in this last section.
            popupMenu.add(logout);
        }
        popupMenu.add(exitSoftware);
    }

    /**
     * Diagnostics export: saves a ZIP of diagnostics where the user picks and offers
     * to show it in Explorer.
     */
    private void exportDiagnostics() {
        // Hides the menu first so the chooser isn't behind it. The chooser starts on the Desktop
        // with a name carrying today's ISO date. ".zip" is added when the chosen name lacks it,
        // compared case-insensitively. Example: "report" becomes report.zip, while Report.ZIP is
        // kept as it is.
        popupMenu.setVisible(false);
        JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.home"), "Desktop"));
        chooser.setDialogTitle("Save ATCapture diagnostics");
        chooser.setSelectedFile(new File("ATCapture-diagnostics-" + LocalDate.now() + ".zip"));
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File target = chooser.getSelectedFile().getName().toLowerCase().endsWith(".zip")
                ? chooser.getSelectedFile()
                : new File(chooser.getSelectedFile().getPath() + ".zip");
        // Built off the EDT.
        Thread exporter = new Thread(() -> {
            // Diagnostics.export runs on its own thread, and both outcomes come back to the EDT to
            // notify the user. Clicking the success notification reveals the file.
            try {
                Diagnostics.export(target);
                SwingUtilities.invokeLater(() -> showSweetNotification("Diagnostics saved",
                        target.getName() + " — click to show it. "
                                + "Send it to your IT team or ATCapture support.",
                        new NotificationListener() {
                            @Override
                            public void onNotificationClick(NotificationEvent evt, NotificationDao dao) {
                                ScreenCapture.revealFileInFolder(target);
                            }
                        }, NotificationDao.NotifyType.DONE));
            } catch (Exception e) {
                SweetAlert.log(e);
                SwingUtilities.invokeLater(() ->
                        SweetAlert.showAlert("The diagnostics couldn’t be saved: " + e.getMessage()));
            }
        }, "atc-diagnostics");
        exporter.start();
    }

    /** Menu label for the theme toggle, reflecting the live theme each open. */
    private static String themeToggleText() {
        // Names the theme the click switches to, read from the look-and-feel that is live now.
        return isDarkTheme() ? "Switch to light theme" : "Switch to dark theme";
    }

    /**
     * Adds a titled group of optional items: no items → nothing; one → the item
     * alone; two or more → a submenu.
     *
     * @return the submenu when one was created, otherwise {@code null}.
     */
    private JMenu addGroup(String title, String iconPath, List<JMenuItem> items) {
        // Returns the submenu so callers can keep a reference, and null for zero or one item.
        // Items enter the group in list order.
        if (items.isEmpty()) {
            return null;
        }
        if (items.size() == 1) {
            popupMenu.add(items.get(0));
            return null;
        }
        JMenu group = new JMenu(title);
        styleTrayItem(group);
        group.setIcon(trayIcon(iconPath));
        items.forEach(group::add);
        popupMenu.add(group);
        return group;
    }

    /**
     * Builds an 18x18 tray-menu icon. Except for the shortu logo, strongly saturated
     * bright colours map to {@link Theme#accent()} and all other visible colours to
     * {@link Theme#fg2()}; fully transparent pixels are left alone.
     */
    private static SvgIcon trayIcon(String path) {
        // Icons are 18x18 and recoloured through a filter. Example: pure red (saturation 1,
        // brightness 1) passes both thresholds and becomes the accent; any grey has saturation 0
        // and becomes fg2; a blue at brightness 0.5 becomes fg2. The shortu logo keeps its own
        // colours.
        SvgIcon icon = new SvgIcon(path, 18, 18, false);
        if (!"Assets/brand-shortu.svg".equals(path)) {
            icon.setColorFilter(new FlatSVGIcon.ColorFilter(color -> {
                if (color.getAlpha() == 0) {
                    return color;
                }
                float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
                boolean saturated = hsb[1] > 0.6f && hsb[2] > 0.8f;
                return saturated ? Theme.accent() : Theme.fg2();
            }));
        }
        return icon;
    }

    /** Styles one tray-menu row: font, margins and icon gap. */
    private static void styleTrayItem(JMenuItem item) {
        // Applies the shared font, margins and icon gap, so items, submenus and the disabled note
        // line up.
        item.setFont(Theme.font(13.5f));
        item.setMargin(new Insets(7, 8, 7, 14));
        item.setIconTextGap(12);
    }

    /** Icon for the theme toggle: the theme it switches to. */
    private static SvgIcon themeToggleIcon() {
        // The icon shows the theme that will be applied, not the current one.
        return trayIcon(isDarkTheme() ? "Assets/Icons/light-mode.svg" : "Assets/Icons/dark-mode.svg");
    }

    private void loadHintPopup() {
        // Anchors the hint 350 px left of the screen's right edge and just above the bottom screen
        // inset. Example: a 1920x1080 screen with a 40 px bottom inset gives (1570, 1040).
        Insets inset = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        Point atTrayIcon = new Point(Basic.getScreenSize().width - 350, Basic.getScreenSize().height - inset.bottom);
        Hint aboutDraggerHint = new Hint("Application Tray Icon", "ATCapture is in your system tray. Click to open, configure, or access key functions easily.", atTrayIcon, 1, "hint.bellaza.trayicon", null);
        HintManager.showHint(aboutDraggerHint);
    }

    /**
     * Gets user operating system theme using registry:<br>
     * HKCU\Software\Microsoft\Windows\CurrentVersion\Themes\Personalize; value name: AppsUseLightTheme
     */
    public static String GetSystemTheme() {
        // Runs reg query and scans its output; a last token of 0x0 on the value's line means dark.
        // Any failure, including a missing key, leaves darkMode false and returns the light theme.
        // Example: the line "AppsUseLightTheme REG_DWORD 0x0" gives THEMES[1].
        boolean darkMode = false;
        try {
            Process process = Runtime.getRuntime().exec("reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize\" /v AppsUseLightTheme");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("AppsUseLightTheme")) {
                    String[] parts = line.trim().split("\\s+");
                    darkMode = parts[parts.length - 1].equals("0x0");
                }
            }
        } catch (Exception e) {
            SweetAlert.log(e);
        }
        if (darkMode) {
            return Basic.THEMES[1];
        } else {
            return Basic.THEMES[0];
        }
    }

    /** Validate and toggle theme mode detection. */
    public static void validateAndToggleTheme() {
        // Decides from the live look-and-feel, announces the new theme, updates the accessibility
        // dragger icon (true for dark), then stores and applies the theme through changeTheme.
        if (isDarkTheme()) {
            SweetAlert.show(LangUtil.PluckStr("Theme changed to :param.", Watcher.ThemeStatus.LIGHT.getTheme()), Notifications.Type.SUCCESS);
            if (Accessibility.getAccessibilityTool() != null) {
                Accessibility.getAccessibilityTool().validateDraggerIcon(false);
            }
            changeTheme(Basic.THEMES[0]);
        } else {
            SweetAlert.show(LangUtil.PluckStr("Theme changed to :param.", Watcher.ThemeStatus.DARK.getTheme()), Notifications.Type.SUCCESS);
            if (Accessibility.getAccessibilityTool() != null) {
                Accessibility.getAccessibilityTool().validateDraggerIcon(true);
            }
            changeTheme(Basic.THEMES[1]);
        }
    }

    /**
     * Changes theme with transition animation.
     *
     * @param theme Theme name
     */
    public static void changeTheme(String theme) {
        // The snapshot is taken before the preference and look-and-feel change, so FlatLaf can
        // animate from the old look to the new one. Failures are only logged.
        try {
            FlatAnimatedLafChange.showSnapshot();
            Pref.prefs.put(Pref.THEME_PREF, theme);
            Theme.apply(theme);
            FlatAnimatedLafChange.hideSnapshotWithAnimation();
        } catch (Exception e) {
            SweetAlert.log(e);
        }
    }

    /** Gets the icon of the opposite theme. */
    public static ImageIcon getThemeIconViceVersa(boolean filled) {
        if (isDarkTheme()) {
            return new SvgIcon("Assets/Icons/light-mode.svg", 20, 20, filled);
        } else {
            return new SvgIcon("Assets/Icons/dark-mode.svg", 20, 20, filled);
        }
    }

    /** Gets the name of the opposite theme. */
    public static String getThemeNameViceVersa() {
        // Example: in dark mode this returns "LightTheme", with no space between the words.
        return (isDarkTheme() ? "Light" : "Dark") + "Theme";
    }

    /** Gets the icon of the current theme. */
    public static ImageIcon getThemeIcon() {
        return new SvgIcon(isDarkTheme() ? "Assets/Icons/dark-mode.svg" : "Assets/Icons/light-mode.svg", 20, 20);
    }

    /** Gets the name of the current theme. */
    public static String getThemeName() {
        return (isDarkTheme() ? "Dark" : "Light") + "Theme";
    }

    @Override
    public void nativeKeyPressed(NativeKeyEvent evt) {
        // Converts the native event to a Swing key code through SwingKeyAdapter and builds a
        // KeyStroke with the event's modifiers, then compares it with each binding in turn. Every
        // check runs, so one press triggers several actions when bindings share a keystroke.
        KeyStroke instCapKeyStroke = KeyStroke.getKeyStroke(new SwingKeyAdapter().getJavaKeyEvent(evt).getKeyCode(), evt.getModifiers());
        if (Pref.IsGeneralKeyEnabled() && (instCapKeyStroke.equals(KeyStroke.getKeyStroke(Pref.GetInstantCaptureKey())))) {
            openScreenCapture();
        }
        // Print Screen captures without any enable flag, in addition to the configurable
        // instant-capture key.
        if (instCapKeyStroke.equals(KeyStroke.getKeyStroke("PRINTSCREEN"))) {
            openScreenCapture();
        }
        // Fixed combinations: ctrl+alt+O opens the website, ctrl+alt+B opens settings and
        // ctrl+alt+R opens feedback.
        if (instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl alt O"))) {
            openURL(AppConfig.websiteUrl());
        }
        if (instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl alt B"))) {
            openSettings();
        }
        if (instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl alt R"))) {
            openFeedBackForm();
        }
        if (Pref.IsShortuKeyEnabled() && (instCapKeyStroke.equals(KeyStroke.getKeyStroke(Pref.GetInstantShortuKey())))) {
            openShortU();
        }
        if (Pref.IsCopyScreenshotKeyEnabled() && (instCapKeyStroke.equals(KeyStroke.getKeyStroke(Pref.GetInstantCopyScreenshotKey())))) {
            instantScreenshotCopy();
        }
        if (Pref.IsSaveScreenshotKeyEnabled() && (instCapKeyStroke.equals(KeyStroke.getKeyStroke(Pref.GetInstantSaveScreenshotKey())))) {
            instantScreenshotSave();
        }
        if (Pref.IsScreenshotUploadKeyEnabled() && (instCapKeyStroke.equals(KeyStroke.getKeyStroke(Pref.GetInstantUploadScreenshotKey())))) {
            instantScreenshotUpload();
        }
        if (Pref.IsInstantRecordKeyEnabled() && (instCapKeyStroke.equals(KeyStroke.getKeyStroke(Pref.GetInstantRecordKey())))) {
            openVideoRecorder();
        }
        // Gated by a permission rather than an enable preference.
        if (SignInManager.hasPermission("allowInstantCopySelectedArea") && (instCapKeyStroke.equals(KeyStroke.getKeyStroke(Pref.GetInstantCopySelectedAreaKey())))) {
            openScreenCaptureByHotkey();
        }
        // The recorder keys F5–F9 also accept ctrl+5 to ctrl+9, F10 accepts ctrl+0, and F11 has no
        // alternative. They reach the recorder only while its listener is set.
        if ((instCapKeyStroke.equals(KeyStroke.getKeyStroke("F5"))
                || instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl 5"))) && recorderShortcutListener != null) {
            getRecorderShortcutListener().shortCutKeyF5Pressed();
        }
        if ((instCapKeyStroke.equals(KeyStroke.getKeyStroke("F6"))
                || instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl 6"))) && recorderShortcutListener != null) {
            getRecorderShortcutListener().shortCutKeyF6Pressed();
        }
        if ((instCapKeyStroke.equals(KeyStroke.getKeyStroke("F7"))
                || instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl 7"))) && recorderShortcutListener != null) {
            getRecorderShortcutListener().shortCutKeyF7Pressed();
        }
        if ((instCapKeyStroke.equals(KeyStroke.getKeyStroke("F8"))
                || instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl 8"))) && recorderShortcutListener != null) {
            getRecorderShortcutListener().shortCutKeyF8Pressed();
        }
        if ((instCapKeyStroke.equals(KeyStroke.getKeyStroke("F9"))
                || instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl 9"))) && recorderShortcutListener != null) {
            getRecorderShortcutListener().shortCutKeyF9Pressed();
        }
        if ((instCapKeyStroke.equals(KeyStroke.getKeyStroke("F10"))
                || instCapKeyStroke.equals(KeyStroke.getKeyStroke("ctrl 0"))) && recorderShortcutListener != null) {
            getRecorderShortcutListener().shortCutKeyF10Pressed();
        }
        if (instCapKeyStroke.equals(KeyStroke.getKeyStroke("F11")) && recorderShortcutListener != null) {
            getRecorderShortcutListener().shortCutKeyF11Pressed();
        }
    }

    /** Shows the popup menu on a transparent utility dialog at the given position; the
     * menu closes when the dialog loses focus, and the dialog goes away when the menu closes.
     * @param x x pos
     * @param y y pos
     * @param size dimension as size
     */
    private void showPopup(int x, int y, Dimension size) {
        // A JPopupMenu needs a visible invoker, so an invisible, undecorated utility dialog is
        // placed where the menu should appear and the menu opens at its origin. Being 5 px smaller
        // than the menu keeps it hidden underneath. Clicking elsewhere takes focus from the
        // dialog, which disposes it and hides its menu.
        JDialog.Type TYPE = JDialog.Type.UTILITY;
        JDialog hiddenDialog = new JDialog();
        hiddenDialog.setType(TYPE);
        hiddenDialog.setUndecorated(true);
        hiddenDialog.setOpacity(0f);
        hiddenDialog.setLocation(x, y);
        hiddenDialog.setSize(size.width - 5, size.height - 5);
        hiddenDialog.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent evt) {
            }

            @Override
            public void windowLostFocus(WindowEvent evt) {
                hiddenDialog.dispose();
                // Only the menu this dialog shows; a newer dialog may be showing it by now.
                if (popupMenu.getInvoker() == hiddenDialog) {
                    popupMenu.setVisible(false);
                }
            }
        });
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                // Removes itself, since the popup is reused; otherwise listeners from earlier
                // opens would pile up and dispose older dialogs.
                popupMenu.removePopupMenuListener(this);
                hiddenDialog.dispose();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
        });
        // The dialog must be visible before show(), so the menu has an invoker on screen and the
        // dialog can take focus.
        hiddenDialog.setVisible(true);
        popupMenu.show(hiddenDialog, 0, 0);
    }

    /**
     * <b>Short Description:</b>
     * <pre>
     * Shows a small temporary Sweet Notification.
     * </pre>
     *
     * @param title   A title.
     * @param message The sweet notification text.
     * @param type        notification type.
     */
    public void showSweetNotification(String title, String message, NotificationDao.NotifyType type) {
        // Every overload funnels into the nine-argument version, passing null for whatever it
        // lacks.
        showSweetNotification(title, message, null, null, null, null, null, null, type);
    }

    /**
     * <b>Short Description:</b>
     * <pre>
     * Shows a small temporary Sweet Notification along with the notification listener.
     * </pre>
     *
     * @param title        A title.
     * @param message      The sweet notification text.
     * @param notiListener An instance of {@link NotificationListener}.
     * @param type        notification type.
     */
    public void showSweetNotification(String title, String message, NotificationListener notiListener, NotificationDao.NotifyType type) {
        showSweetNotification(title, message, null, null, null, null, null, notiListener, type);
    }

    /**
     * <b>Short Description:</b>
     * <pre>
     * Shows a small temporary Sweet Notification with an image.
     * </pre>
     *
     * @param title   A title.
     * @param message The sweet notification text.
     * @param imgToUpload     An instance of {@link BufferedImage}.
     * @param type        notification type.
     */
    public void showSweetNotification(String title, String message, BufferedImage imgToUpload, NotificationDao.NotifyType type) {
        showSweetNotification(title, message, null, imgToUpload, null, null, null, null, type);
    }

    /**
     * <b>Short Description:</b>
     * <pre>
     * Shows a small temporary Sweet Notification with an image along with the notification listener.
     * </pre>
     *
     * @param title        A title.
     * @param message      The sweet notification text.
     * @param imgToUpload  An instance of {@link BufferedImage}.
     * @param notiListener An instance of {@link NotificationListener}.
     * @param type         notification type.
     */
    public void showSweetNotification(String title, String message, BufferedImage imgToUpload, NotificationListener notiListener, NotificationDao.NotifyType type) {
        showSweetNotification(title, message, null, imgToUpload, null, null, null, notiListener, type);
    }

    /**
     * <b>Short Description:</b>
     * <pre>
     * Shows a small temporary Sweet Notification with extra data along with the notification listener.
     * </pre>
     *
     * @param title         A title.
     * @param message       The sweet notification text.
     * @param extraStrOne   An extra string.
     * @param extraStrTwo   An extra string.
     * @param extraStrThree An extra string.
     * @param imgToUpload   An instance of {@link BufferedImage}.
     * @param notiListener  An instance of {@link NotificationListener}.
     * @param type          notification type.
     */
    public void showSweetNotification(String title, String message, String extraStrOne, String extraStrTwo, String extraStrThree, BufferedImage imgToUpload, NotificationListener notiListener, NotificationDao.NotifyType type) {
        // The forwarding order differs from this overload's own parameters: extraImage stays null,
        // and the three strings go into their slots after imgToUpload.
        showSweetNotification(title, message, null, imgToUpload, extraStrOne, extraStrTwo, extraStrThree, notiListener, type);
    }

    /**
     * <b>Short Description:</b>
     * <pre>
     * Shows a small temporary Sweet Notification with images and extra data along with the notification listener and the NotifyType.
     * Falls back to a plain alert when the notification manager isn't enabled or running.
     * </pre>
     *
     * @param title         A title.
     * @param message       The sweet notification text.
     * @param extraImage    An extra image.
     * @param imgToUpload   An instance of {@link BufferedImage}.
     * @param extraStrOne   An extra string.
     * @param extraStrTwo   An extra string.
     * @param extraStrThree An extra string.
     * @param notiListener  An instance of {@link NotificationListener}.
     * @param type          notification type.
     */
    public void showSweetNotification(String title, String message, BufferedImage extraImage, BufferedImage imgToUpload, String extraStrOne, String extraStrTwo, String extraStrThree, NotificationListener notiListener, NotificationDao.NotifyType type) {
        // Nothing shows at all when CanShowNotification is false. With the manager enabled and
        // running, the item joins its list and the listener fires on click. Otherwise a plain
        // alert shows only the message, so the title, image and click action are lost.
        if (Pref.CanShowNotification()) {
            NotificationDao swtNotiData = new NotificationDao(title, message, extraImage, imgToUpload, extraStrOne, extraStrTwo, extraStrThree, type);
            if (notiListener != null) {
                swtNotiData.addNotificationListener(notiListener);
            }
            if (Pref.GetATNotificationEnabled() && NotificationManager.getNotificationManagerObj() != null) {
                NotificationManager.getNotificationManagerObj().addNotificationItem(swtNotiData);
            } else {
                SweetAlert.showAlert(message);
            }
        }
    }

    /**
     * Creates or removes the temp folder.
     *
     * @param operation 0 removes the folder, 1 creates it.
     */
    private void handleTempFolder(int operation) {
        // deleteOnExit is registered on every call, including create, so the folder is queued for
        // removal at JVM exit either way. File.delete removes only an empty directory, so
        // operation 0 leaves a non-empty folder in place. Any value other than 0 or 1 only
        // registers the exit deletion.
        File file = new File(SysFileUtil.TEMP_FILE_PATH);
        file.deleteOnExit();
        if (operation == 0) { // remove temp folder
            if (file.exists()) {
                file.delete();
            }
        } else if (operation == 1) { // create temp folder
            if (!file.exists()) {
                file.mkdir();
            }
        }
    }

}
