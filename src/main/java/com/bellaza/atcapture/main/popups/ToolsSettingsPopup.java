/*
 * Builds the settings popup for the active capture tool and writes every choice straight back to
 * the ScreenCapture object and to the preferences store. validateComponent reads the tool flag
 * from ScreenCapture and picks one of the nested panels: DrawerPanel, EmojiPane, LivePanel or
 * TextPanel. Each panel is seeded from the capture object's current values, and its listeners push
 * edits back through that object's setters. Each color listener also saves the chosen color under
 * a Pref key and toggles the capture object's child-focus flag around the picker dialog. The
 * static helpers HintLabel, FlowPanel and CombinePane are shared layout pieces.
 */
package com.bellaza.atcapture.main.popups;

import com.bellaza.atcapture.interfaces.ColorChangeListener;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.capturer.ScreenCapture;
import com.bellaza.atcapture.utilities.LayoutBuilder;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;
import com.bellaza.atcapture.views.ATRoundedColorButton;
import com.bellaza.atcapture.views.ATRoundedPanel;
import com.bellaza.atcapture.views.ATTransparentPanel;
import com.bellaza.atcapture.views.EmojiPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lombok.Getter;

public class ToolsSettingsPopup extends ATTransparentPanel {

    /**
     * Shared with every inner panel: the panels read their start values from it and send each edit
     * to it.
     */
    private ScreenCapture screenCaptureObj;
    /**
     * These three combo boxes stay null until a TextPanel is built. buildFont reads all three, so
     * it may only run from TextPanel's listeners.
     */
    private JComboBox AllFonts;
    private JComboBox FStyle;
    private JComboBox fontsize;

    /**
     * Serves three roles: the slider maximum, the text of the label above the slider, and the
     * length of the font-size list built by getThinnessSizes.
     */
    public static final int MAX_THINESS = 200;

    /**
     * The capture object must be set before validateComponent runs, because the panel choice
     * depends on its current tool flag.
     */
    public ToolsSettingsPopup(ScreenCapture screenCaptureObj) {
        this.screenCaptureObj = screenCaptureObj;
        validateComponent();
    }

    /**
     * Compares names without regard to case and returns the first matching index. When nothing
     * matches it returns 0, so the caller falls back to the first entry. For example, a font
     * family missing from the system list selects index 0.
     */
    private static int findItemIndex(String[] items, String itemToFind) {
        int i = 0;
        for (String name: items) {
            if (itemToFind.equalsIgnoreCase(name))
                return i;
            i++;
        }
        return 0;
    }

    /**
     * Clears any existing children before rebuilding, so a repeated call replaces the content
     * instead of stacking a second copy. With TOOL_UNKNOWN the popup stays empty but is still
     * revalidated.
     */
    private void validateComponent() {
        if (getComponents().length > 0)
            removeAll();

        setLayout(new BorderLayout());

        ToolFlag flag = screenCaptureObj.getValidateCurrentToolSettingFlag();
        if (flag != ToolFlag.TOOL_UNKNOWN) {
            ATRoundedPanel whiteContainer = new ATRoundedPanel(30, 2);
            whiteContainer.setLayout(new GridBagLayout());

            ATTransparentPanel panel = null;
            // The drag case stands alone. None of the following branches match TOOL_DRAG, so the
            // DrawerPanel set here is kept.
            if (flag == ToolFlag.TOOL_DRAG)
                panel = new DrawerPanel();
            // The emoji pane needs the "allowEmojis" permission. Without it no branch matches,
            // panel stays null, and only the empty rounded container is shown.
            if (flag == ToolFlag.TOOL_EMOJIS && SignInManager.hasPermission("allowEmojis"))
                panel = new EmojiPane();
            else if (flag == ToolFlag.TOOL_SHAPE || flag == ToolFlag.TOOL_MARKER)
                panel = new LivePanel();
            else if (flag == ToolFlag.TOOL_TEXT)
                panel = new TextPanel();

            // Weight 1.0 lets the chosen panel take the container's spare space.
            if (panel != null)
                LayoutBuilder.flexAppendComp(whiteContainer, panel, 1.0, true);

            add(whiteContainer, BorderLayout.CENTER);

            // The text panel is pinned to its minimum size.
            if (flag == ToolFlag.TOOL_TEXT)
                setPreferredSize(getMinimumSize());
        }

        revalidate();
        repaint();
    }

