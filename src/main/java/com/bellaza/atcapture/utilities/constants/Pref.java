/*
 * Keeps the desktop app's user settings in the java.util.prefs store and turns the stored strings
 * into typed values with defaults. Key names live in static String fields, and each getter reads
 * its key from the single shared node prefs, returning the default when nothing is stored. Colors,
 * fonts, points and dimensions are stored as strings: each default is run through a TypeCast
 * encoder (CTS, FTS, DTS) before the lookup and the result through the matching decoder (STC, STF,
 * STP, STD). Besides these getters, the class writes one key (the pending-args pair) and builds
 * fixed notification texts from file names.
 */
package com.bellaza.atcapture.utilities.constants;

import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.util.prefs.Preferences;

/**
 * All members are static, so callers use Pref.X directly. The key fields are not final, so each
 * getter uses whatever value the field holds at the time of the call.
 */
public class Pref {
  public static String AUTH_TOKEN_PREF = "auth_token";
  public static String INSTALL_PRE_DIALOG_PREF = "_at_installation_dialog";
  public static String ACS_TOOL_FROM_TOP = "accessibility_tool_from_top";
  public static String ACS_TOOL_ISLEFT = "accessibility_tool_isleft";
  public static String ACS_TOOL_ISOPEN = "accessibility_tool_isopen";
  /**
   * Private, so this entry is read and written only through SetDefPendingArgsBeforeLogin and
   * GetDefPendingArgsBeforeLogin below.
   */
  private static String PENDING_ARGS_BEFORE_LOGIN_KEY = "pending-args-before-login";
  public static String PENDING_DEF_STRING = "SAME_PARMS_AT";
  public static String SCREEN_RECORDER_WEBCAM_LOCATION_PREF = "_at_webcam_location";
  public static String SCREEN_RECORDER_DIALOG_LOCATION_PREF = "_at_screen_recorder_dialog_location";

  public static String SCREEN_RECORDER_WEBCAM_SWITCH_PREF = "_at_screen_recorder_webcam_switch";
  public static String SCREEN_RECORDER_MIC_SWITCH_PREF = "_at_screen_recorder_mic_switch";

  public static String THEME_PREF = "_at_theme_";

  public static String SHAPE_THINESS_PREF = "_at_shape_thiness";
  public static String SHAPE_COLOR_PREF = "_at_shape_color";
  public static String SHAPE_MARKER_COLOR_PREF = "_at_shape_marker_color";
  public static String DRAWER_COLOR_PREF = "_at_drawer_color";
  public static String DRAWER_BG_COLOR_PREF = "_at_drawer_background_color";

  public static String TEXT_FONT_PREF = "_at_text_font";
  public static String TEXT_BG_PREF = "_at_text_bg";
  public static String TEXT_COLOR_PREF = "_at_text_color";

  public static String MIN_SELECTION_SIZE = "_at_min_selection_size";

  public static String GENERAL_KEY_PREF = "_at_general_key";
  public static String INSTANT_COPY_KEY_PREF = "_at_instant_copy";
  public static String INSTANT_SAVE_KEY_PREF = "_at_instant_save";
  public static String INSTANT_UPLOAD_KEY_PREF = "_at_instant_upload";
  public static String INSTANT_SHORT_URL_KEY_PREF = "_at_instant_short_url";
  public static String INSTANT_SCREEN_RECORD_KEY_PREF = "_at_instant_screen_record";

  /**
   * Holds the same string as INSTANT_SHORT_URL_KEY_PREF, so IsInstantRecordKeyEnabled can fall
   * back to the value stored under the short-URL key.
   */
  private final static String OLD_SHARED_RECORD_KEY_PREF = "_at_instant_short_url";

  public static String GENERAL_INPUT_KEY_PREF = "_at_general_key_input";
  public static String INSTANT_COPY_INPUT_KEY_PREF = "_at_instant_copy_input";
  public static String INSTANT_COPY_SELECTED_AREA_INPUT_KEY_PREF = "_at_instant_copy_selected_area_input";
  public static String INSTANT_SAVE_INPUT_KEY_PREF = "_at_instant_save_input";
  public static String INSTANT_UPLOAD_INPUT_KEY_PREF = "_at_instant_upload_input";
  public static String INSTANT_SHORT_URL_INPUT_KEY_PREF = "_at_instant_short_url_input";
  public static String INSTANT_SCREEN_RECORD_INPUT_KEY_PREF = "_at_instant_screen_record_input";


