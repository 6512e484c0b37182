/*
 * Implements a pop-up colour picker dialog that opens at the mouse pointer and commits its colour
 * when it loses focus. A horizontal hue strip sets the base colour of a square shade field. The
 * colour picked in that field is combined with an alpha slider's value into finalSelectedColor.
 * Each change refreshes the preview box, fires the listener's onColorPick, and rewrites the HEX,
 * RGB, HSB and CMYK strings shown in a cycling text field. Preset, eye-dropper and history colours
 * go the other way: the hue strip and the shade field each search their own rendered image for a
 * matching pixel.
 */
package com.dormevel.gui;

import com.dormevel.gui.utils.HistoryWrapper;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Non-modal, undecorated utility dialog that can only be built through the static
 * createColorPicker factories, because both constructors are private.
 */
public class ATColorPicker extends JDialog {
	/**
	 * Largest difference allowed between two hues after each is rounded to two decimals; at zero,
	 * the rounded hues must be equal.
	 */
	private static final float threshold=0;
	/**
	 * Locale.ROOT keeps the decimal separator a dot, so Float.parseFloat in formatedFloat can read
	 * the formatted text back on any default locale.
	 */
	private static final DecimalFormat decFormat=new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	/**
	 * Passed to HistoryWrapper and also used to size the history rows: 39/3 gives 13 swatches per
	 * row.
	 */
	private static final int HISTORY_LIMIT=39;
	/**
	 * Holds the most recently created picker; it is overwritten on every createColorPicker call.
	 */
	private static ATColorPicker atColorPickerObj;
	private PickerListenerAdapter colorListener;
	/**
	 * Each dialog gets its own wrapper; the history panel reads its queue once while the dialog is
	 * being built.
	 */
	private HistoryWrapper historyWrapper=new HistoryWrapper(HISTORY_LIMIT);
	
	private static final Color DEFAULT_COLOR=Color.RED;
	/**
	 * Final colour, including alpha. It is recomputed only in updateAlpha and returned by
	 * getSelectedColor.
	 */
	private Color finalSelectedColor=Color.RED;
	private ColorWheel circleColorPicker;
	private HColorPicker whiteShadeColorPicker;
	private CustomSlider alphaColorPicker;
	private ColorSpinner colorSpinner;
	private ColorBox colorPreviewPane;
	private JButton eyeDropperButton;
	/**
	 * While true, focus loss does not close the dialog, so the magnifier window can take focus
	 * without ending the session.
	 */
	private boolean eyeDropperEnabled=false;
	private JPanel rootPanel;
	private ColorsHistoryPanel colorsHistoryPanel;
	
	/**
	 * Colour applied when the dialog is first shown, and the shade field's initial background;
	 * null falls back to DEFAULT_COLOR.
	 */
	private Color preSelectColor;
	
	/**
	 * Both constructors differ only in owner type; a null title becomes "ATColor-Picker", and
	 * false makes the dialog non-modal.
	 */
	private ATColorPicker(Frame parent, String title, Color preSelectColor, PickerListenerAdapter adapter) {
		super(parent,title==null?"ATColor-Picker":title,false);
		this.preSelectColor=preSelectColor;
		this.colorListener=adapter;
		initGUI();
	}
	
	private ATColorPicker(Dialog parent, String title, Color preSelectColor, PickerListenerAdapter adapter) {
		super(parent,title==null?"ATColor-Picker":title,false);
		this.preSelectColor=preSelectColor;
		this.colorListener=adapter;
		initGUI();
	}
	