    /*************/
    /* FONTS AND TEXT */

    /*
    MAKE FONT
    Builds the font based on the font family, font size and font style values.
     */
    private Font buildFont() {
        // Style names map to constants through checkFontStyle, and the size string is parsed as an
        // int. For example, family "Serif", style "Bold Italic" and size "14" give new
        // Font("Serif", 3, 14).
        return new Font(AllFonts.getItemAt(AllFonts.getSelectedIndex()).toString(), checkFontStyle(FStyle.getItemAt(FStyle.getSelectedIndex()).toString()), Integer.parseInt(fontsize.getSelectedItem().toString()));
    }

    /**
     * Reverses findFontStyle. A name outside the four listed cases leaves the value at 0, which
     * equals Font.PLAIN.
     */
    private int checkFontStyle(String selectStyle) {
        int font = 0;

        switch (selectStyle) {
            case "Regular" :
                font = Font.PLAIN;
                break;
            case "Bold" :
                font = Font.BOLD;
                break;
            case "Italic" :
                font = Font.ITALIC;
                break;
            case "Bold Italic" :
                // Font.BOLD is 1 and Font.ITALIC is 2, so the sum 3 is the combined bold-italic
                // style.
                font = Font.BOLD + Font.ITALIC;
                break;
        }
        return font;
    }

    /**
     * Maps a Font style constant to one of the combo's labels so the saved font can be
     * preselected. A value outside the four cases yields "Regular".
     */
    private String findFontStyle(int font) {
        String selectFont = "Regular";

        switch (font) {
            case Font.PLAIN :
                selectFont = "Regular";
                break;
            case Font.BOLD :
                selectFont = "Bold";
                break;
            case Font.ITALIC :
                selectFont = "Italic";
                break;
            case Font.BOLD + Font.ITALIC :
                selectFont = "Bold Italic";
                break;
        }
        return selectFont;
    }

    /**
     * GET THINESS SIZE
     * @return String [] - Returns thiness sizes from 1 to 200
     */
    public static String[] getThinnessSizes() {
        // Index i holds the text of i + 1, so "12" sits at index 11. That lets findItemIndex
        // locate a font size by its string form.
        String[] defaultFontSizes = new String[MAX_THINESS];
        for (int i = 0; i < MAX_THINESS; i++)
            defaultFontSizes[i] = String.valueOf(i + 1);
        return defaultFontSizes;
    }

    /**
     * Used for both shapes and the marker. The slider sets thickness for both, but the color
     * button edits the paint color for shapes and the marker color for the marker.
     */
    private class LivePanel extends ATTransparentPanel implements ChangeListener {
        private JSlider thinness;
        private HintLabel rangeLabel;
        private HintLabel rangeMinValueLabel;
        private HintLabel rangeMaxValueLabel;

