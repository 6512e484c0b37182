package com.bellaza.atcapture.main.recorder.webcamrecorder;

import com.bellaza.atcapture.utilities.StopWatch;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.WindowDragger;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;
import com.bellaza.atcapture.views.ATWebCamPanel;
import com.github.sarxos.webcam.Webcam;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import lombok.Getter;

/**
 * Single always-on-top webcam preview window; at most one instance is held in webcamRecorderObj,
 * and the static helpers act on that instance.
 */
public class WebcamRecorder extends JWindow {

    @Getter
    private final Webcam wCam = Webcam.getDefault();
    @Getter
    private final ATWebCamPanel atWebCamPanel = new ATWebCamPanel(wCam, Pref.GetWebCamResolution());
    /**
     * Null means no window is open. startRecorder creates the window and stopRecording clears this
     * field.
     */
    private static WebcamRecorder webcamRecorderObj = null;

    private WebcamRecorder() {

        atWebCamPanel.setLayout(new GridLayout(1, 1));
        atWebCamPanel.setAlignmentX(0.5f);
        atWebCamPanel.setAntialiasingEnabled(true);
        atWebCamPanel.setPainter(WebcamBackground.wrap(atWebCamPanel));
        // remember the window location whenever it is dragged
        WindowDragger.attach(atWebCamPanel, this, (p) -> {
            Pref.prefs.put(Pref.SCREEN_RECORDER_WEBCAM_LOCATION_PREF, TypeCast.PTS(p));
        });
        // It paints only its circle or rounded rectangle on a see-through background. It stays
        // opaque, so each camera frame repaints the panel alone and the window never shows cleared.
        atWebCamPanel.setBackground(Basic.TRANSPARENT);
        add(atWebCamPanel);
        setBackground(Basic.TRANSPARENT);
        getRootPane().setBackground(Basic.TRANSPARENT);
        setAlwaysOnTop(true);
        // Non-focusable, so the preview never takes keyboard focus from other windows.
        setFocusableWindowState(false);
        // Packed before it is placed, so centring uses the final window size.
        pack();
        // With no saved location, the window is centred on the screen.
        if (Pref.GetDefWebcamFrameLocation() == null) {
            setLocationRelativeTo(null);
        } else {
            setLocation(Pref.GetDefWebcamFrameLocation());
        }

    }

    /**
     * This methods is used to re-validate webcam view based on window
     */
    public static void RevalidateWebCam() {
        if (webcamRecorderObj != null) {
            // The bounds are read before pack so the window keeps its top-left corner while pack
            // changes its size. Both rectangles are the same, so the offsets below are zero.
            Rectangle globalBounds = webcamRecorderObj.getBounds();
            Rectangle preferredSize = webcamRecorderObj.getBounds();
            int centeredX = globalBounds.x + (globalBounds.width - preferredSize.width) / 2;
            int centeredY = globalBounds.y + (globalBounds.height - preferredSize.height) / 2;
            webcamRecorderObj.pack();
            webcamRecorderObj.setLocation(centeredX, centeredY);
            webcamRecorderObj.repaint();
            webcamRecorderObj.revalidate();
        }
    }

    /**
     * This method is used to toggle WebCame mirror view at real-time
     */
    public static void ToggleMirrorView() {
        if (webcamRecorderObj != null) {
            // A resolution update follows each mirror or shape change; the border setters skip it.
            webcamRecorderObj.atWebCamPanel.setMirrored(!webcamRecorderObj.atWebCamPanel.isMirrored());
            webcamRecorderObj.atWebCamPanel.updateResolution();
        }
    }