  public static String SHOW_NOTIFICATIONS_PREF = "_at_show_notifications";
  public static String INSTANT_COPY_SELECTION_PREF = "_at_instant_copy_area_selection";
  public static String KEEP_AREA_SELECTION_PREF = "_at_keep_area_selection";
  public static String SELECTED_AREA_PREF = "_at_selected_area";
  public static String CAPTURE_CURSOR_PREF = "_at_cursor_capture";
  public static String USE_CUSTOM_CAPTURE_CURSOR_COLOR_PREF = "_at_cursor_capture_color_flag";
  public static String CUSTOM_CAPTURE_CURSOR_COLOR_PREF = "_at_cursor_capture_color";
  public static String IMAGE_FORMAT_PREF = "_at_image_type";
  public static String IMAGE_QUALITY_PREF = "_at_image_quality";
  public static String AUTO_COPY_UPLOAD_PREF = "_at_auto_copy";
  public static String ENABLE_ATNOTIFICATION_PREF = "_at_enable_notification";
  public static String ENABLE_NOTIFICATION_HIDE_TUNE_PREF = "_at_enable_notification_hide_tune";
  public static String ENABLE_NOTIFICATION_CLOSE_TUNE_PREF = "_at_enable_notification_close_tune";
  public static String ENABLE_NOTIFICATION_RECEIVED_TUNE_PREF = "_at_enable_notification_received_tune";
  public static String ENABLE_ACCESSIBILITY_PREF = "_at_enable_accessibility";
  public static String DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG = "dont_show_upload_type_chooser_dialog";
  public static String UPLOAD_GROUPS_DATA = "upload_groups_data";
  public static String UPLOAD_GROUP_NAME_PREF = "upload_group_name";
  public static String UPLOAD_GROUP_ID_PREF = "upload_group_id";
  public static String UPLOAD_DESCRIPTION_PREF = "upload_description";
  public static String UPLOAD_CAN_ADD_DESCRIPTION_PREF = "upload_can_add_description";

  public static String DELETE_SCREEN_RECORDED_FILE_AFTER_UPLOAD = "delete_screen_recorder_video_after_upload";
  public static String SCREEN_RECORDER_EXPORT_TYPE = "screen_recorder_export_type";
  public static String ENABLE_SCREEN_RECORDER_CUSTOM_WATERMARK = "enable_recorder_custom_watermark";
  public static String ENABLE_SCREEN_CAPTURE_CUSTOM_WATERMARK = "enable_screen_capture_custom_watermark";
  public static String ENABLE_CUSTOM_WATERMARK_SIZE = "enable_custom_watermark_size";
  public static String CUSTOM_WATERMARK_SIZE = "custom_watermark_size";
  public static String CUSTOM_WATERMARK_FILE_LOCATION = "custom_watermark_file";
  public static String CUSTOM_WATERMARK_LOCATION_ON_SCREEN = "custom_watermark_location_on_screen";
  public static String CUSTOM_WATERMARK_OPACITY = "custom_watermark_opacity";

  public static String WEBCAM_RESOLUTION = "webcam_resolution";

  public static String WEBCAM_MIRROR_FLIP = "webcam_mirror_flip";

  public static String WEBCAM_VIEW_TYPE = "webcam_view_type";
  public static String CAN_SHOW_PROFILE_SHIELD = "can_show_profile_shield";
  public static String CAN_SHOW_WEBCAM_BORDER = "can_show_webcam_border";
  public static String WEBCAM_BORDER_SIZE = "webcam_border_size";
  public static String WEBCAM_BORDER_COLOR = "webcam_border_color";

  public static String RECENT_EMOJIS = "recent_emojis";


  /**
   * Must stay above prefs: static fields initialise in textual order, and if prefs came first,
   * node(Pref.STATE_KEY) would get null and Preferences.node throws NullPointerException.
   */
  public static String STATE_KEY = ATCapture.class.getName();
  /**
   * The node path is the fully qualified class name of ATCapture under the per-user root, so every
   * getter and the one setter here share this node.
   */
  public static Preferences prefs = Preferences.userRoot().node(Pref.STATE_KEY);

