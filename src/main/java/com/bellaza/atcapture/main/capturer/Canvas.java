/*
 * Static helpers with no state: setRenders is applied to each Graphics2D before drawing, and
 * addWaterMarkToImage picks a mark by permission and preferences and hands it to stamp. stamp
 * copies the image and draws the mark at a computed spot. getBrandImage renders an icon with a
 * text label into a fresh image and is the fallback brand mark when the bundled picture can't be
 * loaded.
 */
package com.bellaza.atcapture.main.capturer;

import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter.WaterMarkLocation;
import com.bellaza.atcapture.utilities.ResourceUtil;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Permission;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Rendering helpers shared by every painter: the quality hints and the screenshot watermark.
 */
public class Canvas {

	/** Quality rendering hints: antialiased shapes and text, bicubic scaling. */
	public static void setRenders(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/**
	 * Returns a watermarked copy. Without removeScreenshotWatermark the brand mark goes in the
	 * centre at {@link Basic#WATERMARK_ALPHA}; with it, the custom watermark is used where it is
	 * allowed and switched on (as for recordings), otherwise the image comes back unmarked.
	 */
	public static BufferedImage addWaterMarkToImage(BufferedImage image) {
		// A null image comes back as null, before any permission is checked.
		if (image == null) return null;
		try {
			if (!SignInManager.hasPermission(Permission.REMOVE_SCREENSHOT_WATERMARK)) {
				BufferedImage brand;
				// A missing or unreadable bundled picture is not an error: brand becomes null and
				// the mark is rendered from the logo SVG and text instead.
				try {
					brand = ResourceUtil.getResourceImage("Assets/brand-watermark-small.png");
				} catch (Exception missing) {
					brand = null;
				}
				if (brand == null) brand = getBrandImage(new SvgIcon(Basic.BRAND_LOGO_PATH, 25, 25, false), "ATCapture");
				return stamp(image, brand, Basic.WATERMARK_ALPHA, WaterMarkLocation.CENTER);
			}
			if (SignInManager.hasPermission(Permission.ALLOW_CUSTOM_WATERMARK)
					&& (Pref.CanAllowToCustomWatermarkForScreenCapture() || SignInManager.remoteWatermarkActive())) {
				String path = VideoConverter.getRemoteLocalCustomWatermarkFileLocation();
				// A blank path, a path that is not a file, or an unreadable file leaves mark null,
				// so the method falls through and returns the image unmarked.
				BufferedImage mark = path.isBlank() || !new File(path).isFile() ? null : ImageIO.read(new File(path));
				if (mark != null) {
					// When a custom size is allowed, the mark is first redrawn at the preferred
					// size, whatever its proportions.
					if (Pref.CanAllowToCustomWatermarkSize()) {
						Dimension size = Pref.GetDefaultWatermarkSize();
						BufferedImage scaled = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = scaled.createGraphics();
						setRenders(g);
						g.drawImage(mark, 0, 0, size.width, size.height, null);
						g.dispose();
						mark = scaled;
					}
					return stamp(image, mark, (float) Pref.GetDefaultWatermarkOpacity(), Pref.GetCustomWatermarkLocationOnScreen());
				}
			}
		} catch (Exception e) {
			// Any failure is only logged; the caller still gets the image back, unmarked.
			SweetAlert.log(e);
		}
		// On every unmarked path this is the same instance that was passed in, not a copy.
		return image;
	}

	/** Draws the mark on a copy with a 10 px margin from the edges it is placed at. */
	private static BufferedImage stamp(BufferedImage image, BufferedImage mark, float alpha, WaterMarkLocation location) {
		// The BufferedImage constructor rejects TYPE_CUSTOM, so such images are copied as ARGB
		// instead.
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), type);
		Graphics2D g = out.createGraphics();
		setRenders(g);
		g.drawImage(image, 0, 0, null);
		// Location codes: W/E start = left/right edge, N/S = top/bottom edge, the rest centred.
		String code = location == null ? "CET" : location.getLocation();
		// For a 1920 px wide image and a 200 px mark, a code starting with E gives x 1920 - 200 -
		// 10 = 1710, and a centred one gives 860.
		int x = code.startsWith("W") ? 10 : code.startsWith("E") ? image.getWidth() - mark.getWidth() - 10
				: (image.getWidth() - mark.getWidth()) / 2;
		int y = code.contains("N") ? 10 : code.contains("S") ? image.getHeight() - mark.getHeight() - 10
				: (image.getHeight() - mark.getHeight()) / 2;
		// The alpha is clamped to 0..1 because AlphaComposite.getInstance throws for values
		// outside that range.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
		g.drawImage(mark, x, y, null);
		g.dispose();
		return out;
	}

	/** The icon with the text to its right, on a transparent image as tall as the icon. */
	public static BufferedImage getBrandImage(SvgIcon icon, String text) {
		// The text is sized from the icon: a 25 px icon gives a 20 px bold font.
		Font font = Theme.font(icon.getIconHeight() * 0.8f, Font.BOLD);
		// A throwaway 1x1 image supplies font metrics, since the output size depends on the text
		// width and isn't known yet.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D pg = probe.createGraphics();
		FontMetrics fm = pg.getFontMetrics(font);
		pg.dispose();
		// The 6 px gap is only left when there is text; null or empty text gives an image just as
		// wide as the icon.
		int gap = text == null || text.isEmpty() ? 0 : 6;
		int textWidth = text == null ? 0 : fm.stringWidth(text);
		int height = Math.max(icon.getIconHeight(), fm.getHeight());
		BufferedImage out = new BufferedImage(icon.getIconWidth() + gap + textWidth, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		setRenders(g);
		icon.paintIcon(null, g, 0, (height - icon.getIconHeight()) / 2);
		if (textWidth > 0) {
			g.setFont(font);
			g.setColor(Basic.PRIMARY_COLOR);
			// The baseline centres the text's line height in the image: the top offset (height -
			// line height) / 2 plus the ascent.
			g.drawString(text, icon.getIconWidth() + gap, (height - fm.getHeight()) / 2 + fm.getAscent());
		}
		g.dispose();
		return out;
	}
}