	/**
	 * Builds the component tree and wires the change chain in this order: hue strip, then shade
	 * field, then alpha slider, then updateAlpha. The alpha slider is referenced from the shade
	 * listener, but it is only used once events fire, after every field is assigned.
	 */
	private void initGUI(){
		this.setType(Type.UTILITY);
		
		rootPanel=new JPanel();
		rootPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, getBorderColor())); 
		rootPanel.setLayout(new BorderLayout());
		
		JPanel holder=new JPanel();
		holder.setLayout(new BoxLayout(holder, BoxLayout.Y_AXIS));
		
		whiteShadeColorPicker=new HColorPicker();
		// A shade pick retints the alpha slider's track and recomputes the final colour with the
		// current alpha.
		whiteShadeColorPicker.addChangeListener(new PickerListenerAdapter() {
			@Override
			public void onColorChange(Color color) {
				alphaColorPicker.setBackground(color);
				updateAlpha();
			}
		});
		holder.add(whiteShadeColorPicker);
		
		JPanel pickerHolder=new JPanel();
		pickerHolder.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		// Draws the scaled drop icon centred over the otherwise transparent button; with a 30x30
		// button and a 20px icon, the icon sits at (5,5).
		eyeDropperButton=new JButton() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2d=(Graphics2D) g.create();
				smoothRender(g2d);
				int iconSize=20;
				g2d.drawImage(getScaledImageIcon("icons/drop.png",iconSize,iconSize).getImage(),getWidth()/2-iconSize/2,getHeight()/2-iconSize/2,null);
				
			}
		};
		eyeDropperButton.setBorder(null);
		eyeDropperButton.setBackground(new Color(0, 0, 0, 0));
		eyeDropperButton.setOpaque(false);
		eyeDropperButton.setPreferredSize(new Dimension(30,30));
		// The first click starts the magnifier; a second click clears the flag, and the magnifier
		// timer then closes itself.
		eyeDropperButton.addActionListener((e)->{
			toggleEyeDropper();			
		});
		eyeDropperButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		pickerHolder.add(eyeDropperButton);
		
		colorPreviewPane=new ColorBox();
		colorPreviewPane.setPreferredSize(new Dimension(30,30));
		colorPreviewPane.setBorder(BorderFactory.createEmptyBorder(5,0,5,5));
		pickerHolder.add(colorPreviewPane);
		
		JPanel slidersHolder=new JPanel();
		slidersHolder.setLayout(new BoxLayout(slidersHolder, BoxLayout.PAGE_AXIS));
		slidersHolder.setBorder(BorderFactory.createEmptyBorder(5,5,5,0));
		// Hue strip: its slider value is a pixel column in the shared hue image, so the maximum is
		// set to the preferred width of 180.
		circleColorPicker=new ColorWheel(0);
		circleColorPicker.setPreferredSize(new Dimension(180, 20));
		circleColorPicker.setValue(0);
		circleColorPicker.setMinimum(0);
		circleColorPicker.setMaximum(circleColorPicker.getPreferredSize().width);
		// A new hue becomes the shade field's background, which rebuilds the shade gradient and
		// re-picks at the same point.
		circleColorPicker.addChangeListener(new PickerListenerAdapter() {
			@Override
			public void onColorChange(Color color) {
				whiteShadeColorPicker.setBackground(color);
			}
		});
		slidersHolder.add(circleColorPicker);
		
		// Alpha slider running from 0 to 255; it starts fully opaque.
		alphaColorPicker=new CustomSlider(0);
		alphaColorPicker.setPreferredSize(new Dimension(180, 20));
		alphaColorPicker.setMinimum(0);
		alphaColorPicker.setMaximum(255);
		alphaColorPicker.setValue(255);
		// Any alpha movement, whether from dragging or from setDefaultColor, rebuilds
		// finalSelectedColor.
		alphaColorPicker.addChangeListener((event)->{
			updateAlpha();
		});
		slidersHolder.add(circleColorPicker);
		slidersHolder.add(Box.createVerticalGlue());
		slidersHolder.add(alphaColorPicker);
		
		pickerHolder.add(slidersHolder);
		
		holder.add(pickerHolder);
		
		JPanel spinnerHolder=new JPanel();
		spinnerHolder.setBorder(BorderFactory.createEmptyBorder(3, 8, 8, 8));
		spinnerHolder.setLayout(new BorderLayout());
		
		colorSpinner=new ColorSpinner();
		spinnerHolder.add(colorSpinner,BorderLayout.CENTER);
		
		holder.add(spinnerHolder);
		
		rootPanel.add(holder,BorderLayout.CENTER);
		
		// The history panel is filled once here, from whatever the wrapper holds at construction
		// time.
		colorsHistoryPanel=new ColorsHistoryPanel("Color History");
		rootPanel.add(colorsHistoryPanel,BorderLayout.SOUTH);
		
		this.add(rootPanel);
		
		// Must come before pack(): pack makes the window displayable, and Swing rejects
		// setUndecorated on a displayable window.
		this.setUndecorated(true);
		this.pack();
		
		// Losing focus acts as "OK". It stores the colour code in history, fires both
		// onColorChange variants (the second also gets the code currently shown in the spinner),
		// then disposes the dialog.
		this.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				if(!eyeDropperEnabled) {
					historyWrapper.add(HistoryWrapper.colorToString(getSelectedColor()));
					if(colorListener!=null) {
						colorListener.onColorChange(getSelectedColor());
						colorListener.onColorChange(getSelectedColor(), colorSpinner.getValue());
					}
					dispose();
				}
			}
		});
		
		this.toFront();
		
		// The preset colour is applied on show rather than in the constructor, because by then
		// pack has given the components sizes. The shade field can only build its image once it
		// has a size.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				setDefaultColor(preSelectColor!=null?preSelectColor:DEFAULT_COLOR);
			}
		});
	}
	
	public static final ATColorPicker createColorPicker(Component parrent) {
		return ATColorPicker.createColorPicker(parrent, null, null, null);
	}
	
	public static final ATColorPicker createColorPicker(Component parent, PickerListenerAdapter adapter) {
		return ATColorPicker.createColorPicker(parent, null, null,adapter);
	}
	
	public static final ATColorPicker createColorPicker(Component parent,Color preSeleCtColor, PickerListenerAdapter adapter) {
		return ATColorPicker.createColorPicker(parent, null, preSeleCtColor,adapter);
	}
	
	/**
	 * Chooses the owner type from the component's window ancestor. A null ancestor is passed to
	 * the Dialog constructor as null. Any other Window type fails the Dialog cast with a
	 * ClassCastException.
	 */
	public static final ATColorPicker createColorPicker(Component parent, String title,Color preSeleCtColor, PickerListenerAdapter adapter) throws HeadlessException {
		Window par = SwingUtilities.getWindowAncestor(parent);
		if(par instanceof Frame)
			atColorPickerObj=new ATColorPicker((Frame) par,title,preSeleCtColor,adapter);
		else
			atColorPickerObj=new ATColorPicker((Dialog) par,title,preSeleCtColor,adapter);
		
		return atColorPickerObj;
	}
	
	/**
	 * Every show positions the dialog at the pointer, clamped so its preferred size stays on the
	 * primary screen. Example: on a 1920-wide screen with a 220-wide panel, a pointer at x=1900
	 * gives x=1700, and negative coordinates become 0.
	 */
	@Override
	public void setVisible(boolean isVisible) {
		Point loc=MouseInfo.getPointerInfo().getLocation();
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		Dimension pickerSize=rootPanel.getPreferredSize();
	
		int x=loc.x;
		int y=loc.y;
		
		x= x<0?0:x;
		y= y<0?0:y;
		
		int sw=screenSize.width-pickerSize.width;
		int sh=screenSize.height-pickerSize.height;
		x = x>sw?sw:x;
		y = y>sh?sh:y;
		setLocation(new Point(x,y));
		super.setVisible(isVisible);
	}
	
	/**
	 * Puts the string on the system clipboard with no ownership callback and echoes it to standard
	 * output.
	 */
	public static void copyToClipboard(String str) {
		StringSelection stringSelection=new StringSelection(str);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
		System.out.println("Text copied to clipboard: " + str);
	}
	
	/**
	 * Combines the shade field's RGB with the slider's alpha, then pushes the result to the
	 * preview, the listener and the code fields.
	 */
	private void updateAlpha() {
		int alpha=alphaColorPicker.getValue();
		Color currentColor=whiteShadeColorPicker.getSelectedColor();
		finalSelectedColor=new Color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue(), alpha);
		updateColorPreview();
	}
	
	private void updateColorPreview() {
		colorPreviewPane.setBackground(finalSelectedColor);
		if(colorListener!=null) {
			// Fires on every live change, not only when the dialog closes; the code passed is
			// whichever format the spinner currently shows.
			colorListener.onColorPick(getSelectedColor(),colorSpinner.getValue());		
		}
		updateColorCodeFields();
	}
	
	
	/**
	 * Rebuilds all seven format strings on every change. Example for opaque pure red: HEX #ff0000,
	 * HEXA #ff0000ff, RGB rgb(255,0,0), and RGBA alpha 255/255 gives 1.00.
	 */
	private void updateColorCodeFields() {
		Color color=new Color(finalSelectedColor.getRed(), finalSelectedColor.getGreen(), finalSelectedColor.getBlue(), alphaColorPicker.getValue());
		HashMap<String, String> data=new HashMap<String, String>();
		
		data.put("HEX",String.format("#%02x%02x%02x", color.getRed(),color.getGreen(),color.getBlue()));
		data.put("HEXA",String.format("#%02x%02x%02x%02x", color.getRed(),color.getGreen(),color.getBlue(),alphaColorPicker.getValue()));
		data.put("RGB",String.format("rgb(%d,%d,%d)", color.getRed(),color.getGreen(),color.getBlue()));
		// The alpha is first rounded to two decimals by formatedFloat, then printed with two
		// places; for example, 128/255 = 0.50196 rounds to 0.5 and prints as 0.50.
		data.put("RGBA",String.format("rgba(%d,%d,%d,%.2f)", color.getRed(),color.getGreen(),color.getBlue(),(formatedFloat((float)(alphaColorPicker.getValue()/255.0)))));
		float[] hsb=Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(),null);
		
		// HSB components are fractions from 0 to 1, rounded to at most two decimals; pure red
		// gives hsb(0.0, 1.0, 1.0).
		data.put("HSB","hsb("+formatedFloat(hsb[0])+", "+formatedFloat(hsb[1])+", "+formatedFloat(hsb[2])+")");
		data.put("HSBA","hsba("+formatedFloat(hsb[0])+", "+formatedFloat(hsb[1])+", "+formatedFloat(hsb[2])+", "+formatedFloat((float)(alphaColorPicker.getValue()/255.0))+")");
		data.put("CMYK",cmykToString(color));
		
		colorSpinner.setDataSet(data);
	}
	
	/**
	 * Converts to percentages rounded to whole numbers. Pure red gives k=0, c=0, m=1, y=1, so
	 * cmyk(0,100,100,0).
	 */
	private String cmykToString(Color color) {
        double r = color.getRed() / 255.0;
        double g = color.getGreen() / 255.0;
        double b = color.getBlue() / 255.0;

        // K is one minus the brightest channel; the other inks are then scaled by the remaining
        // range 1-k.
        double k = 1.0 - Math.max(r, Math.max(g, b));
        // pure black has no chromatic component
        double c = k < 1.0 ? (1.0 - r - k) / (1.0 - k) : 0;
        double m = k < 1.0 ? (1.0 - g - k) / (1.0 - k) : 0;
        double y = k < 1.0 ? (1.0 - b - k) / (1.0 - k) : 0;

        return String.format("cmyk(%.0f,%.0f,%.0f,%.0f)", c * 100, m * 100, y * 100, k * 100);
    }
	
	/**
	 * Flips the flag; only the off-to-on transition starts a new magnifier. Turning it off is
	 * picked up by the running timer.
	 */
	private void toggleEyeDropper(){
		eyeDropperEnabled=!eyeDropperEnabled;
		if(eyeDropperEnabled) {
			startEyeDropper();
		}
	}
	
	
	/**
	 * Takes a single screenshot of the primary screen up front; the magnifier and the click
	 * sampling both read from that frozen image rather than the live screen.
	 */
	private void startEyeDropper() {
	    try {
	        Robot robot = new Robot();
	        Point mousePoint = MouseInfo.getPointerInfo().getLocation();
	        BufferedImage capture = robot.createScreenCapture(new Rectangle(
	                Toolkit.getDefaultToolkit().getScreenSize()));
	        
	        // Owned by the picker, so it belongs to the same window group; it is transparent and
	        // undecorated so that only the round lens shows.
	        JDialog eyecontainer = new JDialog(this);
	        EyeDroperView eyeDroperView = new EyeDroperView(capture);
	        // Half of the 70px window, so the lens is centred on the pointer.
	        int xyOfset=35;
	        
	        eyecontainer.add(eyeDroperView);
	        eyecontainer.setUndecorated(true);
	        eyecontainer.setType(Type.UTILITY);
	        
	        eyecontainer.setBackground(new Color(0, 0, 0, 0));
	        eyecontainer.setLocation(new Point(mousePoint.x - xyOfset,mousePoint.y - xyOfset));
	        eyecontainer.setPreferredSize(new Dimension(70, 70));
	        eyecontainer.setVisible(true);
	        eyecontainer.setAlwaysOnTop(true);
	        eyecontainer.pack();
	        
	        // Every 100 ms, moves the lens to the pointer and refreshes its zoom. It is also the
	        // only place that notices the flag was cleared by the button, and then disposes the
	        // window and stops itself.
	        Timer timer=new Timer(100, (e)->{
	        	Point currentPoint=MouseInfo.getPointerInfo().getLocation();
	        	eyeDroperView.setPoints(currentPoint);
	        	eyecontainer.setLocation(new Point(currentPoint.x-xyOfset, currentPoint.y-xyOfset));
	        	if(!eyeDropperEnabled) {
	        		eyecontainer.dispose();
	        		((Timer)e.getSource()).stop();
	        	}
	        });
	        timer.start();
	        
	        // Because the lens sits centred under the pointer, a click lands on the view itself
	        // and picks the pixel under the pointer.
	        eyeDroperView.addMouseListener(new MouseAdapter() {
	            public void mouseClicked(MouseEvent e) {
	                Point currentPos = MouseInfo.getPointerInfo().getLocation();
	                // Reads from the screenshot when the pointer is inside it, otherwise asks the
	                // Robot for the live pixel. Only RGB is kept, so the picked colour is opaque.
	                int rgb = (currentPos.x >= 0 && currentPos.y >= 0 && currentPos.x < capture.getWidth() && currentPos.y < capture.getHeight())
	                		? capture.getRGB(currentPos.x, currentPos.y)
	                		: robot.getPixelColor(currentPos.x, currentPos.y).getRGB();
	                Color color=new Color(rgb);
	                // Routes the pick through the same hue-then-shade search used for presets; the
	                // slider alpha also becomes 255.
	                setDefaultColor(color);
	                if(eyeDropperEnabled) {
	                	eyeDropperEnabled=false;
	                	eyecontainer.dispose();
	                	if(timer!=null && timer.isRunning())timer.stop();
	                }
	            }
	        });
	    } catch (AWTException   e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Tiles alternate by the parity of the tile column plus the tile row. With cellSize 5, the
	 * tile at (0,0) is light and the one at (5,0) is dark; tiles at the right and bottom edges are
	 * clipped by the image bounds.
	 */
	public static BufferedImage createCheckerboardImage(int width, int height, int cellSize) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        smoothRender(g2d);

        for (int y = 0; y < height; y += cellSize) {
            for (int x = 0; x < width; x += cellSize) {
                boolean isLightTile = ((x / cellSize) + (y / cellSize)) % 2 == 0;
                g2d.setColor(isLightTile ? Color.LIGHT_GRAY : Color.DARK_GRAY);
                g2d.fillRect(x, y, cellSize, cellSize);
            }
        }
        g2d.dispose();
        return image;
    }
	
	public Color getSelectedColor() {
		return finalSelectedColor;
	}
	
	/**
	 * A null colour is ignored; otherwise the hue strip is positioned first and then hands the
	 * colour to the shade field.
	 */
	private void setDefaultColor(Color color) {
		if(color!=null) {
			circleColorPicker.setDefaultColor(color);
		}
	}
	
	/**
	 * Channel-wise inverse that drops alpha, so the result is opaque; (200,200,200) becomes
	 * (55,55,55). Used to outline markers so they contrast with the colour beneath.
	 */
	private static Color getOpsColor(Color color) {
		return new Color(255-color.getRed(), 255-color.getGreen(), 255-color.getBlue());
	}
	
	/**
	 * Enables antialiasing, bilinear interpolation and quality rendering on the given context. It
	 * changes that context's state, which the caller keeps.
	 */
	public static void smoothRender(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}
	
	/**
	 * Loads the image from the classpath and scales it smoothly. If the resource is missing, it
	 * falls back to treating the path as a file path, unscaled.
	 */
	public ImageIcon getScaledImageIcon(String path, int w,int h){
		ImageIcon icon= loadResources(path);
		if(icon!=null) {
			Image image=icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH);
			return new ImageIcon(image);
		}else return new ImageIcon(path);
	}
	
	/**
	 * Shade field: horizontally from white to the background (hue) colour, darkened vertically
	 * towards black. currentImage repeats the same painting off-screen, so a pixel read at the
	 * mouse position equals what the user sees there.
	 */
	private class HColorPicker extends JPanel{
		private PickerListenerAdapter listener;
		private static final int DIAMETER=150;
		private static final int colorPointerSize=12;
		private Color selectedColor;
		/**
		 * Last picked point in component coordinates; it is reused whenever the hue changes, so
		 * the shade position survives hue edits.
		 */
		private Point colorPickerPoint=new Point(0, 0);
		/**
		 * Off-screen copy of the gradient, rebuilt for each new background; null until the panel
		 * has a positive size.
		 */
		private BufferedImage currentImage;
		
		public HColorPicker() {
			setBackground(preSelectColor!=null?preSelectColor:DEFAULT_COLOR);
			setPreferredSize(new Dimension(DIAMETER, DIAMETER));
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					selectColor(e.getPoint());
				};
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					selectColor(e.getPoint());
				};
			});
		}
		
		/**
		 * Points outside the image, or any point before the image exists, leave the selection and
		 * point unchanged, so dragging past the edge keeps the last colour. The repaint still
		 * happens.
		 */
		private synchronized void selectColor(Point point) {
			int x=point.x;
			int y=point.y;
			if(currentImage!=null && x >=0 && y >= 0 && x < currentImage.getWidth() && y < currentImage.getHeight()) {
				int rgb=currentImage.getRGB(x, y);
				selectedColor=new Color(rgb);
				this.colorPickerPoint=point;
				if(listener!=null) {
					listener.onColorChange(selectedColor);
				}
			}
			repaint();
		}
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d=(Graphics2D) g;
			int w = getWidth();
	        int h = getHeight();
	        smoothRender(g2d);
	        
	        // The black gradient goes from transparent at the top to opaque black at the bottom,
	        // layered over the white-to-hue gradient.
	        Paint blackGradient=new GradientPaint(0, 0, new Color(0, 0, 0, 0), 0, h, Color.black);
	        Paint whiteGradient=new GradientPaint(0, 0, Color.white, w, 0, getBackground(), true);
	        
	        g2d.setPaint(whiteGradient);
	        g2d.fillRect(0, 0, w, h);
	        
	        g2d.setPaint(blackGradient);
	        g2d.fillRect(0, 0, w, h);
	        
	        // On the first paint with a size, builds the image and selects the stored point; the
	        // marker appears on the following repaint.
	        if (currentImage==null) {
	        	createColorPickerImage(w, h);
				selectColor(colorPickerPoint);
	        }else {
	        	// Draws an inverse-colour ring of 12px around a 10px dot filled with the chosen
	        	// colour, centred on the picked point.
	        	g2d.setColor(getOpsColor(selectedColor));
		        g2d.drawOval(colorPickerPoint.x-colorPointerSize/2, colorPickerPoint.y-colorPointerSize/2, colorPointerSize, colorPointerSize);
		        g2d.setColor(selectedColor);
		        int offset=10;
		        g2d.fillOval(colorPickerPoint.x-offset/2, colorPickerPoint.y-offset/2, offset, offset);
		        g2d.dispose();
	        }
		}
		
		/**
		 * Every background change rebuilds the gradient image at the current size and re-reads the
		 * colour under the stored point, which in turn notifies the listener.
		 */
		@Override
		public void setBackground(Color bg) {
			super.setBackground(bg);
			createColorPickerImage(getWidth(), getHeight());
			// Guards the case where this runs before colorPickerPoint is initialised, such as a
			// call made while the superclass is still being constructed.
			if(colorPickerPoint!=null) {
				selectColor(colorPickerPoint);				
			}
		}
		
		/**
		 * Does nothing at zero or negative size, which leaves any earlier image in place. The
		 * image is RGB-only, so picked colours carry no alpha.
		 */
		private synchronized void createColorPickerImage(int w, int h) {
			if(w>0 && h>0) {
				currentImage=new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2d=currentImage.createGraphics();
				smoothRender(g2d);
				Paint blackGradient=new GradientPaint(0, 0, new Color(0, 0, 0, 0), 0, h, Color.black);
				Paint whiteGradient=new GradientPaint(0, 0, Color.white, w, 0, getBackground(), true);
				
				g2d.setPaint(whiteGradient);
				g2d.fillRect(0, 0, w, h);
				
				g2d.setPaint(blackGradient);
		        g2d.fillRect(0, 0, w, h);
		        g2d.dispose();
			}
		}
		
		/**
		 * Holds a single listener; each call replaces the previous one.
		 */
		public void addChangeListener(PickerListenerAdapter l) {
			this.listener=l;
		}
		
		public Color getSelectedColor() {
			return selectedColor;
		}
		
		/**
		 * Moves the marker to the first pixel whose rounded HSB matches; with no match, the old
		 * point stays. Alpha is always copied, and that drives updateAlpha through the slider
		 * listener.
		 */
		private synchronized void setDefaultColor(Color color) {
			Point currentPoint=getPositionFromColor(color);
			if(currentPoint!=null) {
				colorPickerPoint=currentPoint;				
				selectColor(this.colorPickerPoint);
			}
			alphaColorPicker.setValue(color.getAlpha());
		}
		
		/**
		 * Scans the image row by row from the top-left and returns the first match, or null when
		 * there is no image or no matching pixel.
		 */
		private synchronized Point getPositionFromColor(Color color){
			if(currentImage!=null) {
				int width=currentImage.getWidth();
				int height=currentImage.getHeight();
				
				for(int y=0;y<height;y++) {
					for (int x = 0; x < width; x++) {
						int rgb=currentImage.getRGB(x, y);
						if(compColor(new Color(rgb), color)) {
							return new Point(x,y);
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Rounds hue, saturation and brightness to two decimals before comparing; for example,
		 * hues of 0.6667 and 0.6700 both become 0.67.
		 */
		private synchronized boolean compColor(Color c1,Color c2) {
			float[] hsb1=Color.RGBtoHSB(c1.getRed() ,c1.getGreen(), c1.getBlue(), null);
			float[] hsb2=Color.RGBtoHSB(c2.getRed() ,c2.getGreen(), c2.getBlue(), null);			
			
			float h1=formatedFloat(hsb1[0]);
			float h2=formatedFloat(hsb2[0]);
			float s1=formatedFloat(hsb1[1]);
			float s2=formatedFloat(hsb2[1]);
			float b1=formatedFloat(hsb1[2]);
			float b2=formatedFloat(hsb2[2]);
			return (Math.abs(h1-h2)<=threshold)&&(s1==s2)&&(b1==b2);
		}
	}
	
	/**
	 * Hue strip built on JSlider: each value is a column in a rainbow image, and the colour under
	 * that column becomes the shade field's base.
	 */
	private class ColorWheel extends JSlider{
		private PickerListenerAdapter listener;
		private Color selectedColor;
		/**
		 * Static, so it is shared by every hue strip. It is built lazily at the first track paint
		 * and not rebuilt when the size changes.
		 */
		private static BufferedImage colorPickerImage;
		
		public ColorWheel(int orientation) {
			super(orientation);
			this.setUI(new CustomSliderUI(this));
			setOpaque(false);
			setBorder(null);
			setFocusable(false);
			// Reads row 0 at the slider value. Values at or beyond width-1 are skipped, so the
			// last column never fires a change.
			addChangeListener((go)->{
				if(colorPickerImage!=null) {
					int pickerX=getValue();
					int pickerY=0;
					if(pickerX<getWidth()-1) {
						selectedColor=new Color(colorPickerImage.getRGB(pickerX, pickerY));
						if(listener!=null) {
							listener.onColorChange(selectedColor);
						}
					}
				}
			});
			setFocusable(false);
			// Clicking jumps straight to the clicked position. Example: width 180, range 0 to 180,
			// click at x=45 gives 45/180*180 = 45.
			addMouseListener(new MouseAdapter(){
				 public void mouseClicked(MouseEvent e) {
			            int width = getWidth();
			            int value = (int)((e.getX() / (double)width) * (getMaximum()-getMinimum()) + getMinimum());
			            setValue(value);
				 }
			});
		}
		
		/**
		 * Draws a checkerboard, then the hue image, then a border; the thumb is a thin bar filled
		 * with the slider background and outlined in its inverse.
		 */
		private class CustomSliderUI extends BasicSliderUI{
			private JSlider slide;
			private int w, h;
			private int thumbW = 5, thumbH;
			private int rectH;
			private int border = 4;
			private int ts = 2;  // border thickness
			
			public CustomSliderUI(JSlider s){
		        super(s);
		        slide = s;
		    }
			
			/**
			 * Derives the track and thumb heights from the current size. With a height of 20,
			 * rectH = 12 and thumbH = 16, so the thumb rises 2px above and below the track.
			 */
			private void validateSize(){
				w = slide.getWidth();
		        h = slide.getHeight();
		        rectH = h - border * 2;
		        thumbH = rectH + border * 1;
			}
			
			@Override
			public void paintThumb(Graphics g) {
				validateSize();
				Graphics2D g2d = (Graphics2D)g;
				smoothRender(g2d);
				g2d.setColor(slide.getBackground());
		        int x = ((Rectangle)thumbRect).x + (thumbRect.width - thumbW)/2;
		        int y = ((Rectangle)thumbRect).y + (thumbRect.height - thumbH)/2;
		        
		        // The thumb is drawn from y=2 regardless of thumbRect's y, keeping it vertically
		        // aligned with the track drawn at y=5.
		        g2d.fillRect(x, border/2, thumbW, thumbH);
		        g2d.setColor(getOpsColor(slide.getBackground()));
		        g2d.setStroke(new BasicStroke(ts));
				g2d.drawRect(x, border/2, thumbW, thumbH);
				
			}
			
			@Override
			public void paintTrack(Graphics g) {
				validateSize();
				Graphics2D g2d = (Graphics2D)g;
				smoothRender(g2d);
				
				// Shrinks the drawn area by the stroke width and shifts it by half a stroke, so
				// the 2px border stays inside the component.
				w = w - ts;
				rectH = rectH - ts;
				
				int offset = ts/2;
				
				int checkerSize=5;
				BufferedImage checkerImg=createCheckerboardImage(w, rectH, checkerSize);
				g2d.drawImage(checkerImg, offset, border +offset, null);
				
				if(colorPickerImage==null)createColorPickerImage(w+ts, rectH);
				g2d.drawImage(colorPickerImage, offset,border+offset, null);
				
				g2d.setColor(getBorderColor());
				g2d.setStroke(new BasicStroke(ts));
				g2d.drawRect(offset, border +offset, w, rectH);
			}
			
			/**
			 * Column x gets hue x/w at full saturation and brightness. With w=180, column 90 is
			 * hue 0.5; every row of a column is identical.
			 */
			private void createColorPickerImage(int w, int h) {
				colorPickerImage=new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				for(int x=0;x<w;x++) {
					int rgb=Color.HSBtoRGB(x/(float)w, 1, 1);
					for (int y = 0; y < h; y++) {
						colorPickerImage.setRGB(x, y,rgb);
					}
				}
			}
			
		}
		
		public void addChangeListener(PickerListenerAdapter l) {
			this.listener=l;
		}
		
		public Color getSelectedColor() {
			return selectedColor;
		}
		
		/**
		 * Selects the first column whose rounded hue matches. A match at column 0, or no match
		 * (for example, before the hue image has been painted), sets the value to 1 instead.
		 */
		public synchronized void setDefaultColor(Color color) {
			Point currentPoint=getPositionFromColor(color);
			if(currentPoint!=null && currentPoint.x>0) {
				setValue(currentPoint.x);
			}else {
				setValue(1);				
			}
			// Runs after the hue has been set, so the shade field's image already carries the new
			// hue when it searches for the matching shade.
			whiteShadeColorPicker.setDefaultColor(color);
		}
		
		private synchronized Point getPositionFromColor(Color color){
			if(colorPickerImage!=null) {
				int width=colorPickerImage.getWidth();
				int height=colorPickerImage.getHeight();
				for(int y=0;y<height;y++) {
					for (int x = 0; x < width; x++) {
						int rgb=colorPickerImage.getRGB(x, y);
						if(compColor(new Color(rgb), color)) {
							return new Point(x,y);
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Compares only hue, rounded to two decimals. Greys have hue 0, so they match the first
		 * red column.
		 */
		private synchronized boolean compColor(Color c1,Color c2) {
			float h1=Color.RGBtoHSB(c1.getRed() ,c1.getGreen(), c1.getBlue(), null)[0];
			float h2=Color.RGBtoHSB(c2.getRed() ,c2.getGreen(), c2.getBlue(), null)[0];
			float d=Math.abs(formatedFloat(h1)-formatedFloat(h2));
			return d<=threshold;
		}
	}

	/**
	 * Alpha slider with the same track and thumb geometry as the hue strip; its track shows the
	 * current colour fading in over a checkerboard.
	 */
	private class CustomSlider extends JSlider{
		public CustomSlider(int orientation) {
			super(orientation);
			this.setUI(new CustomSliderUI(this));
			setOpaque(false);
			setBorder(null);
			setFocusable(false);
			addMouseListener(new MouseAdapter(){
				 public void mouseClicked(MouseEvent e) {
			            int width = getWidth();
			            int value = (int)((e.getX() / (double)width) * (getMaximum()-getMinimum()) + getMinimum());
			            setValue(value);
				 }
			});
		}
		
		private static class CustomSliderUI extends BasicSliderUI{
			private JSlider slide;
			private int w, h;
			private int thumbW = 5, thumbH;
			private int rectH;
			private int border = 4;
			private int ts = 2;  //border thickness
			
			public CustomSliderUI(JSlider s){
		        super(s);
		        slide = s;
		    }
			
			private void validateSize(){
				w = slide.getWidth();
		        h = slide.getHeight();
		        rectH = h - border * 2;
		        thumbH = rectH + border * 1;
			}
			
			@Override
			public void paintThumb(Graphics g) {
				validateSize();
				Graphics2D g2d = (Graphics2D)g;
				smoothRender(g2d);
				g2d.setColor(slide.getBackground());
		        int x = ((Rectangle)thumbRect).x + (thumbRect.width - thumbW)/2;
		        int y = ((Rectangle)thumbRect).y + (thumbRect.height - thumbH)/2;
		        
		        g2d.fillRect(x, border/2, thumbW, thumbH);
		        g2d.setColor(getOpsColor(slide.getBackground()));
		        g2d.setStroke(new BasicStroke(ts));
				g2d.drawRect(x, border/2, thumbW, thumbH);
				
			}
			
			@Override
			public void paintTrack(Graphics g){
				validateSize();
				Graphics2D g2d = (Graphics2D)g;
				smoothRender(g2d);
				
				w = w - ts;
				rectH = rectH - ts;
				
				int offset = ts/2;
				
				int checkerSize = 5;
				BufferedImage checkerImg = createCheckerboardImage(w, rectH, checkerSize);
				g2d.drawImage(checkerImg, offset, border +offset, null);
		    
			    // The gradient runs from fully transparent to the slider's background, which the
			    // shade listener keeps equal to the current shade colour.
			    Paint alphaGradient=new GradientPaint(0, 0, new Color(0, 0, 0, 0), w, rectH, slide.getBackground());
				
				g2d.setPaint(alphaGradient);
				g2d.fillRect(offset, border +offset, w, rectH);
				
				g2d.setColor(getBorderColor());
				g2d.setStroke(new BasicStroke(ts));
				g2d.drawRect(offset, border +offset, w, rectH);
			}
		}
	}
	
	/**
	 * Read-only field showing one colour-format string at a time, with the format name on the
	 * left, a copy button and two stepping buttons.
	 */
	private class ColorSpinner extends JPanel{
		/**
		 * Keys are format names and values are code strings. The display order follows HashMap
		 * iteration order, not insertion order.
		 */
		private HashMap<String, String> options=new HashMap<String, String>();
		/**
		 * Position within the map's iteration order; it persists across setDataSet calls while it
		 * stays in range, so the chosen format stays selected as the colour changes.
		 */
		private int index=0;
		
		private JLabel holderTitle;
		private JPanel controlsPane;
		private JButton controlUp;
		private JButton controlDown;
		private JTextField inputField;
		
		ColorSpinner (){
			this(null);
		}
		
		ColorSpinner(HashMap<String, String> options){
			this(options,0);
		}
		
		ColorSpinner(HashMap<String, String> options,int itemPos){
			index=0;
			if(options!=null)this.options=options;
			buildGUI();
		}
		
		private void buildGUI() {
			this.setLayout(new BorderLayout());
			holderTitle=new JLabel();
			holderTitle.setPreferredSize(new Dimension(40, 20));
			holderTitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
			this.add(holderTitle,BorderLayout.WEST);
			
			JPanel inputHolder=new JPanel();
			inputHolder.setLayout(new BorderLayout());
			
			JButton btn=new JButton() {
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					Graphics2D g2d=(Graphics2D) g.create();
					smoothRender(g2d);
					int iconSize=25;
					g2d.drawImage(getScaledImageIcon("icons/copy.png",iconSize,iconSize).getImage(),getWidth()/2-iconSize/2,getHeight()/2-iconSize/2,null);
					
				}
			};
			// Copies the value at the current position, i.e. exactly what the text field shows.
			btn.addActionListener(e->{
				copyToClipboard(getKeyValue(index, false));
			});
			btn.setPreferredSize(new Dimension(25,20));
			btn.setCursor(new Cursor(Cursor.HAND_CURSOR));
			inputHolder.add(btn,BorderLayout.WEST);
			
			inputField=new JTextField();
			inputField.setEditable(false);
			inputField.setFont(inputField.getFont().deriveFont(13f).deriveFont(Font.BOLD));
			inputField.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			inputHolder.add(inputField,BorderLayout.CENTER);
			
			this.add(inputHolder,BorderLayout.CENTER);
			
			controlsPane=new JPanel();
			controlsPane.setLayout(new BoxLayout(controlsPane, BoxLayout.Y_AXIS));
			
			controlDown=new JButton("<html><span style='font-size:5px'>&#9650;</span></html>");
			controlDown.setCursor(new Cursor(Cursor.HAND_CURSOR));
			controlDown.setPreferredSize(new Dimension(17,16));
			controlDown.setMargin(new Insets(0,0,0,0));
			controlDown.addActionListener((e)->{
				forwardIndex(-1);
			});
			
			controlUp=new JButton("<html><span style='font-size:5px'>&#9660;</span></html>");
			controlUp.setCursor(new Cursor(Cursor.HAND_CURSOR));
			controlUp.setPreferredSize(new Dimension(17,16));
			controlUp.setMargin(new Insets(0,0,0,0));
			controlUp.addActionListener((e)->{
				forwardIndex(1);
			});
			controlsPane.add(controlDown);
			controlsPane.add(controlUp);
			
			this.add(controlsPane,BorderLayout.EAST);
			validateValue();
		}
			
		/**
		 * Steps with wraparound. With 7 entries, moving up from 6 gives 0 and moving down from 0
		 * gives 6.
		 */
		private void forwardIndex(int delta) {
			index = index + delta;
            if (index > options.size() - 1) {
                index = 0;
            } else if (index < 0) {
                index = options.size() - 1;
            }
			validateValue();
		}
		
		public String getValue() {
			return getKeyValue(index, false);
		}
		
		/**
		 * Upper-cases the key for the label; an empty map blanks both the label and the field.
		 */
		private void validateValue() {
			String title,data;
			if(options.size()>0) {
				title=getKeyValue(index, true);
				data=getKeyValue(index, false);
				holderTitle.setText((title!=null?title:"").toUpperCase());
				inputField.setText(data!=null?data:"");
			}else {
				holderTitle.setText("");
				inputField.setText("");
			}
		}
		
		/**
		 * Builds a fresh key or value array on each call and indexes it; returns null when the map
		 * is empty.
		 */
		private String getKeyValue(int index,boolean isKey) {
			if(options.size()>0) {
				if(isKey) {
					String[] keys=options.keySet().toArray(new String[options.size()]);
					return keys[index];
				}else {
					String[] values=options.values().toArray(new String[options.size()]);
					return values[index];
				}	
			}
			return null;
		}
	
		public HashMap<String, String> getDataSet(){
			return options;
		}
		
		/**
		 * Keeps the given map itself rather than a copy, and resets the index only when it falls
		 * outside the new size.
		 */
		public void setDataSet(HashMap<String, String> dataSet){
			this.options=dataSet;
			if(index>options.size()-1)
				index=0;
			validateValue();
		}
	}
	
	/**
	 * Lens view: draws a 7x7 pixel neighbourhood of the screenshot around the pointer, enlarged
	 * into a round 70px lens.
	 */
	private class EyeDroperView extends JPanel{
	    private int gridSize=7;
	    private int cellSize=10;
	    /**
	     * 7 cells of 10px gives a 70px lens; this also sets the lens window size via the preferred
	     * size.
	     */
	    private int zoomDiameter=gridSize*cellSize;
	    private BufferedImage image;
	    private Point cursorPoint=new Point();
		
		public EyeDroperView(BufferedImage capture){
			setPreferredSize(new Dimension(zoomDiameter, zoomDiameter));
			image=capture;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			drawZoomedCircle(g);
		}
		
		public void setPoints(Point point) {
		    this.cursorPoint=point;
		    repaint();
		}
		
	    private void drawZoomedCircle(Graphics g) {
	    	int markerSize=4;
		    // Offset 3 centres the grid, so it covers screenshot pixels from pointer-3 to
		    // pointer+3 on each axis.
		    int gridOffset=gridSize/2;
		    int rox=cursorPoint.x - gridOffset;
		    int roy=cursorPoint.y - gridOffset;
	    	
	        BufferedImage zoomedImage = new BufferedImage(zoomDiameter, zoomDiameter, BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g2 = zoomedImage.createGraphics();
	        smoothRender(g2);

	        Ellipse2D circle = new Ellipse2D.Float(0, 0, zoomDiameter, zoomDiameter);
	        g2.setClip(circle);

	        for (int x = 0; x < gridSize; x++) {
	            for (int y = 0; y < gridSize; y++) {
	            	int xoff=rox+x;
	            	int yoff=roy+y;
	            	// Pixels outside the screenshot are skipped and stay transparent in the lens.
	            	if(xoff >=0 && xoff < this.image.getWidth() && yoff >=0 && yoff < this.image.getHeight()) {
	            		Color color = new Color(this.image.getRGB(xoff, yoff));
	            		g2.setColor(color);
	            		g2.fillRect(x * cellSize, y * cellSize, cellSize, cellSize);
	            		g2.setColor(Color.GRAY);
		                g2.drawRect(x * cellSize, y * cellSize, cellSize, cellSize);
	            	}
	            }
	        }
	        
	        // Top-left of the middle cell, 7/2*10 = 30, which is the pixel under the pointer and
	        // gets the white frame.
	        int rcx=gridSize/2*cellSize;
	        int rcy=gridSize/2*cellSize;
	        
	        g2.setColor(Color.WHITE);
	        g2.setStroke(new BasicStroke(3));
	        g2.drawRect(rcx, rcy, cellSize, cellSize);

	        g2.setColor(Color.RED);
	        g2.setStroke(new BasicStroke(markerSize));
	        g2.draw(circle);

	        g2.dispose();
	        
	        Graphics2D gd2 = (Graphics2D) g;
	        ATColorPicker.smoothRender(gd2);
	        
	        gd2.drawImage(zoomedImage, 0, 0, null);
	    }
	}
	
	/**
	 * Callers override only the events they need: onColorPick fires on every live change, and both
	 * onColorChange forms fire once when the dialog closes.
	 */
	public interface PickerListenerAdapter {
		default void onColorChange(Color color) {};
		default void onColorChange(Color color,String code) {};
		default void onColorPick(Color color,String code) {};
	}
	
	/**
	 * Rounds to at most two decimals by formatting and re-parsing: 0.6667 becomes "0.67" and then
	 * 0.67f, and 0.5 stays 0.5.
	 */
	private static final float formatedFloat(float value){
		return Float.parseFloat(decFormat.format(value));
	}
	
	/**
	 * Swatch that shows translucent colours over a checkerboard and draws a thicker border when
	 * selected.
	 */
	private class ColorBox extends JPanel{
		private boolean isSelected=false;
		
		@Override
		public void paint(Graphics g) {
			Graphics2D g2d=(Graphics2D) g;
			smoothRender(g2d);
			int w=this.getWidth();
			int h=w;
			int checkerSize=5;
			// The checkerboard is a square with the width as its side, painted before the
			// background so translucent fills blend over it.
			BufferedImage checkerImg=createCheckerboardImage(w, h, checkerSize);
			g2d.drawImage(checkerImg, 0, 0, null);
			
			super.paint(g);
			// Selected swatches get a 3px border and others 1px, in the inverse of the panel
			// colour.
			int borderSize=isSelected?3:1;
			setBorder(BorderFactory.createMatteBorder(borderSize, borderSize, borderSize, borderSize, getBorderColor()));
		}
		
		public void setSelected(boolean isSelected) {
			this.isSelected=isSelected;
			repaint();
		}
		
		public boolean isSelected(){
			return isSelected;
		}
	}
	
	
	/**
	 * History strip: a separator line, a title, and rows of clickable swatches built from the
	 * wrapper's queue.
	 */
	private class ColorsHistoryPanel extends JPanel{
		private JPanel boxPanel;
		private JLabel title;
		private ArrayList<ColorBox> btns;
		
		public ColorsHistoryPanel(String title) {
			this.setLayout(new BorderLayout());
			this.setBorder(BorderFactory.createEmptyBorder(4,8,0,8));
			
			JLabel jLabel=new JLabel();
			jLabel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, getBorderColor()));
			
			this.title=new JLabel(title);
			this.title.setFont(this.title.getFont().deriveFont(11f));
			this.title.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			
			boxPanel=new JPanel();
			boxPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
			boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
			
			reloadHistory();
			
			this.add(jLabel,BorderLayout.NORTH);
			this.add(this.title,BorderLayout.CENTER);
			this.add(boxPanel,BorderLayout.SOUTH);
		}
		
		/**
		 * Appends rows to boxPanel without clearing it first. Blank or null codes are skipped and
		 * do not advance count.
		 */
		public void reloadHistory(){
			historyWrapper.size();
			ArrayDeque<String> queue=historyWrapper.getQueue();
			btns=new ArrayList<ATColorPicker.ColorBox>();
			
			int hisSize=queue.size();
			int boxWidth=15;
			// 13 swatches per row.
			int historyNoPerRow=HISTORY_LIMIT/3;
			
			int count=1;
			
			JPanel currentSlabPane=new JPanel();
			currentSlabPane.setLayout(new FlowLayout(FlowLayout.LEADING));
			boxPanel.add(currentSlabPane);
			for(String code:queue) {
				if(code!=null && !code.isBlank()){
					ColorBox square=new ColorBox();
					square.setPreferredSize(new Dimension(boxWidth,boxWidth));
					Color color=HistoryWrapper.parseColor(code);
					square.setBackground(color);
					square.setCursor(new Cursor(Cursor.HAND_CURSOR));
					square.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							// Applies the stored colour through the normal preset path, then marks
							// this swatch as the only selected one.
							setDefaultColor(color);
							validateSelected(square);
						}
					});
					
					btns.add(square);
					currentSlabPane.add(square);
					
					// Starts a new row after every 13th swatch, but only if more entries remain;
					// 30 entries give rows of 13, 13 and 4.
					if(count%historyNoPerRow==0 && count < hisSize) {
						currentSlabPane=new JPanel();
						currentSlabPane.setLayout(new FlowLayout(FlowLayout.LEADING));
						boxPanel.add(currentSlabPane);
					}
					count++;
				}
			}
		}
		
		
		private void validateSelected(ColorBox btn) {
			for(ColorBox box:btns) {
				box.setSelected(false);
			}
			btn.setSelected(true);
		}
	}
	
	/**
	 * Inverse of the look and feel's panel background, so borders contrast with whatever theme is
	 * active.
	 */
	private static final Color getBorderColor(){
		Color pnlColor=UIManager.getColor("Panel.background");
		return getOpsColor(pnlColor);
	}
	
	/**
	 * Resolves the path against the classpath root through the class loader. A missing resource,
	 * or an exception whose stack trace is printed, yields null.
	 */
	private final ImageIcon loadResources(String path){
	    BufferedImage img=null;
	    try(InputStream is=this.getClass().getClassLoader().getResourceAsStream(path)){
	    	if(is!=null) {
				img=ImageIO.read(is);
			}
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    
	    if(img!=null)
	    	return new ImageIcon(img);
		
		return null;
	}
	
}