        public LivePanel() {
            super(new Insets(2,10,4,10));

            // The flag is read again here to decide which color the button edits.
            ToolFlag flag = screenCaptureObj.getValidateCurrentToolSettingFlag();

            ATTransparentPanel root = new ATTransparentPanel();
            root.setLayout(new GridBagLayout());

            ATTransparentPanel livePaintContainer = new ATTransparentPanel();
            livePaintContainer.setLayout(new BoxLayout(livePaintContainer, BoxLayout.Y_AXIS));

            /* Range */
            rangeLabel = new HintLabel("Border");

            // Placed above the vertical slider, where its maximum is drawn.
            rangeMaxValueLabel = new HintLabel(String.valueOf(MAX_THINESS));
            rangeMaxValueLabel.setForeground(Basic.PRIMARY_COLOR);

            // The start value is the current thickness cast to int, so a fractional value like 3.7
            // shows as 3.
            thinness = new JSlider(JSlider.VERTICAL, 0, MAX_THINESS, (int) screenCaptureObj.getCurrentPaintThinness());
            thinness.addChangeListener(this);

            // Despite its name, this label shows the current thickness below the slider.
            // stateChanged keeps it updated.
            rangeMinValueLabel = new HintLabel(String.valueOf((int) screenCaptureObj.getCurrentPaintThinness()));
            rangeMinValueLabel.setForeground(Basic.PRIMARY_COLOR);

            livePaintContainer.add(new FlowPanel(rangeLabel, "Center"));
            livePaintContainer.add(new FlowPanel(rangeMaxValueLabel, "Center"));
            livePaintContainer.add(thinness);
            livePaintContainer.add(new FlowPanel(rangeMinValueLabel, "Center"));


            /* Color */
            if (flag != ToolFlag.TOOL_MARKER) {
                HintLabel colorLabel = new HintLabel("Color");

                // The button starts with the paint color. Picking a color stores it under
                // SHAPE_COLOR_PREF, applies it, and then clears the child-focus flag set when the
                // picker opened.
                ATRoundedColorButton colorPicker = new ATRoundedColorButton();
                colorPicker.setColor(screenCaptureObj.getCurrentPaintColor());
                colorPicker.addColorChangeListener(new ColorChangeListener() {
                    @Override
                    public void onBeforeColorPickerOpen() {
                        screenCaptureObj.setHasChildFocus(true);
                    }

                    @Override
                    public void onColorPickerCanceled() {
                        screenCaptureObj.setHasChildFocus(false);
                    }

                    @Override
                    public void onChangeColor(Color chosenColor) {
                        Pref.prefs.put(Pref.SHAPE_COLOR_PREF, TypeCast.CTS(chosenColor));
                        screenCaptureObj.setCurrentPaintColor(chosenColor);
                        screenCaptureObj.setHasChildFocus(false);
                    }
                });
                colorPicker.setPreferredSize(new Dimension(25, 25));

                livePaintContainer.add(new FlowPanel(colorLabel, "Center"));
                livePaintContainer.add(new FlowPanel(colorPicker, "Center"));

            } else if (flag == ToolFlag.TOOL_MARKER) {
                HintLabel colorLabel = new HintLabel("Color");

                ATRoundedColorButton colorPicker = new ATRoundedColorButton();
                // The marker branch stores its color separately, under SHAPE_MARKER_COLOR_PREF, so
                // marker and shape colors don't overwrite each other.
                colorPicker.setColor(screenCaptureObj.getCurrentMarkerColor());
                colorPicker.addColorChangeListener(new ColorChangeListener() {
                    @Override
                    public void onBeforeColorPickerOpen() {
                        screenCaptureObj.setHasChildFocus(true);
                    }

                    @Override
                    public void onColorPickerCanceled() {
                        screenCaptureObj.setHasChildFocus(false);
                    }

                    @Override
                    public void onChangeColor(Color chosenColor) {
                        Pref.prefs.put(Pref.SHAPE_MARKER_COLOR_PREF, TypeCast.CTS(chosenColor));
                        screenCaptureObj.setCurrentMarkerColor(chosenColor);
                        screenCaptureObj.setHasChildFocus(false);
                    }
                });
                colorPicker.setPreferredSize(new Dimension(25, 25));

                livePaintContainer.add(new FlowPanel(colorLabel, "Center"));
                livePaintContainer.add(new FlowPanel(colorPicker, "Center"));
            }
            // Weight 0.0 keeps the column at its natural width inside the GridBag root.
            LayoutBuilder.flexAppendComp(root, livePaintContainer, 0.0, true);

            add(root);
        }