  public static boolean CanAutoCopyUploadedShortURL(){
    // Preferences.getBoolean returns the default when the stored text is not "true" or "false",
    // ignoring case. The same holds for every boolean getter below.
    return prefs.getBoolean(Pref.AUTO_COPY_UPLOAD_PREF, false);
  }

  public static boolean CanShowNotification() {
    return prefs.getBoolean(Pref.SHOW_NOTIFICATIONS_PREF, true);
  }

  public static boolean InstantCopySelectedArea() {
    return prefs.getBoolean(Pref.INSTANT_COPY_SELECTION_PREF, false);
  }

  public static boolean CanKeepSelectedArea() {
    return prefs.getBoolean(Pref.KEEP_AREA_SELECTION_PREF, false);
  }

  /**
   * Declared among the methods, but as a static field it still exists before any method runs, so
   * CanNotifyLinkViews always sees it set.
   */
  public static String NOTIFY_LINK_VIEWS_PREF = "_at_notify_link_views";

  public static boolean CanNotifyLinkViews() {
    return prefs.getBoolean(Pref.NOTIFY_LINK_VIEWS_PREF, true);
  }

  public static boolean CanCaptureCursorOnScreenshot() {
    return prefs.getBoolean(Pref.CAPTURE_CURSOR_PREF, false);
  }

  public static boolean CanUseColorForCursor() {
    return prefs.getBoolean(Pref.USE_CUSTOM_CAPTURE_CURSOR_COLOR_PREF, false);
  }

  public static java.awt.Color GetCursorColor() {
    // The default colour is encoded with CTS into the same string form that STC decodes, so a
    // stored value and the default go through one decoding path.
    return TypeCast
        .STC(prefs.get(Pref.CUSTOM_CAPTURE_CURSOR_COLOR_PREF, TypeCast.CTS(Basic.PRIMARY_COLOR)));
  }

  public static boolean IsGeneralKeyEnabled() {
    return prefs.getBoolean(Pref.GENERAL_KEY_PREF, true);
  }

  public static boolean IsCopyScreenshotKeyEnabled() {
    return prefs.getBoolean(Pref.INSTANT_COPY_KEY_PREF, true);
  }

  public static boolean IsSaveScreenshotKeyEnabled() {
    return prefs.getBoolean(Pref.INSTANT_SAVE_KEY_PREF, true);
  }

  public static boolean IsScreenshotUploadKeyEnabled() {
    return prefs.getBoolean(Pref.INSTANT_UPLOAD_KEY_PREF, false);
  }

  public static boolean IsShortuKeyEnabled() {
    return prefs.getBoolean(Pref.INSTANT_SHORT_URL_KEY_PREF, true);
  }

  public static boolean IsInstantRecordKeyEnabled() {
    // With nothing under the record key, this returns the short-URL flag instead. Example: record
    // key unset and short-URL key stored "true" gives true. With both unset it gives false, even
    // though IsShortuKeyEnabled reports true for the same unset short-URL key.
    return prefs
        .getBoolean(Pref.INSTANT_SCREEN_RECORD_KEY_PREF, prefs.getBoolean(OLD_SHARED_RECORD_KEY_PREF,
            false));
  }

  public static String GetInstantCaptureKey() {
    // These key getters return the stored text unparsed. The defaults use the form "alt shift C",
    // and turning that text into a keystroke is up to the caller.
    return prefs.get(GENERAL_INPUT_KEY_PREF, "alt shift C");
  }

  public static String GetInstantCopyScreenshotKey() {
    return prefs.get(INSTANT_COPY_INPUT_KEY_PREF, "alt shift A");
  }

  public static String GetInstantCopySelectedAreaKey() {
    return prefs.get(INSTANT_COPY_SELECTED_AREA_INPUT_KEY_PREF, "alt shift X");
  }

  public static String GetInstantSaveScreenshotKey() {
    return prefs.get(INSTANT_SAVE_INPUT_KEY_PREF, "alt shift S");
  }

  public static String GetInstantUploadScreenshotKey() {
    return prefs.get(INSTANT_UPLOAD_INPUT_KEY_PREF, "alt shift U");
  }

