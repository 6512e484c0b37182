/*
 * Paints the selected capture area on top of whatever the panel's normal painting draws. It asks
 * the board for the area and the drag state on every repaint, so a repaint shows the board's
 * current state.
 */
package com.bellaza.atcapture.main.recorder.graphboard;

import com.bellaza.atcapture.main.capturer.Canvas;
import com.bellaza.atcapture.main.capturer.Drawer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * The area chooser's drawing surface, over the screenshot the board paints: the selection's
 * border and handles with its size label, guide lines while a new area is dragged, and the move
 * handle in the middle.
 */
public class GraphCanvas extends JPanel {

    private final GraphBoard board;

    public GraphCanvas(GraphBoard board) {
        this.board = board;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle area = board.getFinalCaptureSize();
        // No area, or an area with a zero or negative side, leaves the panel with just its normal
        // painting.
        if (area == null || area.width <= 0 || area.height <= 0) return;
        // Works on a copy so the render settings changed here don't carry over to the panel's
        // other painting; the copy is released at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        Canvas.setRenders(g2);
        boolean drawing = board.isDragging();
        Drawer.drawDrawerRectWithImgColor(g2, area, null, false, 0f, drawing);
        // The move handle only appears once the drag is over.
        if (!drawing) Drawer.drawMoveIcon(g2, area);
        g2.dispose();
    }
}
