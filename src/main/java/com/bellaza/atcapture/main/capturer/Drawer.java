package com.bellaza.atcapture.main.capturer;

import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.ToolsUtil;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;
import com.bellaza.atcapture.utilities.dao.LineDao;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;

import javax.swing.UIManager;

/**
 * Static painting helpers for shapes, annotations and the selection overlay. When zoomDisplay is
 * false, geometry is passed through ScreenCapture before drawing. Most methods leave the stroke,
 * colour and font they set on the Graphics2D in place.
 */
public class Drawer {

	public static void drawBlurShape(Graphics2D g2d, Rectangle rectangle, BufferedImage image, boolean zoomDisplay) {

		int width = rectangle.width, height = rectangle.height, x = rectangle.x, y = rectangle.y;

		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		if (width <= 0 || height <= 0) {
			return;
		}

		Composite originalComposite = g2d.getComposite();

		// SRC_IN keeps source pixels only where the destination already has alpha and discards the
		// destination colour. The blurred image therefore shows only inside a mask already painted
		// on g2d. It is drawn at its own size; width and height only decide whether to draw at
		// all.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN));
		g2d.drawImage(image, x, y, null);
		// Restored so that later drawing on the same context is not masked.
		g2d.setComposite(originalComposite);
	}

	public static BufferedImage drawPixelImage(int width, int height, int blockSize) {
		BufferedImage checkerboard = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = checkerboard.createGraphics();

		Canvas.setRenders(g2d);

		// fill the background with full transparency
		g2d.setColor(new Color(0, 0, 0, 0));
		g2d.fillRect(0, 0, checkerboard.getWidth(), checkerboard.getHeight());

		// draw white squares in a checkerboard pattern
		g2d.setColor(Color.WHITE);

		boolean isEvenRow;
		int xOffset = 0, yOffset, row = 0, col;

		// iterate through the image in steps of the block size
		for (yOffset = 0; yOffset < checkerboard.getHeight(); yOffset += blockSize) {

			// alternate the starting x-offset for each row
			isEvenRow = row % 2 == 0;
			// Even rows start one block in and odd rows start at 0, with squares every two blocks.
			// With blockSize 10 and width 40, row 0 fills x=10 and 30, and row 1 fills x=0 and 20.
			xOffset = isEvenRow ? blockSize : 0;

			for (col = 0; col < checkerboard.getWidth(); col += blockSize * 2) {
				g2d.fillRect(xOffset + col, yOffset, blockSize, blockSize);
			}

			row++;
		}

		// clean up graphics context
		g2d.dispose();

		return checkerboard;
	}

	public static BufferedImage blurImage(BufferedImage sourceImage) {

		// A 3x3 box blur: nine equal weights summing to 1 keep overall brightness.
		float[] blurKernel = { 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, };
		Kernel kernel = new Kernel(3, 3, blurKernel);
		// EDGE_NO_OP copies the one-pixel border unblurred. A null destination makes filter return
		// a new image.
		ConvolveOp convolveOp = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		BufferedImage blurredImage = convolveOp.filter(sourceImage, null);

		return blurredImage;
	}

	public static void drawPentagon(Graphics2D g, Rectangle rectangle, Color PentagonColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, PentagonColor, strokeSize);

		int width = rectangle.width;
		int height = rectangle.height;
		int x = rectangle.x;
		int y = rectangle.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		// Calculate the coordinates for a pentagon.
		int[] xPointsPentagon = { x + width / 2, x + width, x + width * 3 / 4, x + width / 4, x };
		int[] yPointsPentagon = { y, y + height / 3, y + height, y + height, y + height / 3 };

