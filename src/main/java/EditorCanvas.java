/*
 * Draws an editable level onto a Swing panel and turns mouse input into edits on the owning
 * SpalvaEdit window. paintComponent paints the visible area, the tiled optional background, a grid
 * with thick black room borders, then the objects, the selection highlights and the selection
 * rectangle. The inner listener tracks one press-drag-release gesture at a time. It uses
 * selStart/selEnd for a selection rectangle, a moving flag for dragging selected objects, and
 * curLocation with locStart/locEnd for sizing a location. mousePressed sets that state,
 * mouseDragged updates it and mouseReleased clears it.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * The game canvas, where one can edit.
 * */
class EditorCanvas extends JPanel {
    /**
     * The owning editor; level size, grid and room sizes, tool choice, object lists and all edits
     * go through it.
     */
    private SpalvaEdit hWnd;
    /**
     * Corners of the selection rectangle in canvas pixels; both are null when no selection drag is
     * under way, which paintComponent and mouseReleased test.
     */
    private Point selStart = null;
    private Point selEnd = null;
    private Image imgT;

    /**
     * Path option handed to addObject/remObjectAt while the PATH_EDITOR tool is active.
     */
    private GameObject.Option curPath;
    /**
     * Location being created or resized; set by a LOCATION press and cleared on release.
     */
    private GameObject curLocation;
    /**
     * locStart is the fixed grid-snapped corner of the location; locEnd is the opposite corner,
     * kept one cell past the cursor cell on the far side.
     */
    private Point locStart = null;
    private Point locEnd = null;