  public static String GetInstantShortuKey() {
    return prefs.get(INSTANT_SHORT_URL_INPUT_KEY_PREF, "alt shift Z");
  }

  public static String GetInstantRecordKey() {
    return prefs.get(INSTANT_SCREEN_RECORD_INPUT_KEY_PREF, "alt shift R");
  }

  public static String GetScreenshotFormat() {
    return prefs.get(Pref.IMAGE_FORMAT_PREF, "png");
  }

  public static int GetScreenshotQuality() {
    // getInt returns 100 when nothing is stored or the stored text is not a valid int.
    return prefs.getInt(Pref.IMAGE_QUALITY_PREF, 100);
  }

  public static String GetSelectedArea() {
    // Returns null, not an empty string, when no area has been stored, so callers must check for
    // null.
    return prefs.get(Pref.SELECTED_AREA_PREF, null);
  }

  public static String GetDefAreaSelected() {
    // The default is a square with both sides set to Basic.MINIMUM_REGION_SELECTION_SIZE. It is
    // returned still in DTS string form, not decoded to a Dimension.
    return prefs.get(Pref.MIN_SELECTION_SIZE, TypeCast.DTS(new Dimension(Basic.MINIMUM_REGION_SELECTION_SIZE, Basic.MINIMUM_REGION_SELECTION_SIZE)));
  }

  public static Color GetDefToolColor() {
    return TypeCast.STC(prefs.get(Pref.SHAPE_COLOR_PREF,
        TypeCast.CTS(Basic.DEFAULT_TOOL_COLOR)));
  }

  public static Color GetToolMarkerColor() {
    return TypeCast.STC(prefs.get(Pref.SHAPE_MARKER_COLOR_PREF,
        TypeCast.CTS(Basic.DEFAULT_TOOL_MARKER_COLOR)));
  }

  public static float GetDefToolWeight() {
    // Float.parseFloat accepts a trailing f, so the default "5f" parses to 5.0. A stored text that
    // is not a number makes this throw NumberFormatException instead of falling back to 5.
    return Float.parseFloat(prefs.get(Pref.SHAPE_THINESS_PREF, "5f"));
  }

  public static Color GetDrawerColor() {
    return TypeCast.STC(prefs.get(Pref.DRAWER_COLOR_PREF,
        TypeCast.CTS(Basic.DEFAULT_DRAWER_COLOR)));
  }

  public static Color GetDrawerBGColor() {
    return TypeCast.STC(prefs.get(Pref.DRAWER_BG_COLOR_PREF,
        TypeCast.CTS(Basic.DEFAULT_DRAWER_BG_COLOR)));
  }

  public static Font GetDefFont() {
    // Fonts go through FTS and STF, the font pair of encoder and decoder, in the same way colours
    // use CTS and STC.
    return TypeCast.STF(prefs.get(Pref.TEXT_FONT_PREF,
        TypeCast.FTS(Basic.DEFAULT_TOOL_FONT)));
  }

  public static Color GetDefFontColor() {
    return TypeCast.STC(prefs.get(Pref.TEXT_COLOR_PREF,
        TypeCast.CTS(Basic.DEFAULT_TOOL_FONT_COLOR)));
  }

  public static Color GetDefFontBGColor() {
    return TypeCast.STC(prefs.get(Pref.TEXT_BG_PREF,
        TypeCast.CTS(Basic.DEFAULT_TOOL_FONT_BG_COLOR)));
  }

  public static boolean IsMicOn() {
    return prefs.getBoolean(Pref.SCREEN_RECORDER_MIC_SWITCH_PREF, true);
  }

  public static boolean IsWebcamOn() {
    return prefs.getBoolean(Pref.SCREEN_RECORDER_WEBCAM_SWITCH_PREF, true);
  }

  public static Point GetDefWebcamFrameLocation() {
    // No default location exists, so when nothing is stored, STP receives null. The result in that
    // case depends on STP. GetWebcamControlDialogLocation works the same way.
    return TypeCast.STP(prefs.get(Pref.SCREEN_RECORDER_WEBCAM_LOCATION_PREF, null));
  }

  public static Point GetWebcamControlDialogLocation() {
    return TypeCast.STP(prefs.get(Pref.SCREEN_RECORDER_DIALOG_LOCATION_PREF, null));
  }

