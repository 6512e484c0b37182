/*
 * Takes one shot of the primary screen area and returns it as an opaque BufferedImage built from
 * the last resolution variant the Robot offers.
 */
package com.bellaza.atcapture.main.capturer;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.List;

/** Grabs the screen with {@link Robot}. */
public class RobotCapture {

	/**
	 * The whole screen at device resolution: on a scaled display the last resolution variant holds
	 * the native pixels, so a 1280x720 logical screen at 150% gives a 1920x1080 image.
	 */
	public static BufferedImage screen() throws AWTException {
		Rectangle area = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		List<Image> variants = new Robot().createMultiResolutionScreenCapture(area).getResolutionVariants();
		Image variant = variants.get(variants.size() - 1);
		// The variant is only an Image, so it is redrawn into a TYPE_INT_RGB BufferedImage sized
		// from its own width and height.
		BufferedImage out = new BufferedImage(variant.getWidth(null), variant.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(variant, 0, 0, null);
		g.dispose();
		return out;
	}
}
