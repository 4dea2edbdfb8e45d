/*
 * Draws a scaled overview of the level, with the room grid, unfiltered objects and a blue viewport
 * box, and lets clicks or drags on it move the editor's view. paintComponent recomputes
 * scaleFactor and the horizontal centering offset on every paint and stores them in fields.
 * MapMoveListener reads those fields to turn a mouse point back into level coordinates, so it
 * relies on the most recent paint.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * This panel draws and manages a small, GUI-based minimap
 */
class Minimap extends JPanel {
    private static final long serialVersionUID = 1L;
    SpalvaEdit hWnd;
    /**
     * Set on each paint; level units times this give minimap pixels.
     */
    double scaleFactor = 0;
    /**
     * Horizontal gap left of the drawn map when it is narrower than the panel.
     */
    int offset = 0;
    public Minimap(SpalvaEdit parent) {
        hWnd = parent;
        MapMoveListener mml = new MapMoveListener();
        addMouseMotionListener(mml);
        addMouseListener(mml);
    }
    @Override
    public void paintComponent(Graphics g) {
        Dimension levelWH = hWnd.getLevelWH();
        Dimension rmD = hWnd.getRoomWH();
        Rectangle viewR= hWnd.getCanvasViewRect();
        // Fits the level to the panel width, but caps the height at a third of the editor window.
        // A 200-wide panel and a 4000x3000 level give 0.05 and height 150; if the editor is 360
        // tall the cap is 120, so the scale becomes 120/3000 = 0.04.
        scaleFactor = ((double)getWidth())/hWnd.getLevelWH().width;
        int scaledH = (int)(scaleFactor*hWnd.getLevelWH().height);
        if (scaledH > hWnd.getHeight()/3) {
            scaleFactor = ((double)(hWnd.getHeight()/3))/hWnd.getLevelWH().height;
            scaledH = (int)(scaleFactor*hWnd.getLevelWH().height);
        }
        // Requesting the new height and revalidating lets the parent lay out the panel again,
        // which triggers another paint at the new size.
        if (scaledH != getHeight()) {
            setPreferredSize(new Dimension(getWidth(), scaledH));
            revalidate();
        }
        Graphics2D g2D = (Graphics2D)g;
        int mmapW = (int) (levelWH.width * scaleFactor);
        int mmapH = (int) (levelWH.height * scaleFactor);
        g2D.setColor(Color.gray);
        // Centers the map: with panel width 200 and a scaled level of 160, offset is 20. Drawing
        // is translated by it, so the gray fill starts at -offset to cover the whole panel.
        offset = (int) ((getWidth() - levelWH.width * scaleFactor)/2.0);
        g2D.translate(offset, 0);
        g2D.setColor(Color.gray);
        g2D.fillRect(-offset, 0, getWidth(), getHeight());
        g2D.setColor(Color.white);
        g2D.fillRect(0, 0, mmapW, mmapH);
        g2D.setColor(Color.gray);
        // Lines start one room in and stop before the level edge, so only interior room boundaries
        // are drawn.
        for (int x = rmD.width; x < levelWH.width; x += rmD.width)
            g2D.drawLine((int)(x*scaleFactor), 0, (int)(x*scaleFactor), (int) (levelWH.height*scaleFactor));
        for (int y = rmD.height; y < levelWH.height; y += rmD.height)
            g2D.drawLine(0, (int)(y*scaleFactor), (int)(levelWH.width*scaleFactor), (int)(y*scaleFactor));
        Iterator<GameObject> oIt = hWnd.getObjects().iterator();
        while (oIt.hasNext()) {
            GameObject obj = oIt.next();
            if (hWnd.isFiltered(obj))
                continue;
            obj.drawMini(g2D, scaleFactor, hWnd);
        }
        //Draw the view rectangle
        int w = (int)(scaleFactor*viewR.width);
        int h = (int)(scaleFactor*viewR.height);
        // Clamping keeps the box inside the map, since drawRect covers w+1 by h+1 pixels.
        if (w >= mmapW) w = mmapW-1;
        if (h >= mmapH) h = mmapH-1;
        g2D.setColor(new Color(0,0,192));
        g2D.drawRect((int)(scaleFactor*viewR.x),(int)(scaleFactor*viewR.y),w,h);
    }
    //Moves the hWnd's map when clicking or dragging inside the minimap
    class MapMoveListener implements MouseMotionListener, MouseListener {
        /**
         * Reverses paint's mapping: subtract offset, divide by scale, then subtract half the view
         * so the point becomes the view's center. A click at x=60 with offset 20 and scale 0.04
         * gives 1000, minus half of an 800-wide view gives 600.
         */
        private void moveMiniMap(Point pt) {
            Rectangle viewR = hWnd.getCanvasViewRect();
            hWnd.setCanvasView((int)((pt.x-offset)/scaleFactor) - viewR.width/2,
                    (int)((pt.y)/scaleFactor) - viewR.height/2);
        }
        @Override
        public void mouseDragged(MouseEvent ev) {
            moveMiniMap(ev.getPoint());
        }
        @Override
        public void mouseClicked(MouseEvent ev) {
            // mouseClicked fires only when press and release happen without motion between them;
            // drags arrive through mouseDragged instead.
            moveMiniMap(ev.getPoint());
        }
        @Override
        public void mouseMoved(MouseEvent ev) {}
        @Override
        public void mouseEntered(MouseEvent ev) {}
        @Override
        public void mouseExited(MouseEvent ev) {}
        @Override
        public void mousePressed(MouseEvent ev) {}
        @Override
        public void mouseReleased(MouseEvent ev) {}
    }
}