        @Override
        public void stateChanged(ChangeEvent e) {

            JSlider source = (JSlider) e.getSource();

            // Acts only once the drag ends, so a drag saves one value instead of one per
            // intermediate step.
            if (!source.getValueIsAdjusting()) {
                int thinnessRange = source.getValue();

                // The slider range starts at 0, but 0 is rejected with an alert. The previous
                // thickness, label and preference are then left unchanged.
                if (thinnessRange == 0) {
                    SweetAlert.show("Invalid thinness size.", SweetAlert.DONE);
                } else {

                    // The int becomes a float through its string form. For example, 37 becomes
                    // 37.0f.
                    screenCaptureObj.setCurrentPaintThinness(Float.parseFloat(String.valueOf(thinnessRange)));
                    rangeMinValueLabel.setText(String.valueOf(thinnessRange));

                    Pref.prefs.put(Pref.SHAPE_THINESS_PREF, String.valueOf(thinnessRange));
                }
            }
        }
    }

    /**
     * Edits the default text font (family, style and size) and the text and background colors.
     * Family and style changes arrive as action events, size changes as item events, and both
     * rebuild the whole font through buildFont.
     */
    private class TextPanel extends ATTransparentPanel implements ItemListener, ActionListener {

        public TextPanel() {
            super(new Insets(2,10,10,10));

            ATTransparentPanel textContainer = new ATTransparentPanel();
            textContainer.setLayout(new GridBagLayout());

            ATTransparentPanel allTextOptions = new ATTransparentPanel();
            allTextOptions.setLayout(new BoxLayout(allTextOptions, BoxLayout.Y_AXIS));

            Font newFont;
            String[] fontStyles;
            String[] fontName;

            // The current default font seeds all three combos, so the popup opens showing the font
            // already in use.
            newFont = screenCaptureObj.getDefaultFont();

            fontStyles = new String[] {"Regular", "Bold", "Italic", "Bold Italic"};

            GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // The family list is read from the local graphics environment, so its contents depend
            // on the fonts installed on the machine.
            fontName = e.getAvailableFontFamilyNames();

            HintLabel fStyles = new HintLabel("Font Family");
            AllFonts = new JComboBox(fontName);
            AllFonts.setSelectedIndex(findItemIndex(fontName, newFont.getFamily()));
            // The listeners are attached only after the initial selection, so preselecting the
            // current values doesn't fire them and rewrite the preference.
            AllFonts.addActionListener(this);

            HintLabel tStyles = new HintLabel("Font Style");
            FStyle = new JComboBox(fontStyles);
            // The style constant is turned into its label and then into an index. For example,
            // Font.ITALIC becomes "Italic", which is index 2.
            FStyle.setSelectedIndex(findItemIndex(fontStyles, findFontStyle(newFont.getStyle())));
            FStyle.addActionListener(this);

            HintLabel fontSize = new HintLabel("Font Size");
            String[] defaultFontSizes = getThinnessSizes();
            fontsize = new JComboBox(defaultFontSizes);
            // Only the width is fixed at 60; the combo's own preferred height is kept.
            fontsize.setPreferredSize(new Dimension(60, fontsize.getPreferredSize().height));
            // A size above MAX_THINESS isn't in the list, so findItemIndex falls back to index 0,
            // which is "1".
            fontsize.setSelectedIndex(findItemIndex(defaultFontSizes, String.valueOf(newFont.getSize())));
            // A JComboBox fires an item event for both the deselected and the newly selected
            // entry. So one size change runs itemStateChanged twice, and each run rebuilds the
            // font from the current selection.
            fontsize.addItemListener(this);

            /* HINT LABEL */
            CombinePane leftHintLabelStackSection = new CombinePane(new Component[]{
                    new FlowPanel(tStyles),
                    new FlowPanel(FStyle)
            }, SwingConstants.VERTICAL);
            CombinePane rightHintLabelStackSection = new CombinePane(new Component[]{
                    new FlowPanel(fontSize),
                    new FlowPanel(fontsize)
            }, SwingConstants.VERTICAL);

            /* COLOR */
            HintLabel backgroundL = new HintLabel("Background");
            ATRoundedColorButton backgroundC = new ATRoundedColorButton();
            backgroundC.setColor(screenCaptureObj.getDeafultFontBackgroundColor());
            backgroundC.addColorChangeListener(new ColorChangeListener() {
                @Override
                public void onBeforeColorPickerOpen() {
                    screenCaptureObj.setHasChildFocus(true);
                }

                @Override
                public void onColorPickerCanceled() {
                    screenCaptureObj.setHasChildFocus(false);
                }

                @Override
                public void onChangeColor(Color chosenColor) {
                    // Same order as the other color buttons: save the preference, apply the color,
                    // then release child focus.
                    Pref.prefs.put(Pref.TEXT_BG_PREF, TypeCast.CTS(chosenColor));
                    screenCaptureObj.setDefaultFontBackgroundColor(chosenColor);
                    screenCaptureObj.setHasChildFocus(false);
                }
            });
            backgroundC.setPreferredSize(new Dimension(25, 25));

            HintLabel colorL = new HintLabel("Color");
            ATRoundedColorButton colorC = new ATRoundedColorButton();
            colorC.setColor(screenCaptureObj.getDeafultFontColor());
            colorC.addColorChangeListener(new ColorChangeListener() {
                @Override
                public void onBeforeColorPickerOpen() {
                    screenCaptureObj.setHasChildFocus(true);
                }

                @Override
                public void onColorPickerCanceled() {
                    screenCaptureObj.setHasChildFocus(false);
                }

                @Override
                public void onChangeColor(Color chosenColor) {
                    Pref.prefs.put(Pref.TEXT_COLOR_PREF, TypeCast.CTS(chosenColor));
                    screenCaptureObj.setDefaultFontColor(chosenColor);
                    screenCaptureObj.setHasChildFocus(false);
                }
            });
            colorC.setPreferredSize(new Dimension(25, 25));

            CombinePane bcStackSection = new CombinePane(new Component[] {
                    new FlowPanel(backgroundL, "Center"),
                    new FlowPanel(backgroundC, "Center")
            }, SwingConstants.VERTICAL);
            CombinePane canStackSection = new CombinePane(new Component[] {
                    new FlowPanel(colorL, "Center"),
                    new FlowPanel(colorC, "Center")
            }, SwingConstants.VERTICAL);

            /* PUT - TOGETHER */
            allTextOptions.add(new CombinePane(new Component[] {
                            new FlowPanel(fStyles),
                            AllFonts
                    }, SwingConstants.VERTICAL)
            );
            // The family combo sits on its own row. Below it, style, size and both color buttons
            // share one horizontal row, and fill false adds no trailing glue to that row.
            allTextOptions.add(new FlowPanel(
                    new CombinePane(new Component[]{
                            leftHintLabelStackSection, // STYLE
                            rightHintLabelStackSection, // SIZE
                            new CombinePane(new Component[] {
                                    bcStackSection, // BACKGROUND
                                    canStackSection  // FONT COLOR
                            }, SwingConstants.HORIZONTAL)
                    }, false, SwingConstants.HORIZONTAL)
            ));

            LayoutBuilder.flexAppendComp(textContainer, allTextOptions, 0.0, true);
            add(textContainer);
        }