  public static boolean GetATNotificationEnabled() {
    return prefs.getBoolean(Pref.ENABLE_ATNOTIFICATION_PREF, true);
  }

  public static boolean GetATNotificationHideTune() {
    return prefs.getBoolean(Pref.ENABLE_NOTIFICATION_HIDE_TUNE_PREF, true);
  }

  public static boolean GetATNotificationCloseTune() {
    return prefs.getBoolean(Pref.ENABLE_NOTIFICATION_CLOSE_TUNE_PREF, true);
  }

  public static boolean GetATNotificationReceivedTune() {
    return prefs.getBoolean(Pref.ENABLE_NOTIFICATION_RECEIVED_TUNE_PREF, true);
  }

  public static boolean GetAccessibilityEnabled() {
    return prefs.getBoolean(Pref.ENABLE_ACCESSIBILITY_PREF, true);
  }

  public static int GetUpdateCount(){
    // The key is a literal here rather than a field. The default comes from
    // AppUpdate.UPDATE_COUNTER, read on each call.
    return prefs.getInt("_at_updates", AppUpdate.UPDATE_COUNTER);
  }

  public static boolean CanPreInstallDialog() {
    return prefs.getBoolean(Pref.INSTALL_PRE_DIALOG_PREF, true);
  }

  public static boolean CanDeleteScreenRecorderFileAfterUpload() {
    return prefs.getBoolean(Pref.DELETE_SCREEN_RECORDED_FILE_AFTER_UPLOAD, false);
  }

  public static VideoConverter.Format ScreenRecorderExportType() {
    // The stored text is matched by getFormatIfExists. When nothing is stored, the lookup gets the
    // type string of WEBM.
    return VideoConverter.Format
        .getFormatIfExists(prefs.get(Pref.SCREEN_RECORDER_EXPORT_TYPE,
            VideoConverter.Format.WEBM.getType()));
  }

  public static boolean CanAllowToCustomWatermarkForScreenCapture() {
    return prefs.getBoolean(Pref.ENABLE_SCREEN_CAPTURE_CUSTOM_WATERMARK, false);
  }

  public static boolean CanAllowToCustomWatermarkForScreenRecorder() {
    return prefs.getBoolean(Pref.ENABLE_SCREEN_RECORDER_CUSTOM_WATERMARK, false);
  }

  public static boolean CanAllowToCustomWatermarkSize(){
    return prefs.getBoolean(Pref.ENABLE_CUSTOM_WATERMARK_SIZE, false);
  }

  public static String GetCustomWatermarkFileLocation(){
    // Returns an empty string, not null, when no watermark file has been chosen.
    return prefs.get(Pref.CUSTOM_WATERMARK_FILE_LOCATION, "");
  }

  public static VideoConverter.WaterMarkLocation GetCustomWatermarkLocationOnScreen() {
    // Same lookup pattern as the export type, with the CENTER location string as the default.
    return VideoConverter.WaterMarkLocation
        .getFormatIfExists(prefs.get(Pref.CUSTOM_WATERMARK_LOCATION_ON_SCREEN,
            VideoConverter.WaterMarkLocation.CENTER.getLocation()));
  }

  public static double GetDefaultWatermarkOpacity() {
    // The float literal 0.2f widens to the double 0.20000000298023224, so an unset opacity comes
    // back as that value rather than exactly 0.2.
    return prefs.getDouble(Pref.CUSTOM_WATERMARK_OPACITY, 0.2f);
  }

  public static Dimension GetDefaultWatermarkSize() {
    // A new 40 by 30 default is built and encoded on every call, even when a size is stored.
    Dimension defVal = new Dimension(40, 30);
    return TypeCast.STD(prefs.get(Pref.CUSTOM_WATERMARK_SIZE,
        TypeCast.DTS(defVal)));
  }

  public static String GetDefaultUploadTypeGroupName() {
    // The group name defaults to null while the group id below defaults to "", so the two need
    // different empty checks.
    return prefs.get(Pref.UPLOAD_GROUP_NAME_PREF, null);
  }


  public static String GetDefaultUploadTypeId() {
    return prefs.get(Pref.UPLOAD_GROUP_ID_PREF, "");
  }

