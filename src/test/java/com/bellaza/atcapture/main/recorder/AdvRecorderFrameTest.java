/*
 * Opens the recorder through AdvRecorderFrame.launchApp, presses Edit and checks the colour
 * palette that appears. The 16 panels whose preferred size is 20×20 are taken as swatches; each is
 * painted into an off-screen image, its centre pixel is read, and all 16 must differ. Clicking
 * swatches 5 and 13 must set the ATRoundedColorButton's colour to exactly the pixel that swatch
 * painted.
 */
package com.bellaza.atcapture.main.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.views.ATRoundedColorButton;
import com.bellaza.atcapture.views.ATRoundedPanel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AdvRecorderFrameTest {

    @Test
    void eachSwatchShowsAndGivesItsOwnColour() {
        Screens.onEdt(AdvRecorderFrame::launchApp);
        Screens.click(Screens.text(JButton.class, "Edit"));
        ATRoundedColorButton current = Screens.await(ATRoundedColorButton.class, b -> true);
        List<ATRoundedPanel> swatches = Screens.all(SwingUtilities.getWindowAncestor(current), ATRoundedPanel.class);
        // Only 20×20 panels count as swatches; other rounded panels in the same window are
        // dropped.
        swatches.removeIf(p -> !p.getPreferredSize().equals(new Dimension(20, 20)));
        assertEquals(16, swatches.size());

        List<Integer> shown = new ArrayList<>();
        Screens.onEdt(() -> {
            for (ATRoundedPanel swatch : swatches) {
                // Painting runs on the event thread into a 20×20 image, and the pixel at (10,10),
                // the centre, is taken as the swatch's colour.
                BufferedImage look = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = look.createGraphics();
                swatch.paint(g);
                g.dispose();
                shown.add(look.getRGB(10, 10));
            }
        });
        assertEquals(16, new HashSet<>(shown).size(), "every swatch shows a colour of its own");

        for (int i : new int[] {5, 13}) {
            Screens.click(swatches.get(i));
            AtomicInteger given = new AtomicInteger();
            // The colour is read on the event thread and carried out through an AtomicInteger,
            // since the lambda can't assign a local.
            Screens.onEdt(() -> given.set(current.getColor().getRGB()));
            assertEquals(shown.get(i), given.get(), "the clicked swatch's colour");
        }
    }
}