    /**
     * This method is used to change WebCamera Mirror view status
     *
     * @param status
     */
    public static void SetMirrorView(boolean status) {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.setMirrored(status);
            webcamRecorderObj.atWebCamPanel.updateResolution();
        }
    }

    /**
     * This method is used to change WebCamera circle view status
     *
     * @param hasCircleView
     */
    public static void SetHasCircleView(boolean hasCircleView) {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.setHasCircleView(hasCircleView);
            webcamRecorderObj.atWebCamPanel.updateResolution();
        }
    }

    /**
     * This method is used to change WebCamera border status
     *
     * @param hasBorder
     */
    public static void SetHasBorder(boolean hasBorder) {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.setHasBorder(hasBorder);
        }
    }

    /**
     * This method is used to toggle WebCame profile view at real-time
     */
    public static void ToggleProfileView() {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.toggleProfileView();
        }
    }

    /**
     * This method is used to check if WebCame view is mirrored
     *
     * @return
     */
    public static boolean IsMirrored() {
        // All queries return false while no window is open, and all setters do nothing.
        if (webcamRecorderObj != null) {
            return webcamRecorderObj.atWebCamPanel.isMirrored();
        }
        return false;
    }

    /**
     * This method is used to check if WebCame view has a round shape
     *
     * @return
     */
    public static boolean HasRoundedShape() {
        if (webcamRecorderObj != null) {
            return webcamRecorderObj.atWebCamPanel.isHasRoundShape();
        }
        return false;
    }

    /**
     * This method is used to check if WebCame view has border
     *
     * @return
     */
    public static boolean HasBorder() {
        if (webcamRecorderObj != null) {
            return webcamRecorderObj.atWebCamPanel.isHasBorder();
        }
        return false;
    }

    /**
     * This method is used to check if WebCame has on profile view
     *
     * @return
     */
    public static boolean CanProfileView() {
        if (webcamRecorderObj != null) {
            return webcamRecorderObj.atWebCamPanel.isCanProfileView();
        }
        return false;
    }

    /**
     * This method is used to Add / Remove border from ATWebCamPanel
     */
    public static void ToggleBorder() {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.toggleBorder();
        }
    }

    /**
     * This method is used to set border size for ATWebCamPanel
     *
     * @param borderSize
     */
    public static void SetBorderSize(int borderSize) {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.setBorderSize(borderSize);
        }
    }

    /**
     * This method is used to set border color for ATWebCamPanel
     *
     * @param color
     */
    public static void SetBorderColor(Color color) {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.setBorderColor(color);
        }
    }

    /**
     * This method is used to change WebCamera view status
     */
    public static void ToggleWebCamView() {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.toggleView();
        }
    }

    /**
     * This methods zooms the WebCamera view by the given percent
     *
     * @param value
     */
    public static void ZoomByPercent(int value) {
        if (webcamRecorderObj != null) {
            webcamRecorderObj.atWebCamPanel.zoomByPercent(value);
        }
    }

    /**
     * This methods determine if the webcam window is already open
     *
     * @return
     */
    public static boolean isOpen() {
        return webcamRecorderObj != null;
    }

    /**
     * This Methods used to start WebCam video recorder
     */
    public static void startRecorder() {
        // Reuses the existing window. The capture thread only starts when the camera is not
        // already open, so repeated calls do not start a second one.
        if (webcamRecorderObj == null) {
            // Without a camera (or a driver that finds one) there is nothing to show.
            boolean camera;
            try {
                camera = Webcam.getDefault() != null;
            } catch (RuntimeException e) {
                camera = false;
            }
            if (!camera) {
                com.bellaza.atcapture.main.ATCapture app = com.bellaza.atcapture.main.ATCapture.getAtCaptureObj();
                if (app != null) app.showSweetNotification("No webcam found", "Connect one, then switch Webcam on again.",
                        com.bellaza.atcapture.main.manager.notification.dao.NotificationDao.NotifyType.WARNING);
                return;
            }
            webcamRecorderObj = new WebcamRecorder();
        }
        if (!webcamRecorderObj.wCam.isOpen()) {
            Thread recorderThread = new Thread() {
                @Override
                public void run() {
                    // Runs off the caller's thread, so starting the camera does not block it.
                    webcamRecorderObj.atWebCamPanel.start();
                    new StopWatch(() -> {
                        // Checked again because stopRecording may have cleared the window before
                        // the StopWatch fires.
                        if (webcamRecorderObj != null) {
                            webcamRecorderObj.setVisible(true);
                            webcamRecorderObj.toFront();
                        }
                    }, 2000, false).start();
                }
            };
            // Daemon, so a running preview does not keep the JVM alive on exit.
            recorderThread.setDaemon(true);
            recorderThread.setName("Webcam Recorder");
            recorderThread.start();
        }
    }

    /**
     * this method is used to stop screen recording
     */
    public static void stopRecording() {

        // The field is cleared first so the static helpers and the pending show callback see no
        // window from here on.
        WebcamRecorder tmp = webcamRecorderObj;
        webcamRecorderObj = null;
        if (tmp != null) {
            // A failure while stopping the panel is only logged, so the window is still disposed.
            try {
                if (tmp.wCam.isOpen() || tmp.atWebCamPanel != null) {
                    tmp.atWebCamPanel.stop();
                }
            } catch (Exception ex) {
                SweetAlert.log(ex);
            }
            // Disposal always runs on the event dispatch thread, either directly or queued.
            if (SwingUtilities.isEventDispatchThread()) {
                tmp.dispose();
            } else {
                SwingUtilities.invokeLater(tmp::dispose);
            }
        }
        // Called even when no window was open.
        WebcamBackground.shutdown();
    }

}