  public static String GetDefaultUploadDescription() {
    return prefs.get(Pref.UPLOAD_DESCRIPTION_PREF, "");
  }

  public static boolean CanDontShowUploadTypeChooserDialog() {
    return prefs.getBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, false);
  }

  public static String InstanceSaveMessage(File file) {
    // Only getName() is used, so the folder is dropped from the message. Example: a File for
    // /tmp/shot.png yields "Your screenshot saved to shot.png. …". A null File throws
    // NullPointerException here. The other File overloads below do the same.
    return InstanceSaveMessage(file.getName());
  }

  public static String InstanceSaveMessage(String fileName) {
    // This text is the same as the one from DownloadScreenshotMessage and SaveScreenshotMessage.
    // InstanceUploadMessage matches UploadScreenshotMessage in the same way.
    return "Your screenshot saved to " + fileName + ". Click here to Reveal in File Explorer.";
  }

  public static String InstanceUploadMessage(File file) {
    return InstanceUploadMessage(file.getName());
  }

  public static String InstanceUploadMessage(String fileName) {
    return "Your screenshot uploaded to " + fileName + ". Click here to Browse.";
  }

  public static String DownloadScreenshotMessage(File file) {
    return DownloadScreenshotMessage(file.getName());
  }

  public static String DownloadScreenshotMessage(String fileName) {
    return "Your screenshot saved to " + fileName + ". Click here to Reveal in File Explorer.";
  }

  public static String SaveScreenshotMessage(File file) {
    return SaveScreenshotMessage(file.getName());
  }

  public static String SaveScreenshotMessage(String fileName) {
    return "Your screenshot saved to " + fileName + ". Click here to Reveal in File Explorer.";
  }

  public static String UploadScreenshotMessage(File file) {
    return UploadScreenshotMessage(file.getName());
  }

  public static String UploadScreenshotMessage(String fileName) {
    return "Your screenshot uploaded to " + fileName + ". Click here to Browse.";
  }

  public static String PrintScreenshotMessage() {
    return "Your screenshot is printed.";
  }

  public static String CopyScreenshotMessage() {
    return "Your screenshot is copied to clipboard.";
  }

  public static void SetDefPendingArgsBeforeLogin(String value) {
    // The only write to the store in this class. Preferences.put throws NullPointerException for a
    // null value and IllegalArgumentException when the value is longer than
    // Preferences.MAX_VALUE_LENGTH, so clearing this entry cannot be done by passing null.
    prefs.put(PENDING_ARGS_BEFORE_LOGIN_KEY, value);
  }

  public static String GetDefPendingArgsBeforeLogin() {
    // Returns null when nothing is pending, which callers can use to tell that no arguments were
    // saved.
    return prefs.get(PENDING_ARGS_BEFORE_LOGIN_KEY, null);
  }

  //Webcam
  public static boolean IsWebcamCircleView() {
    // This reads a boolean even though the key is named as a view type. An unset key gives true.
    return prefs.getBoolean(Pref.WEBCAM_VIEW_TYPE, true);
  }

  public static boolean CanProfileShieldView() {
    return prefs.getBoolean(Pref.CAN_SHOW_PROFILE_SHIELD, true);
  }

  public static boolean IsWebcamMirrored() {
    return prefs.getBoolean(Pref.WEBCAM_MIRROR_FLIP, true);
  }

  public static boolean IsWebcamHasBorder() {
    return prefs.getBoolean(Pref.CAN_SHOW_WEBCAM_BORDER, true);
  }

  public static int GetWebCamResolution() {
    // The resolution and the border size below both default to 50 and, like other getInt reads,
    // fall back to it for text that is not a valid int.
    return prefs.getInt(Pref.WEBCAM_RESOLUTION, 50);
  }


  public static int GetWebCamBorderSize() {
    return prefs.getInt(Pref.WEBCAM_BORDER_SIZE, 50);
  }

  public static Color GetWebcamBorderColor() {
    // The default border colour is fetched from Basic.getDefaultComponentBorderColor() and encoded
    // on every read, so it follows whatever that method returns at call time.
    return TypeCast.STC(prefs.get(Pref.WEBCAM_BORDER_COLOR,
        TypeCast.CTS(Basic.getDefaultComponentBorderColor())));
  }

}