        // The ActionListener interface
        @Override
        public void actionPerformed(ActionEvent e) {
            // Set new font
            if (e.getSource() == AllFonts || e.getSource() == FStyle) {
                // The new font is saved as a whole in its TypeCast.FTS string form under
                // TEXT_FONT_PREF, not field by field.
                Font newFont = buildFont();

                screenCaptureObj.setDefaultFont(newFont);
                Pref.prefs.put(Pref.TEXT_FONT_PREF, TypeCast.FTS(newFont));
            }
        }

        // The ItemListener interface
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Any value other than 0 rebuilds the font. When the parsed size is 0, only a console
            // message is printed and nothing is applied.
            if (Integer.parseInt(fontsize.getSelectedItem().toString()) == 0) {
                System.out.println("Invalid thinness size.");
            } else {
                // Set new font size.
                Font newFont = buildFont();

                screenCaptureObj.setDefaultFont(newFont);
                Pref.prefs.put(Pref.TEXT_FONT_PREF, TypeCast.FTS(newFont));
            }
        }
    }

    /**
     * Holds two color buttons: one for the drawer background and one for the drawer border color.
     * Each saves under its own Pref key and updates the capture object.
     */
    private class DrawerPanel extends ATTransparentPanel {
        public DrawerPanel() {
            super(new Insets(2, 10, 4, 10));

            ATTransparentPanel root = new ATTransparentPanel();
            root.setLayout(new GridBagLayout());

            ATTransparentPanel panel = new ATTransparentPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            HintLabel bgL = new HintLabel("Background");
            ATRoundedColorButton bgC = new ATRoundedColorButton();
            bgC.setColor(screenCaptureObj.getDrawerBackgroundColor());
            bgC.addColorChangeListener(new ColorChangeListener() {
                @Override
                public void onBeforeColorPickerOpen() {
                    screenCaptureObj.setHasChildFocus(true);
                }

                @Override
                public void onColorPickerCanceled() {
                    screenCaptureObj.setHasChildFocus(false);
                }

                @Override
                public void onChangeColor(Color chosenColor) {
                    // The background and border colors are kept under separate keys, so changing
                    // one never touches the other.
                    Pref.prefs.put(Pref.DRAWER_BG_COLOR_PREF, TypeCast.CTS(chosenColor));
                    screenCaptureObj.setDrawerBackgroundColor(chosenColor);
                    screenCaptureObj.setHasChildFocus(false);
                }
            });

            bgC.setPreferredSize(new Dimension(25, 25));

            HintLabel stL = new HintLabel("Border");
            ATRoundedColorButton stC = new ATRoundedColorButton();
            stC.setColor(screenCaptureObj.getDrawerColor());
            stC.addColorChangeListener(new ColorChangeListener() {
                @Override
                public void onBeforeColorPickerOpen() {
                    screenCaptureObj.setHasChildFocus(true);
                }

                @Override
                public void onColorPickerCanceled() {
                    screenCaptureObj.setHasChildFocus(false);
                }

                @Override
                public void onChangeColor(Color chosenColor) {
                    Pref.prefs.put(Pref.DRAWER_COLOR_PREF, TypeCast.CTS(chosenColor));
                    screenCaptureObj.setDrawerColor(chosenColor);
                    screenCaptureObj.setHasChildFocus(false);
                }
            });
            stC.setPreferredSize(new Dimension(25, 25));

            panel.add(new FlowPanel(bgL, "Center"));
            panel.add(new FlowPanel(bgC, "Center"));
            panel.add(new FlowPanel(stL, "Center"));
            panel.add(new FlowPanel(stC, "Center"));

            LayoutBuilder.flexAppendComp(root, panel, 0.0, true);
            add(root);
        }
    }

    /**
     * A bold 13-point caption with a small top and right padding, used above each control.
     */
    public static class HintLabel extends JLabel {
        public HintLabel(String text) {
            super(text);

            setBorder(new EmptyBorder(5,0,1,5));
            // deriveFont with an int changes only the style, so the 13-point size from the first
            // call is kept.
            setFont(getFont().deriveFont(13f).deriveFont(Font.BOLD));
        }
    }

    /**
     * Wraps one component in a GridBag row, with glue that takes up the spare space on one side.
     */
    public static class FlowPanel extends ATTransparentPanel {

        /**
         * The component gets weight 0 and the glue weight 1.0, so the component is pushed to the
         * leading edge. The glue is added even when comp is null.
         */
        public FlowPanel(Component comp) {
            setLayout(new GridBagLayout());

            if (comp != null)
                LayoutBuilder.flexAppendComp(this, comp, 0.0, 0.0, false);

            LayoutBuilder.flexAppendComp(this, Box.createHorizontalGlue(), 1.0, 0.0, false);
        }

        /**
         * A null comp adds nothing. A non-null comp needs a non-null position, because
         * position.equals is called on it.
         */
        public FlowPanel(Component comp, String position) {
            setLayout(new GridBagLayout());

            if (comp != null) {
                // For North and West, the glue comes after the component; for South and East, it
                // comes before. North and South pass true to flexAppendComp, West and East pass
                // false. Any other string, such as "Center", adds only the component with zero
                // weights.
                if (position.equals("North")) {
                    LayoutBuilder.flexAppendComp(this, comp, 0.0, true);
                    LayoutBuilder.flexAppendComp(this, Box.createHorizontalGlue(), 1.0, true);
                } else if (position.equals("South")) {
                    LayoutBuilder.flexAppendComp(this, Box.createHorizontalGlue(), 1.0, true);
                    LayoutBuilder.flexAppendComp(this, comp, 0.0, true);
                } else if (position.equals("West")) {
                    LayoutBuilder.flexAppendComp(this, comp, 0.0, false);
                    LayoutBuilder.flexAppendComp(this, Box.createHorizontalGlue(), 1.0, false);
                } else if (position.equals("East")) {
                    LayoutBuilder.flexAppendComp(this, Box.createHorizontalGlue(), 1.0, false);
                    LayoutBuilder.flexAppendComp(this, comp, 0.0, false);
                } else
                    LayoutBuilder.flexAppendComp(this, comp, 0.0, 0.0, true);
            }
        }
    }

    /**
     * Stacks several components into one inner GridBag panel, either vertically or horizontally,
     * and wraps that panel in an outer one.
     */
    public static class CombinePane extends ATTransparentPanel {

        /**
         * Defaults fill to true, so the stack gets trailing glue.
         */
        public CombinePane(Component comps[], int direction) {
            this(comps, true, direction);
        }

        public CombinePane(Component comps[], boolean fill, int direction) {
            setLayout(new GridBagLayout());

            ATTransparentPanel panel = new ATTransparentPanel();
            panel.setLayout(new GridBagLayout());

            if (comps != null) {
                for (Component comp: comps) {
                    // Each component is appended with weight 0. The boolean passed is true only
                    // for SwingConstants.VERTICAL.
                    LayoutBuilder.flexAppendComp(panel, comp, 0.0, direction == SwingConstants.VERTICAL);
                }

                // The trailing glue takes the extra space along the stack direction: vertical glue
                // with weight (0.0, 1.0), or horizontal glue with weight (1.0, 0.0).
                if (fill) {
                    if (direction == SwingConstants.VERTICAL) {
                        LayoutBuilder.flexAppendComp(panel, Box.createVerticalGlue(), 0.0, 1.0, true);
                    } else {
                        LayoutBuilder.flexAppendComp(panel, Box.createHorizontalGlue(), 1.0, 0.0, false);
                    }
                }
            }

            // The inner panel is added even when comps is null, so the pane is then just an empty
            // container.
            LayoutBuilder.flexAppendComp(this, panel, 0.0, true);
        }
    }

    /**
     * The tool flags that ScreenCapture reports. validateComponent switches on the constants
     * themselves, never on their strings.
     */
    public enum ToolFlag {
        TOOL_UNKNOWN("tool_unknown"),
        TOOL_DRAG("tool_drag"),
        TOOL_SHAPE("tool_shapes"),
        TOOL_TEXT("tool_pen"),
        TOOL_MARKER("tool_marker"),
        TOOL_EMOJIS("tool_emojis");

        /**
         * Lombok generates getType() for this string.
         */
        @Getter
        private final String type;

        ToolFlag(String type){
            this.type = type;
        }
    };
}