		g.drawPolygon(xPointsPentagon, yPointsPentagon, 5);
	}

	public static void drawHexagon(Graphics2D g, Rectangle rectangle, Color HexagonColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, HexagonColor, strokeSize);

		int width = rectangle.width;
		int height = rectangle.height;
		int x = rectangle.x;
		int y = rectangle.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		// Calculate the coordinates for a hexagon.
		int[] xPointsHexagon = { x + width / 4, x + width * 3 / 4, x + width, x + width * 3 / 4, x + width / 4, x };
		int[] yPointsHexagon = { y, y, y + height / 2, y + height, y + height, y + height / 2 };

		g.drawPolygon(xPointsHexagon, yPointsHexagon, 6);

	}

	public static void drawHeart(Graphics2D g, Rectangle rectangle, Color HeartColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, HeartColor, strokeSize);

		int width = rectangle.width;
		int height = rectangle.height;
		int x = rectangle.x;
		int y = rectangle.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		// Draw a heart shape.
		GeneralPath heart = new GeneralPath();

		// Four cubic curves run from the top notch at 1/5 height, round each lobe down to the
		// bottom tip and back. Integer division happens before the path gets float coordinates.
		heart.moveTo(x + width / 2, y + height / 5);
		heart.curveTo(x + width / 2, y, x, y, x, y + height / 5);
		heart.curveTo(x, y + height * 2 / 3, x + width / 2, y + height, x + width / 2, y + height);
		heart.curveTo(x + width / 2, y + height, x + width, y + height * 2 / 3, x + width, y + height / 5);
		heart.curveTo(x + width, y, x + width / 2, y, x + width / 2, y + height / 5);

		heart.closePath();

		g.setColor(HeartColor);

		// This replaces the round stroke from drawWeightStroke with BasicStroke defaults (square
		// caps, mitre joins).
		g.setStroke(new BasicStroke(strokeSize));

		g.draw(heart);
	}

	public static void drawArrow(Graphics2D g, LineDao line_dao, Color ArrowColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, ArrowColor, strokeSize);

		Point startPoint = line_dao.getStartPoint();
		Point endPoint = line_dao.getEndPoint();

		// The cast binds before the multiply: 2.7f gives 2 * 4 = 8. The unscaled stroke size is
		// used even when points are scaled.
		final int ARROW_SIZE = (int) strokeSize * 4;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			startPoint = ScreenCapture.getResolutionPointSize(startPoint);
			endPoint = ScreenCapture.getResolutionPointSize(endPoint);
		}

		// Draw the main line of the arrow.
		int startX = startPoint.x;
		int startY = startPoint.y;
		int endX = endPoint.x;
		int endY = endPoint.y;

		g.drawLine(startX, startY, endX, endY);

		// Draw the arrowheads.
		double angle = Math.atan2(endY - startY, endX - startX);

		// Each barb runs back from the tip at 30 degrees to the shaft. For a rightward line with
		// size 12, they end near (endX-10, endY+6) and (endX-10, endY-6).
		int arrowWidth1 = (int) (endX - ARROW_SIZE * Math.cos(angle - Math.PI / 6));
		int arrowHeight1 = (int) (endY - ARROW_SIZE * Math.sin(angle - Math.PI / 6));

		int arrowWidth2 = (int) (endX - ARROW_SIZE * Math.cos(angle + Math.PI / 6));
		int arrowHeight2 = (int) (endY - ARROW_SIZE * Math.sin(angle + Math.PI / 6));

		g.drawLine(endX, endY, arrowWidth1, arrowHeight1);
		g.drawLine(endX, endY, arrowWidth2, arrowHeight2);
	}

	public static void drawStar(Graphics2D g, Rectangle rectangle, Color StarColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, StarColor, strokeSize);

		int width = rectangle.width;
		int height = rectangle.height;
		int x = rectangle.x;
		int y = rectangle.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		// Ten vertices in a unit box, alternating outer tip and inner corner, starting from the
		// top tip.
		double[] xPointsStar = { 0.5, 0.61, 0.98, 0.68, 0.79, 0.5, 0.21, 0.32, 0.02, 0.39 };
		double[] yPointsStar = { 0.0, 0.35, 0.35, 0.57, 0.91, 0.7, 0.91, 0.57, 0.35, 0.35 };

		for (int i = 0; i < 10; i++) {
			xPointsStar[i] = x + (int) (width * xPointsStar[i]);
			yPointsStar[i] = y + (int) (height * yPointsStar[i]);
		}

		int[] intXPointsStar = new int[xPointsStar.length];
		int[] intYPointsStar = new int[yPointsStar.length];
		for (int i = 0; i < xPointsStar.length; i++) {
			intXPointsStar[i] = (int) xPointsStar[i];
			intYPointsStar[i] = (int) yPointsStar[i];
		}

		g.drawPolygon(intXPointsStar, intYPointsStar, intXPointsStar.length);

	}

	public static void drawCross(Graphics2D g, Rectangle rectangle, Color CrossColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, CrossColor, strokeSize);

		int width = rectangle.width;
		int height = rectangle.height;
		int x = rectangle.x;
		int y = rectangle.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		// Draw the two diagonal lines of the cross.
		g.drawLine(x, y, x + width, y + height);
		g.drawLine(x + width, y, x, y + height);
	}

	public static void drawCircle(Graphics2D g, Rectangle rectangle, Color CircleColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, CircleColor, strokeSize);

		int width = rectangle.width;
		int height = rectangle.height;
		int x = rectangle.x;
		int y = rectangle.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		// Draw a circle.
		g.drawOval(x, y, width, height);

	}

	public static void drawRectangle(Graphics2D g, Rectangle rectangle, Color RectangleColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, RectangleColor, strokeSize);

		int width = rectangle.width;
		int height = rectangle.height;
		int x = rectangle.x;
		int y = rectangle.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		g.drawRect(x, y, width, height);

	}

	public static void drawTriangle(Graphics2D g, LineDao line_dao, Color TriangleColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, TriangleColor, strokeSize);

		Point startPoint = line_dao.getStartPoint();
		Point endPoint = line_dao.getEndPoint();

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			startPoint = ScreenCapture.getResolutionPointSize(startPoint);
			endPoint = ScreenCapture.getResolutionPointSize(endPoint);
		}

		// calculates the coordinates of a triangle
		int startX = startPoint.x;
		int startY = startPoint.y;
		int endX = endPoint.x;
		int endY = endPoint.y;

		// The apex sits midway across at startY and the base lies along endY. Start (10,20) to end
		// (50,80) gives (10,80), (30,20), (50,80); dragging upward flips the triangle.
		int thirdX = (startX + endX) / 2;
		int thirdY = startY;

		// draws a clean triangle using polygon
		g.drawPolygon(new int[] { startX, thirdX, endX }, new int[] { endY, thirdY, endY }, 3);
	}

	public static void drawLine(Graphics2D g, LineDao line_dao, Color LineColor, float strokeSize, boolean zoomDisplay) {

		drawWeightStroke(g, LineColor, strokeSize);

		Point startPoint = line_dao.getStartPoint();
		Point endPoint = line_dao.getEndPoint();

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			startPoint = ScreenCapture.getResolutionPointSize(startPoint);
			endPoint = ScreenCapture.getResolutionPointSize(endPoint);
		}

		// Draw the line.
		g.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y);

	}

	public static void drawText(Graphics2D g, BufferedImage image, Point location, boolean zoomDisplay) {

		int x = location.x;
		int y = location.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			location = ScreenCapture.getResolutionPointSize(new Point(x, y));

			x = location.x;
			y = location.y;
		}

		// Only the position is scaled; the pre-rendered image keeps its own size.
		g.drawImage(image, x, y, null);
	}

	public static void drawCircleCounter(Graphics2D g2D, Text text_dao, boolean zoomDisplay) {

		Point location = text_dao.getBounds().getLocation();

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			location = ScreenCapture.getResolutionPointSize(location);
		}

		String counter = text_dao.getMessage();
		Font font = text_dao.getFont();

		g2D.setFont(font);

		FontMetrics m = g2D.getFontMetrics();
		int textWidth = m.stringWidth(counter);
		int textAscent = m.getAscent();
		int textDescent = m.getDescent();
		int textHeight = textAscent + textDescent;

		int padding = text_dao.getPaddingX();
		int counterLength = counter.length();
		// The outline width follows the number of characters, not the font.
		int stroke_size = getValidStrokeSize(counterLength);

		// The circle fits the larger text dimension plus padding on each side. Its top-left stays
		// at location, because adjustedX/Y undo the half-diameter offset.
		int diameter = Math.max(textWidth, textHeight) + padding * 2;

		int centerX = location.x + diameter / 2;
		int centerY = location.y + diameter / 2;

		int adjustedX = centerX - diameter / 2;
		int adjustedY = centerY - diameter / 2;

		g2D.setColor(text_dao.getBackground());
		g2D.fillOval(adjustedX, adjustedY, diameter, diameter);

		g2D.setColor(text_dao.getForeground());
		g2D.setStroke(new BasicStroke(stroke_size));
		g2D.drawOval(adjustedX, adjustedY, diameter, diameter);

		int textX = centerX - (textWidth / 2);
		// This baseline centres the glyph box vertically. With ascent 15, descent 5 and centerY
		// 120, the baseline is 125 and the glyphs span 110 to 130.
		int textY = centerY + (textAscent - textDescent) / 2;

		// The digit is dark on a light disc and white on a dark one, whatever the text colour.
		Color disc = text_dao.getBackground();
		g2D.setColor(0.299 * disc.getRed() + 0.587 * disc.getGreen() + 0.114 * disc.getBlue() > 160 ? new Color(17, 17, 20) : Color.WHITE);
		g2D.drawString(counter, textX, textY);
	}

	/**
	 * Values at or below 3 give 3, values at or above 12 give 12, and values in between are
	 * returned unchanged.
	 */
	private static int getValidStrokeSize(final int strokeSize) {
		int threePx = 3;
		int twelvePx = 12;
		int eighteenPx = 18;
		int nineteenPx = 19;

		if (strokeSize <= threePx) {
			return threePx;
		} else if (strokeSize >= twelvePx) {
			return twelvePx;
		} else if (strokeSize >= eighteenPx) {
			return nineteenPx;
		} else {
			return strokeSize;
		}
	}

	public static void drawSelectedImage(Graphics2D g2d, Rectangle rectangle, BufferedImage image, boolean zoomDisplay) {

		int width = rectangle.width;
		int height = rectangle.height;
		int x = rectangle.x;
		int y = rectangle.y;

		// now convert national scale to fit resolution (possible higher national scale values)
		if (!zoomDisplay) {
			Rectangle nationalScaleShape = ScreenCapture.getResolutionSize(rectangle);

			width = nationalScaleShape.width;
			height = nationalScaleShape.height;
			x = nationalScaleShape.x;
			y = nationalScaleShape.y;
		}

		g2d.drawImage(image, x, y, width, height, null);
	}

	public static void drawPen(Graphics2D g2d, ArrayList<Point> points, Tool selectedTool, float strokeSize, Color color, boolean zoomDisplay) {

		GeneralPath path = getGeneralPath(points, zoomDisplay);

		// draw the path with the given colors and stroke size
		g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.setColor(color);
		g2d.draw(path);
	}

	public static void drawMarker(Graphics2D g2d, ArrayList<Point> points, Tool selectedTool, float strokeSize, Color color, boolean zoomDisplay) {

		GeneralPath path = getGeneralPath(points, zoomDisplay);

		// Half opacity plus 20 px extra width gives a highlighter stroke.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		// draw the path with the given colors and stroke size
		g2d.setStroke(new BasicStroke(strokeSize + 20, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.setColor(color);
		g2d.draw(path);
		// This leaves plain opaque SRC_OVER, not whatever composite g2d had before the call.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
	}

	private static GeneralPath getGeneralPath(ArrayList<Point> points, boolean zoomDisplay) {

		GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, points.size());

		// The loop stops before the final point, so a list needs at least three points for any
		// segment to show. With zero or one point the path stays empty and draw paints nothing.
		for (int i = 0; i < (points.size()) - 1; i++) {

			Point point = points.get(i);

			// now convert national scale to fit resolution (possible higher national scale values)
			if (!zoomDisplay) {
				point = ScreenCapture.getResolutionPointSize(point);
			}

			int xAxis = point.x;
			int yAxis = point.y;

			if (i == 0) {
				path.moveTo(xAxis, yAxis);
			} else {
				path.lineTo(xAxis, yAxis);
			}
		}
		return path;
	}

	public static void validateCursorIcon(Graphics2D g2, Point currentPoint, Tool selectedTool) {

		final int PEN_STROKE_SIZE = 10;
		final int MARKER_STROKE_SIZE = 18;

		final int PEN_OUTLINE_SIZE = PEN_STROKE_SIZE / 2;
		final int MARKER_OUTLINE_SIZE = MARKER_STROKE_SIZE / 2;

		// The outline is centred on the cursor by offsetting half its diameter, so the pen circle
		// spans -5 to +5.
		int penX = currentPoint.x - PEN_OUTLINE_SIZE;
		int penY = currentPoint.y - PEN_OUTLINE_SIZE;

		int markerX = currentPoint.x - MARKER_OUTLINE_SIZE;
		int markerY = currentPoint.y - MARKER_OUTLINE_SIZE;

		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setColor(Color.WHITE);

		if (selectedTool.getToolName().equals(ToolsUtil.TOOL_NAME_PEN)) {
			g2.drawOval(penX, penY, PEN_STROKE_SIZE, PEN_STROKE_SIZE);
		} else if (selectedTool.getToolName().equals(ToolsUtil.TOOL_NAME_MARKER)) {
			g2.drawOval(markerX, markerY, MARKER_STROKE_SIZE, MARKER_STROKE_SIZE);
		} else if (selectedTool.getToolName().equals(ToolsUtil.TOOL_NAME_AREASELECTION) || selectedTool.getToolName().equals(ToolsUtil.TOOL_NAME_GRABSHAPE)
				|| selectedTool.getToolName().equals(ToolsUtil.TOOL_NAME_TEXT) || selectedTool.getToolName().equals(ToolsUtil.TOOL_NAME_COUNTER)) {
			// Selection, grab, text and counter tools get no outline; any other tool gets an 18 px
			// square.
			return;
		} else {
			g2.drawRect(markerX, markerY, MARKER_STROKE_SIZE, MARKER_STROKE_SIZE);
		}
	}

	/**
	 * Round caps and joins keep thick strokes smooth at ends and corners. The stroke and colour
	 * stay set on g2 for the caller's following draw call.
	 */
	public static void drawWeightStroke(Graphics2D g2, Color stroke_color, float stroke_size) {
		// Set the stroke color and size.
		g2.setStroke(new BasicStroke(stroke_size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setColor(stroke_color);
	}

	public static void drawDrawerLine(Graphics2D g2, LineDao line_dao, float dash_phase) {

		// Colours come from preferences stored as strings, falling back to the current drawer
		// colour and a translucent grey.
		Color stroke_color = TypeCast.STC(Pref.prefs.get(Pref.DRAWER_COLOR_PREF, TypeCast.CTS(ScreenCapture.getScreenCaptureObj().getDrawerColor())));
		Color bg_color = TypeCast.STC(Pref.prefs.get(Pref.DRAWER_BG_COLOR_PREF, TypeCast.CTS(new Color(225, 225, 225, 100))));

		final int CORNER = 6;
		final int CENTER = CORNER / 2;
		final float line_stroke_size = 0.5f;

		Point start = line_dao.getStartPoint();
		Point end = line_dao.getEndPoint();

		// take the coordinates of the start and end points of the line
		int x = start.x;
		int y = start.y;
		int xt = end.x;
		int yt = end.y;

		//Draw a dashed line between the start and end points
		float dash[] = { 5.0f };

		g2.setColor(stroke_color);
		g2.setStroke(new BasicStroke(line_stroke_size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dash, dash_phase));
		g2.drawLine(x, y, xt, yt);

		// Switch to a solid stroke and the background color for the end markers
		g2.setStroke(new BasicStroke(line_stroke_size));
		g2.setColor(bg_color);

		// Draw points at the start and end points of the line
		g2.fillRect(x - CENTER, y - CENTER, CORNER, CORNER);
		g2.fillRect(xt - CENTER, yt - CENTER, CORNER, CORNER);

		// Draw a square at the start and end points of the line using the same color as the line
		g2.setColor(stroke_color);

		g2.drawRect(x - CENTER, y - CENTER, CORNER, CORNER);
		g2.drawRect(xt - CENTER, yt - CENTER, CORNER, CORNER);

	}

	public static void drawDrawerRect(Graphics2D g2, Rectangle rectangle, float dash_phase) {

		boolean zoomDisplay = true;
		// With no image, the selection is filled with the background colour and gets full-screen
		// guide lines.
		drawDrawerRectWithImgColor(g2, rectangle, null, true, dash_phase, zoomDisplay);
	}

	public static void drawDrawerRectWithImg(Graphics2D g2, Rectangle rectangle, BufferedImage image, float dash_phase) {
		boolean zoomDisplay = true;
		drawDrawerRectWithImgColor(g2, rectangle, image, false, dash_phase, zoomDisplay);
	}

	public static void drawDrawerRectWithImgColor(Graphics2D g2, Rectangle rectangle, BufferedImage image, boolean draw_color, float dash_phase, boolean zoomDisplay) {

		// A clip must be set on g2; Graphics.getClipBounds returns null when there is none.
		final int SCREEN_WIDTH = g2.getClipBounds().width;
		Color BORDER_COLOR = TypeCast.STC(Pref.prefs.get(Pref.DRAWER_COLOR_PREF, TypeCast.CTS(Pref.GetDrawerColor())));
		Color bg_color = TypeCast.STC(Pref.prefs.get(Pref.DRAWER_BG_COLOR_PREF, TypeCast.CTS(new Color(255, 255, 255, 100))));
		float BORDER_SIZE = 1.5f;

		int x = rectangle.x;
		int y = rectangle.y;
		int width = rectangle.width;
		int height = rectangle.height;

		// draw the image in this rectangle if it's not null
		if (image != null && width > 0 && height > 0) {
			// The rectangle must lie inside the image or getSubimage throws. The region is cut
			// from the same coordinates it is drawn to, so the image is expected to match the
			// screen area under the selection.
			g2.drawImage(image.getSubimage(x, y, width, height), x, y, width, height, null);
		} else {
			if (draw_color) {
				g2.setColor(bg_color);
				g2.fillRect(x, y, width, height);
			}
		}

		if (!zoomDisplay) {
			DrawRegionSelectedV3(g2, rectangle, BORDER_SIZE, dash_phase, BORDER_COLOR);
		} else {
			DrawRegionSelectedScaleViewer(g2, rectangle, BORDER_SIZE, dash_phase, BORDER_COLOR);
		}

		Font font = Theme.font(13, Font.BOLD);
		int padding = 9, bar_size = 15;
		float border_size = 1.6f;
		int line_size = 12;

		// The size label always goes through getResolutionSize, whatever zoomDisplay is.
		Rectangle fact_resolution = ScreenCapture.getResolutionSize(rectangle);
		String output_resolution = fact_resolution.width + " x " + fact_resolution.height;

		g2.setFont(font);
		GlyphVector gv = font.createGlyphVector(new FontRenderContext(null, true, true), output_resolution);
		Rectangle2D vb = gv.getVisualBounds();
		int glyph_width = (int) vb.getWidth();
		int glyph_height = (int) vb.getHeight();

		int resolution_tag_width = glyph_width + (padding * 2);
		int resolution_tag_height = glyph_height + (padding * 2);

		// Despite the names, y_font_exceeds_bounds is true when the tag fits above the selection,
		// and x_font_exceeds_bounds is true when it does not fit to the right.
		boolean y_font_exceeds_bounds = (y > resolution_tag_height + bar_size);
		boolean x_font_exceeds_bounds = (x > SCREEN_WIDTH - (resolution_tag_width + bar_size));

		// The tag goes left of the selection when it would overrun the clip width, above it when
		// there is room there, and otherwise below-right of the top-left corner. With a 1920-wide
		// clip, an 80x34 tag and a 15 px bar: x=1900 gives font_x=1805; x=100, y=300 gives (100,
		// 251); x=100, y=20 gives (115, 35).
		int font_x = x_font_exceeds_bounds ? x - resolution_tag_width - bar_size : y_font_exceeds_bounds ? x : x + bar_size;
		int font_y = (y_font_exceeds_bounds && !x_font_exceeds_bounds) ? y - resolution_tag_height - bar_size : !(x_font_exceeds_bounds) ? y + bar_size : y;

		Color border_color_resolution_tag = UIManager.getColor("controlShadow");

		g2.setStroke(new BasicStroke(border_size));
		g2.setColor(border_color_resolution_tag);
		g2.drawRoundRect(font_x, font_y, resolution_tag_width, resolution_tag_height, line_size, line_size);
		g2.setColor(UIManager.getColor("ToolTip.background"));
		g2.fill(new RoundRectangle2D.Float(font_x, font_y, resolution_tag_width, resolution_tag_height, line_size, line_size));

		g2.setColor(ATCapture.isDarkTheme() ? Basic.DARK_THEME_SVG_COLOR : Basic.LIGHT_THEME_SVG_COLOR);
		g2.setFont(font);
		g2.drawString(output_resolution, font_x + padding, font_y + padding + glyph_height);
	}

	public static void DrawRegionSelectedScaleViewer(Graphics2D g2, Rectangle rectangle, float BORDER_SIZE, float dash_phase, Color BORDER_COLOR) {

		// take the x, y, width and height of the rectangle
		int x = rectangle.x;
		int y = rectangle.y;
		int width = rectangle.width;
		int height = rectangle.height;

		// Draw dashed guide lines across the screen along each edge of the rectangle
		g2.setStroke(new BasicStroke(BORDER_SIZE, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5.0f }, dash_phase));
		g2.setColor(BORDER_COLOR != null ? BORDER_COLOR : Basic.PRIMARY_COLOR);

		// Guides span the whole screen, not just the clip.
		g2.drawLine(x, 0, x, Basic.getScreenSize().height);
		g2.drawLine(x + width, 0, x + width, Basic.getScreenSize().height);
		
		g2.drawLine(0, y, Basic.getScreenSize().width, y);
		g2.drawLine(0, y + height, Basic.getScreenSize().width, y + height);

	}
	
	public static void DrawRegionSelectedV1(Graphics2D g2, Rectangle rectangle, float BORDER_SIZE, float dash_phase, BufferedImage image, Color BORDER_COLOR,
			Color BORDER_COLOR_WITH_IMG) {
		
		final int CORNER = 12;
		final int CENTER = CORNER / 2;

		// take the x, y, width and height of the rectangle
		int x = rectangle.x;
		int y = rectangle.y;
		int width = rectangle.width;
		int height = rectangle.height;

		// draw the first rectangle in black
		g2.setStroke(new BasicStroke(BORDER_SIZE));
		g2.setColor(Color.black);
		// The solid black pass under the dashed one makes the dash gaps show black.
		g2.drawRect(x, y, width, height);

		// Use a dashed stroke for the outline
		g2.setStroke(new BasicStroke(BORDER_SIZE, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5.0f }, dash_phase));
		g2.setColor(BORDER_COLOR);

		// draw the second rectangle in the given color
		g2.drawRect(x, y, width, height);

		// Switch to a solid stroke and the handle fill color
		g2.setStroke(new BasicStroke(BORDER_SIZE));
		g2.setColor(image != null ? BORDER_COLOR_WITH_IMG : Basic.PRIMARY_COLOR);

		// Draw points at the Corners of the rectangle
		g2.fillRect(x - CENTER, y - CENTER, CORNER, CORNER); // Top Left Point
		g2.fillRect((x + width) - CENTER, y - CENTER, CORNER, CORNER); // Top Right Point
		g2.fillRect((x + width) - CENTER, (y + height) - CENTER, CORNER, CORNER); // Bottom Right Point
		g2.fillRect(x - CENTER, (y + height) - CENTER, CORNER, CORNER); // Bottom Left Point

		// Draw points at the Center Edges of the rectangle
		g2.fillRect((x + width / 2) - CENTER, y - CENTER, CORNER, CORNER); // Top Middle
		g2.fillRect((x + width) - CENTER, (y + height / 2) - CENTER, CORNER, CORNER); // Right Middle
		g2.fillRect((x + width / 2) - CENTER, (y + height) - CENTER, CORNER, CORNER); // Bottom Middle
		g2.fillRect(x - CENTER, (y + height / 2) - CENTER, CORNER, CORNER); // Left Middle

		// Draw a square at the Corners of the rectangle using the same color as the line
		g2.setColor(BORDER_COLOR);
		g2.setStroke(new BasicStroke(BORDER_SIZE));

		g2.drawRect(x - CENTER, y - CENTER, CORNER, CORNER); // Top Left Point
		g2.drawRect((x + width) - CENTER, y - CENTER, CORNER, CORNER); // Top Right Point
		g2.drawRect((x + width) - CENTER, (y + height) - CENTER, CORNER, CORNER); // Bottom Right Point
		g2.drawRect(x - CENTER, (y + height) - CENTER, CORNER, CORNER); // Bottom Left Point

		g2.drawRect((x + width / 2) - CENTER, y - CENTER, CORNER, CORNER); // Top Middle
		g2.drawRect((x + width) - CENTER, (y + height / 2) - CENTER, CORNER, CORNER); // Right Middle
		g2.drawRect((x + width / 2) - CENTER, (y + height) - CENTER, CORNER, CORNER); // Bottom Middle
		g2.drawRect(x - CENTER, (y + height / 2) - CENTER, CORNER, CORNER); // Left Middle

	}

	public static void DrawRegionSelectedV2(Graphics2D g2, Rectangle rectangle, float BORDER_SIZE, float dash_phase, Color BORDER_COLOR) {

		// take the x, y, width and height of the rectangle
		int x = rectangle.x;
		int y = rectangle.y;
		int width = rectangle.width;
		int height = rectangle.height;

		// draw the first rectangle in black
		g2.setStroke(new BasicStroke(BORDER_SIZE));
		g2.setColor(Color.black);
		g2.drawRect(x, y, width, height);

		// Use a dashed stroke for the outline
		g2.setStroke(new BasicStroke(BORDER_SIZE, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5.0f }, dash_phase));
		g2.setColor(Basic.PRIMARY_COLOR);

		// draw the second rectangle in the primary color
		g2.drawRect(x, y, width, height);

		final int CORNER_SIZE_LIMIT = 25;
		final int CORNER_SIZE = 5;

		// Calculate the magnitude or size of the control line as a percentage of the smallest side:
		g2.setColor(BORDER_COLOR);
		g2.setStroke(new BasicStroke(CORNER_SIZE));

		int smallest_side = Math.min(width, height);
		int percent = smallest_side / 100;
		// Ten percent of the smallest side in whole percents, capped at 25. A side of 180 gives
		// 10, 350 gives 25, and anything under 100 gives 0, which hides the marks.
		int magnitude = Math.min(percent * 10, CORNER_SIZE_LIMIT);

		// Top-left corner
		g2.drawLine(x, y, x + magnitude, y);
		g2.drawLine(x, y, x, y + magnitude);

		// Top-right corner
		g2.drawLine(x + width - magnitude, y, x + width, y);
		g2.drawLine(x + width, y, x + width, y + magnitude);

		// Bottom-left corner
		g2.drawLine(x, y + height, x + magnitude, y + height);
		g2.drawLine(x, y + height - magnitude, x, y + height);

		// Bottom-right corner
		g2.drawLine(x + width - magnitude, y + height, x + width, y + height);
		g2.drawLine(x + width, y + height - magnitude, x + width, y + height);

		int half_magnitude = magnitude / 2;
		int half_width = width / 2;
		int half_height = height / 2;

		// Draw lines at the center of each edge
		g2.drawLine(x + half_width - half_magnitude, y, x + (half_width - half_magnitude) + magnitude, y);
		g2.drawLine(x, y + half_height - half_magnitude, x, y + (half_height - half_magnitude) + magnitude);
		g2.drawLine(x + width, y + half_height - half_magnitude, x + width, y + (half_height - half_magnitude) + magnitude);
		g2.drawLine(x + half_width - half_magnitude, y + height, x + (half_width - half_magnitude) + magnitude, y + height);

	}

	public static void DrawRegionSelectedV3(Graphics2D g2, Rectangle rectangle, float BORDER_SIZE, float dash_phase, Color BORDER_COLOR_WITH_IMG) {
		// take the x, y, width and height of the rectangle
		int x = rectangle.x;
		int y = rectangle.y;
		int width = rectangle.width;
		int height = rectangle.height;
		int boundWidth = (int) BORDER_SIZE;
		// The dashed outline is grown by boundWidth on every side so it does not cover the
		// selected pixels.
		int x_point = ((rectangle.x) - boundWidth), y_point = ((rectangle.y) - boundWidth);
		int new_width = rectangle.width + (boundWidth * 2);
		int new_height = rectangle.height + (boundWidth * 2);

		// Use a dashed stroke for the outline
		g2.setStroke(new BasicStroke(BORDER_SIZE, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5.0f }, dash_phase));
		g2.setColor(Basic.PRIMARY_COLOR);

		// draw the dashed outline just outside the rectangle
		g2.drawRect(x_point, y_point, new_width, new_height);

		final int CORNER_SIZE_LIMIT = 25;
		final int CORNER_SIZE = 5;

		// Calculate the magnitude or size of the control line as a percentage of the smallest side:
		g2.setColor(BORDER_COLOR_WITH_IMG);
		g2.setStroke(new BasicStroke(CORNER_SIZE));

		int smallest_side = Math.min(width, height);
		int percent = smallest_side / 100;
		// Same rule as in V2: ten percent of the smallest side in whole percents, capped at 25,
		// and 0 for sides under 100.
		int magnitude = Math.min(percent * 10, CORNER_SIZE_LIMIT);

		int y_by_bound = y - (boundWidth * 2);
		int x_by_bound = x - (boundWidth * 2);
		int width_by_bound = width + (boundWidth * 2);
		int height_by_bound = height + (boundWidth * 2);
		// BORDER_SIZE 1.5 truncates to boundWidth 1, so the marks sit 5 - 2 = 3 px outside the
		// edges and start 2 px before them.
		int CORNER_SIZE_FIXED = CORNER_SIZE - (boundWidth * 2);

		// Top-left corner
		g2.drawLine(x_by_bound, y - CORNER_SIZE_FIXED, x_by_bound + magnitude, y - CORNER_SIZE_FIXED);
		g2.drawLine(x - CORNER_SIZE_FIXED, y_by_bound, x - CORNER_SIZE_FIXED, y_by_bound + magnitude);

		// Top-right corner
		g2.drawLine(x + width_by_bound - magnitude, y - CORNER_SIZE_FIXED, x + width_by_bound, y - CORNER_SIZE_FIXED);
		g2.drawLine(x + width + CORNER_SIZE_FIXED, y_by_bound, x + width + CORNER_SIZE_FIXED, y_by_bound + magnitude);

		// Bottom-left corner
		g2.drawLine(x_by_bound, y + height + CORNER_SIZE_FIXED, x_by_bound + magnitude, y + height + CORNER_SIZE_FIXED);
		g2.drawLine(x - CORNER_SIZE_FIXED, (y + height_by_bound) - magnitude, x - CORNER_SIZE_FIXED, y + height_by_bound);

		// Bottom-right corner
		g2.drawLine(x + width_by_bound - magnitude, y + height + CORNER_SIZE_FIXED, x + width_by_bound, y + height + CORNER_SIZE_FIXED);
		g2.drawLine(x + width + CORNER_SIZE_FIXED, (y + height_by_bound) - magnitude, x + width + CORNER_SIZE_FIXED, y + height_by_bound);

		int half_magnitude = magnitude / 2;
		int half_width = width / 2;
		int half_height = height / 2;

		// Draw lines at the center of each edge
		g2.drawLine(x + half_width - half_magnitude, y - CORNER_SIZE_FIXED, x + (half_width - half_magnitude) + magnitude, y - CORNER_SIZE_FIXED);
		g2.drawLine(x - CORNER_SIZE_FIXED, y + half_height - half_magnitude, x - CORNER_SIZE_FIXED, y + (half_height - half_magnitude) + magnitude);
		g2.drawLine(x + width + CORNER_SIZE_FIXED, y + half_height - half_magnitude, x + width + CORNER_SIZE_FIXED, y + (half_height - half_magnitude) + magnitude);
		g2.drawLine(x + half_width - half_magnitude, y + height + CORNER_SIZE_FIXED, x + (half_width - half_magnitude) + magnitude, y + height + CORNER_SIZE_FIXED);
	}

	public static BufferedImage moveIcon(Rectangle rectangle) {

		final int MAX_ICON_SIZE = 35;

		int screen_width = Basic.getScreenSize().width;

		int length_size = screen_width < rectangle.height ? Math.min(rectangle.width, rectangle.height) : rectangle.width;
		// The icon scales with the selection: a 960-wide selection on a 1920 screen gives
		// 960*70/1920 = 35 px and a 25 px glyph. The smaller side is used only when the screen
		// width is less than the selection height.
		int collected_icon_size = (length_size * 70) / screen_width;
		int collected_icon_border = (length_size * 50) / screen_width;

		// A selection narrower than screen_width/70 (under 28 px on 1920) gives size 0 and no
		// icon.
		if (collected_icon_size <= 0 || collected_icon_size <= 0) {
			return null;
		}

		// Selections with a side of 35 px or less get a fully transparent image, so nothing
		// visible is drawn.
		if (rectangle.width <= MAX_ICON_SIZE || rectangle.height <= MAX_ICON_SIZE) {
			return new BufferedImage(collected_icon_size, collected_icon_size, BufferedImage.TYPE_INT_ARGB);
		}

		// Small results are raised to 35 px with a 25 px glyph. For example, 400 wide on 1920
		// gives 14, which becomes 35.
		if (collected_icon_size < MAX_ICON_SIZE || (rectangle.width <= collected_icon_size) || (rectangle.height <= collected_icon_size)) {
			collected_icon_size = MAX_ICON_SIZE;
			collected_icon_border = 25;
		}

		int icon_size = collected_icon_size, border = collected_icon_border;
		BufferedImage sub_image = null;
		sub_image = new BufferedImage(icon_size, icon_size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D icon_g = sub_image.createGraphics();
		Canvas.setRenders(icon_g);

		icon_g.setColor(TypeCast.RGBtoAlphaMaker(Basic.PRIMARY_COLOR, 105));
		icon_g.fillOval(0, 0, icon_size, icon_size);

		String move_icon_path = "Assets/Icons/move.svg";
		SvgIcon move_icon = new SvgIcon(move_icon_path, border, border, false);
		move_icon.changeColor(Pref.GetDrawerColor());

		// The glyph is centred in the disc.
		move_icon.paintIcon(null, icon_g, (icon_size / 2) - (move_icon.getIconWidth() / 2), (icon_size / 2) - (move_icon.getIconHeight() / 2));
		icon_g.dispose();

		return sub_image;
	}

	public static void drawMoveIcon(Graphics2D g2, Rectangle rectangle) {

		int handle_x = 0, handle_y = 0;
		BufferedImage move_icon = moveIcon(rectangle);

		if (move_icon != null) {
			// This centres the icon in the selection; a null icon draws nothing.
			handle_x = (rectangle.width / 2) - (move_icon.getWidth() / 2) + rectangle.x;
			handle_y = (rectangle.height / 2) - (move_icon.getHeight() / 2) + rectangle.y;
			g2.drawImage(move_icon, handle_x, handle_y, move_icon.getWidth(), move_icon.getHeight(), null);
		}
	}

}