    public EditorCanvas(SpalvaEdit parent) {
        imgT = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("textblock.png"));
        hWnd = parent;
        // The panel spans the whole level, not just the visible view.
        setSize(hWnd.getLevelWH());
        setPreferredSize(hWnd.getLevelWH());
        // One listener handles both button and motion events so they share buttonsDown, moving and
        // the cached points.
        CanvasMouseListener ml = new CanvasMouseListener(hWnd);
        addMouseListener(ml);
        addMouseMotionListener(ml);
        revalidate();
    }

    public void setCurrentPath(GameObject.Option path) {
        curPath = path;
    }

    public GameObject.Option getCurrentPath() {
        return curPath;
    }

    /**
     * Paints the level on canvas.
     * @param g The graphics object on which to paint.
     * */
    @Override
    public void paintComponent(Graphics g) {
        Dimension roomWH = hWnd.getRoomWH();
        Dimension levelWH = hWnd.getLevelWH();
        Dimension gridCellWH = hWnd.getGridCellWH();
        Rectangle viewR = hWnd.getCanvasViewRect();
        Graphics2D g2D = (Graphics2D) g;
        g2D.setColor(Color.gray);
        // Gray fills the visible rectangle first so any area beyond the level stays gray once
        // white covers the level bounds.
        g2D.fillRect(viewR.x, viewR.y, viewR.width, viewR.height);
        g2D.setColor(Color.white);
        g2D.fillRect(0, 0, levelWH.width, levelWH.height);
        g2D.setColor(Color.gray); // paint grid
        if(hWnd.isDrawingBgrnd() && hWnd.getLevelBgrnd() != null) {
            Image bgrnd = hWnd.getLevelBgrnd();
            int w = bgrnd.getWidth(null);
            int h = bgrnd.getHeight(null);
            if(w > 0 && h > 0) {

                // Only tiles touching the view are drawn: with w=64 and a view at x=100 of width
                // 300, startX=1 and endX=6, so tiles start at 64 through 384 and cover 100..400.
                int startX = viewR.x / w;
                int startY = viewR.y / h;

                int endX = (viewR.x + viewR.width) / w;
                int endY = (viewR.y + viewR.height) / h;

                for(int x = startX; x <= endX; ++x) {
                    for(int y = startY; y <= endY; ++y) {
                        g2D.drawImage(bgrnd, x*w, y*h, null);
                    }
                }
            }
        }
        // Every grid column gets a gray line; a column on a room boundary gets three black pixels.
        // With 32-pixel cells and 320-pixel rooms, every tenth line is black, and a room width
        // that is not a multiple of the cell width gets no border where the two disagree.
        for(int x = 0; x < levelWH.width; x+=gridCellWH.width) { // paint vertical lines
            g2D.drawLine(x, 0, x, levelWH.height);
           
            if(x % roomWH.width == 0) {
                g2D.setColor(Color.black);
                g2D.drawLine(x-1, 0, x-1, levelWH.height);
                g2D.drawLine(x, 0, x, levelWH.height);
                g2D.drawLine(x+1, 0, x+1, levelWH.height);
                g2D.setColor(Color.gray);
            }
        }
        for(int y = 0; y < levelWH.height; y+=gridCellWH.height) { // paint horizontal lines
            g2D.drawLine(0, y, levelWH.width, y);

            if(y % roomWH.height == 0) {
                g2D.setColor(Color.black);
                g2D.drawLine(0, y-1, levelWH.width, y-1);
                g2D.drawLine(0, y, levelWH.width, y);
                g2D.drawLine(0, y+1, levelWH.width, y+1);
                g2D.setColor(Color.gray);
            }
        }
        // now draw objects
        Iterator<GameObject> oIt = hWnd.getObjects().iterator();
        while (oIt.hasNext()) {
            GameObject obj = oIt.next();
            // Filtered objects are skipped here and again in the selection pass below.
            if (!hWnd.isFiltered(obj))
                obj.draw(g2D, hWnd);
        }
        // now draw selection
        oIt = hWnd.getSelected().iterator();
        while (oIt.hasNext()) {
            GameObject obj = oIt.next();
            // Highlights are drawn only for non-null selected objects that lie in the view and are
            // not filtered.
            if (obj != null && obj.isInRect(viewR) && !hWnd.isFiltered(obj))
                obj.drawSelection(g2D, hWnd.isUsingAlpha());
        }
        // draw selecting rectangle
        if (selStart != null && selEnd != null) {
            Rectangle selRect = SpalvaEdit.makeRectangle(selStart, selEnd);
            g2D.setColor(new Color(0, 138, 255, 128));
            // The border sits one pixel outside the fill; both colors are half transparent.
            g2D.drawRect(selRect.x - 1, selRect.y - 1, selRect.width + 1, selRect.height + 1);
            g2D.setColor(new Color(100, 175, 200, 128));
            g2D.fillRect(selRect.x, selRect.y, selRect.width, selRect.height);
        }
    }

    /**
     * A MouseListener for the game canvas.
     * */
    class CanvasMouseListener implements MouseListener, MouseMotionListener {
        /**
         * Grid cells of the last successful put and remove, so a drag over one cell acts once;
         * (-1,-1) means none yet.
         */
        private Point lastPut = new Point(-1, -1);
        private Point lastRem = new Point(-1, -1);
        private Point lastMv  = new Point(-1, -1);
        /**
         * Buttons pressed and not yet released; mouseDragged reads this to choose between put and
         * remove.
         */
        private HashSet<Integer> buttonsDown = new HashSet<Integer>();
        /**
         * The canvas builds this listener with hWnd, so repaints reach the same editor.
         */
        private SpalvaEdit toUpdate = null;
        private boolean moving = false;

        public CanvasMouseListener(SpalvaEdit parent) {
            toUpdate = parent;
        }

        /**
         * Puts or removes an object on canvas.
         * @param put  Whether to put the object.
         * @param useCache  Whether to cache place, where to put/remove. If false, puts/removes without checking the cached coords.
         * @param p  Where to put/remove.
         * */
        private void putRemObj(boolean put, boolean useCache, Point p) {
            // Snapping first makes the cache comparison work per cell rather than per pixel.
            p = hWnd.snapToGrid(p);
            // A path node is used only with the path editor tool and a set curPath; removal is
            // told only whether one exists.
            GameObject.Option node = hWnd.getSelectedTool() == EditorToolbar.Tool.PATH_EDITOR && curPath != null? curPath : null;
            // Acts when the cell differs from the cached one for this action, or always when
            // useCache is false. The cache is updated only on success, so a failed attempt is
            // retried on the next drag in the same cell.
            if (((lastPut.x != p.x || lastPut.y != p.y) && put) ||
                ((lastRem.x != p.x || lastRem.y != p.y) && !put) || !useCache) {
                if (put) {
                    if (hWnd.addObject(p, node)) {
                        lastPut.x = p.x;
                        lastPut.y = p.y;
                    }
                } else if (!put) {
                    if (hWnd.remObjectAt(p, node != null)) {
                        lastRem.x = p.x;
                        lastRem.y = p.y;
                    }
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent ev) {
            Point mPt = ev.getPoint();
            buttonsDown.add(ev.getButton());
            int btn = ev.getButton();
            EditorToolbar.Tool curT = hWnd.getSelectedTool();
            boolean lDown = btn == MouseEvent.BUTTON1; // left mouse button
            boolean rDown = btn == MouseEvent.BUTTON3; // right mouse button
            // A move or selection starts only on a left press with no selection rectangle in
            // progress.
            if (curT == EditorToolbar.Tool.MOVE_SELECT && selStart == null && selEnd == null && lDown) {
                // first check if we are going to move one of those!
                moving = false;
                Iterator<GameObject> oIt = hWnd.getSelected().iterator();
                // The first selected object whose bounds contain the press point starts a move,
                // and the loop stops there.
                while (oIt.hasNext() && !moving) {
                    GameObject obj = oIt.next();
                    if (obj != null)
                        moving = new Rectangle(obj.getLoc(), obj.getObjWH()).contains(mPt);
                }

                if (!moving) {
                    // Start and end coincide until the first drag replaces selEnd with a new
                    // point.
                    selStart = mPt;
                    selEnd = selStart;
                } else {
                    // lastMv is snapped so that dragging within the pressed cell does not call
                    // updateMove.
                    lastMv = hWnd.snapToGrid(mPt);
                    hWnd.initMove(mPt);
                }
            }

            // With no location in progress, a left press creates a location one cell in size, and
            // a right press picks the existing location under the cursor for resizing.
            if (curT == EditorToolbar.Tool.LOCATION) {
                if (curLocation == null) {
                    if (lDown) {
                        curLocation = hWnd.addLocation(mPt);
                        Point pf = hWnd.snapToGrid(mPt);
                        locStart = pf;
                        locEnd = new Point(pf.x + hWnd.getGridCellWH().width, pf.y + hWnd.getGridCellWH().height);
                    } else if (rDown) {
                        GameObject loc = hWnd.getLocationAtPoint(mPt);
                        if (loc != null) {
                            curLocation = loc;
                            Point pf = hWnd.snapToGrid(loc.getLoc());
                            locStart = pf;
                            // The end corner comes from the unsnapped location plus its size,
                            // while the start corner is snapped.
                            locEnd = new Point(loc.getLoc().x + loc.getObjWH().width, loc.getLoc().y + loc.getObjWH().height);
                        }
                    }
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent ev) {
            EditorToolbar.Tool curT = hWnd.getSelectedTool();
            Point mPt = ev.getPoint();
            if (curT == EditorToolbar.Tool.ADD_REMOVE || curT == EditorToolbar.Tool.PATH_EDITOR) {
                // drag mouse with pencil
                if (buttonsDown.contains(MouseEvent.BUTTON1)) {
                    putRemObj(true, true, ev.getPoint());
                } else if (buttonsDown.contains(MouseEvent.BUTTON3)) {
                    putRemObj(false, true, ev.getPoint());
                }
            } else if (curT == EditorToolbar.Tool.MOVE_SELECT) {
                // While moving or selecting, the view scrolls 10 pixels for each edge the cursor
                // is past, on each drag event.
                if ((moving || selEnd != null)) {
                    // if the mouse is past the view edges, move canvas in direction of the edge
                    Rectangle r = hWnd.getCanvasViewRect();
                    if (mPt.x > r.x + r.width) 
                        hWnd.setCanvasViewRelative(10, 0);
                    if (mPt.y > r.y + r.height) 
                        hWnd.setCanvasViewRelative(0, 10);
                    if (mPt.x < r.x) 
                        hWnd.setCanvasViewRelative(-10, 0);
                    if (mPt.y < r.y) 
                        hWnd.setCanvasViewRelative(0, -10);
                }
                if (!moving && selStart != null && selEnd != null) {
                    // drag selecting rectangle
                    selEnd = mPt;
                    hWnd.selectIntermediate(SpalvaEdit.makeRectangle(selStart, selEnd));
                    toUpdate.repaintCanvas();
                } else if (moving) {
                    // drag moving objects
                    mPt = hWnd.snapToGrid(mPt);
                    // updateMove and repaint run only when the cursor enters a new cell.
                    if (lastMv.x != mPt.x || lastMv.y != mPt.y) {
                        lastMv = mPt;
                        hWnd.updateMove(mPt);
                        toUpdate.repaintCanvas();
                    }
                }
            } else if (curT == EditorToolbar.Tool.LOCATION) {
                if (curLocation != null) {
                    mPt = hWnd.snapToGrid(mPt);
                    // This shares lastMv with object moving, and resize work happens only on a
                    // cell change.
                    if (lastMv.x != mPt.x || lastMv.y != mPt.y) {
                        hWnd.refreshTitle(hWnd.getCurFile(), true);
                        lastMv = mPt;
                        // With 32-pixel cells and locStart (64,64), cursor cell (128,96) gives
                        // locEnd (160,128); cursor cell (0,64) gives locEnd (0,96).
                        if (mPt.x >= locStart.x)
                            locEnd.x = mPt.x + hWnd.getGridCellWH().width;
                        else
                            locEnd.x = mPt.x;
                        if (mPt.y >= locStart.y)
                            locEnd.y = mPt.y + hWnd.getGridCellWH().height;
                        else
                            locEnd.y = mPt.y;
                        Rectangle r = SpalvaEdit.makeRectangle(locStart, locEnd);
                        // The location is moved only when its top-left corner changes, but its
                        // size is set on every cell change.
                        if (curLocation.getLoc().x != r.getLocation().x || curLocation.getLoc().y != r.getLocation().y)
                            hWnd.moveObject(curLocation, r.getLocation());
                        curLocation.setObjWH(r.getSize());
                        hWnd.repaintCanvas();
                    }
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            EditorToolbar.Tool curT = hWnd.getSelectedTool();
            buttonsDown.remove(ev.getButton());
            // A location edit ends only when no selection rectangle is active; otherwise the
            // selection is finalized and cleared.
            if (selStart == null && selEnd == null) {
                if (curT == EditorToolbar.Tool.LOCATION && curLocation != null) {
                    curLocation = null;
                }
            } else {
                if (selStart != null && selEnd != null) {
                    hWnd.selectFinalize(SpalvaEdit.makeRectangle(selStart, selEnd));
                    toUpdate.repaintCanvas();
                }
                selStart = null;
                selEnd = null;
            }
            // Every release ends an object move.
            moving = false;
        }

        @Override
        public void mouseClicked(MouseEvent ev) {
            EditorToolbar.Tool curT = hWnd.getSelectedTool();
            // Clicks pass useCache=false, so they put or remove even on the cell a drag just
            // handled.
            if (curT == EditorToolbar.Tool.ADD_REMOVE || curT == EditorToolbar.Tool.PATH_EDITOR) {
                // mouse click with pencil.
                if (ev.getButton() == MouseEvent.BUTTON1)
                    putRemObj(true, false, ev.getPoint());
                else if (ev.getButton() == MouseEvent.BUTTON3)
                    putRemObj(false, false, ev.getPoint());
            } else if (curT == EditorToolbar.Tool.MOVE_SELECT && ev.getButton() == MouseEvent.BUTTON1) {
                hWnd.addObjectToSelection(hWnd.getObjectAtPoint(ev.getPoint()));
            }
        }

        @Override
        public void mouseEntered(MouseEvent ev) {}
        @Override
        public void mouseExited(MouseEvent ev) {}
        @Override
        public void mouseMoved(MouseEvent ev) {}
    }
}
