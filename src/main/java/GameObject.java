/*
 * Holds one map object of a fixed ObjType together with its settings, draws it and turns it into
 * XML. getDefaultObject builds each type's list of Option settings and sizes the object from the
 * SpalvaEdit grid cell. The constructor keys those options by name with spaces removed, and
 * setOption and getOptionByName look them up the same way. Values arrive as string lists through
 * setOption into Option.setValues and leave through Option.getValues into getXML, so the two
 * string forms must match. A Path option owns a LinkedHashSet of PATH_NODE objects whose insertion
 * order is the flying route; setPathParent moves a node out of its old path before adding it to
 * the new one.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * setLoc(Point) and setObjWH(Dimension) store the object they are given, and draw, getXML,
 * getCenter and isInRect all read loc and objWH, so both must be set before any of those calls.
 */
class GameObject {
    
    /**
     * The Path option this object belongs to when it is a PATH_NODE; set by setPathParent and
     * cleared by the owning object's destructor.
     */
    private Option childOf = null;
    /**
     * Options keyed by name with spaces removed, e.g. "Physics Options" under "PhysicsOptions";
     * insertion order is the order getOptions and getXML use.
     */
    private LinkedHashMap<String,Option> options ;
    /**
     * True only for PLAYER, set by the constructor.
     */
    private boolean unique = false;
    private Point loc;
    private ObjType myType;
    private Dimension objWH;    //Width and Height of object
    /**
     * Stays -1 until setID is called.
     */
    private long locID = -1;   //Used only for ObjType.Location's ID number
    
    /**
     * Builds a new object of the given type with that type's default options and getDefaultSize's
     * size. fromRead only changes a block's default Visible flag, and PATH_NODE has no case, so it
     * gets no options.
     */
    public static GameObject getDefaultObject(ObjType typ, boolean fromRead, SpalvaEdit hWnd) {
        LinkedList<Option> opts = new LinkedList<>();
        LinkedHashMap<String,Boolean> opt;
        switch (typ) {
            case LOCATION:
                // TEXT option with the default name and a 32-character limit.
                opts.add(new Option("Name", "Location", 32));
                break;
            case BLOCK:
                opt = new LinkedHashMap<>();
                opt.put("Black", true);
                opt.put("Red", false);
                opt.put("Green", false);
                opt.put("Blue", false);
                // In a RADIOBOX_SET the first true entry is the selected one
                // (getFirstEnabledValue), so exactly one default is true here.
                opts.add(new Option("Color", Option.OptType.RADIOBOX_SET, opt));
                opt = new LinkedHashMap<>();
                // Loading only switches checkbox labels on (setValues never clears them), so with
                // fromRead true Visible starts off and ends up on only if the loaded values list
                // it.
                opt.put("Visible", !fromRead);
                opt.put("Pushable", false);
                opt.put("Falling", false);
                opts.add(new Option("Physics Options", Option.OptType.CHECKBOX_SET, opt));
                // A null image array can't match the int of the TEXT constructor, so this resolves
                // to the IMAGE constructor with an empty file name.
                opts.add(new Option("Texture", "", null));
                
                break;
            case PLAYER:
                opt = new LinkedHashMap<>();
                opt.put("None", true);
                opt.put("Red", false);
                opt.put("Green", false);
                opt.put("Blue", false);
                opts.add(new Option("Player Initial Color", Option.OptType.RADIOBOX_SET, opt));
                // INT_RANGE arguments are start, end, step and value: Level runs 0 to 3 in steps
                // of 1 and starts at 0.
                opts.add(new Option("Level", 0, 3, 1, 0));
                opts.add(new Option("Movement Speed", 1, 10, 1, 1));
                opts.add(new Option("Max Speed", 1, 10, 1, 4));
                opts.add(new Option("Movement Drag", 1, 20, 1, 14));
                opts.add(new Option("Jump Height", 4, 12, 1, 8));
                break;
            case TURRET:
                opt = new LinkedHashMap<>();
                opt.put("Red", true);
                opt.put("Green", false);
                opt.put("Blue", false);
                opts.add(new Option("Shot Color", Option.OptType.RADIOBOX_SET, opt));
                opt = new LinkedHashMap<>();
                opt.put("Aim at Player", true);
                opt.put("Rotating", false);
                opts.add(new Option("Behavior", Option.OptType.RADIOBOX_SET, opt));
                // Rate of Fire runs 50 to 150 in tens, default 100.
                opts.add(new Option("Rate of Fire", 50, 150, 10, 100));
                opts.add(new Option("Bullet Speed", 1, 10, 1, 5));
                // Angles are in degrees; with the defaults (start 0, arc 360, step 90) draw shows
                // ticks at 0, 90, 180, 270 and 360.
                opts.add(new Option("Angle Start", 0, 360, 15, 0));
                opts.add(new Option("Arc Length", 0, 360, 15, 360));
                opts.add(new Option("Angle Step", 0, 180, 15, 90));
                break;
            case STURRET:
                opt = new LinkedHashMap<>();
                opt.put("Red", true);
                opt.put("Green", false);
                opt.put("Blue", false);
                opts.add(new Option("Shot Color", Option.OptType.RADIOBOX_SET, opt));
                opt = new LinkedHashMap<>();
                // No direction is on by default, so getSelectedOptions returns null and draw shows
                // no direction lines until one is checked.
                opt.put("North", false);
                opt.put("West", false);
                opt.put("East", false);
                opt.put("South", false);
                opts.add(new Option("Shot Directions", Option.OptType.CHECKBOX_SET, opt));
                opts.add(new Option("Rate of Fire", 50, 150, 10, 100));
                opts.add(new Option("Bullet Speed", 1, 10, 1, 5));
                break;                
            case TEXTURE:
                opts.add(new Option("Texture", "", null));
                break;
            case FLYING:
                // Empty PATH option; nodes join it through setPathParent or setValues.
                opts.add(new Option("Path", null));
                // Flying enemies fall through to share the enemy options, minus the movement options
            case PATROL:
                if (typ != ObjType.FLYING) {
                    opt = new LinkedHashMap<>();
                    opt.put("Patrolling", true);
                    opt.put("Chasing", false);
                    opt.put("Running Away", false);
                    opts.add(new Option("Movement Options", Option.OptType.RADIOBOX_SET, opt));
                }
                opt = new LinkedHashMap<>();
                opt.put("Black", true);
                opt.put("Red", false);
                opt.put("Green", false);
                opt.put("Blue", false);
                opts.add(new Option("Color", Option.OptType.RADIOBOX_SET, opt));
                // Patrol and flying enemies share these three ranges; Movement Drag here starts at
                // 0, unlike the player's 1.
                opts.add(new Option("Movement Speed", 1, 10, 1, 1));
                opts.add(new Option("Movement Drag", 0, 20, 1, 7));
                opts.add(new Option("Max Speed", 1, 41, 2, 8));
                break;
        }
        // The constructor copies opts into the name map, so the list itself isn't kept.
        GameObject ret = new GameObject(typ, opts);
        // getDefaultSize's Dimension is stored as it is; setObjWH(Integer, Integer) replaces it
        // with a new one before changing it.
        ret.setObjWH(getDefaultSize(hWnd, typ));
        return ret;
    }
    
    /**
     * Creates a PATH_NODE, which has no options, and attaches it to the given path option,
     * appending it to that path's node order; parnt must not be null.
     */
    public static GameObject getDefaultPathNode(Option parnt, boolean fromRead, SpalvaEdit hWnd) {
        GameObject ret = GameObject.getDefaultObject(ObjType.PATH_NODE, fromRead, hWnd);
        ret.setPathParent(parnt);
        return ret;
    }
    
    /**
     * Every listed type except TEXTURE starts one grid cell wide and high; a texture starts at 0
     * by 0 until setOption loads its image and takes the image's size.
     */
    public static Dimension getDefaultSize(SpalvaEdit hWnd, ObjType type) {
        Dimension cellSize = hWnd.getGridCellWH();
        switch (type) {
            case LOCATION:
            case BLOCK:
            case PLAYER:
            case TURRET:
            case STURRET:
            case PATH_NODE:
            case PATROL:
            case FLYING:
                return cellSize;
            case TEXTURE:
                return new Dimension(0,0);
            default:
                return null;
        }
    }
    
    public Dimension getSize() {
        return objWH;
    }
  
    /**
     * Copies the type, a clone of each option and the size reference, but not loc, locID or path
     * membership, so the copy needs setLoc before it is drawn or saved. The constructor recomputes
     * unique.
     */
    public GameObject deepClone() {
        Iterator<Option> oIt;
        LinkedList<Option> opts = new LinkedList<>();
        oIt = getOptions().iterator();
        while (oIt.hasNext()) {
            Option cOpt = oIt.next();
            opts.add(cOpt.clone());
        }
        GameObject ret = new GameObject(getType(), opts);
        ret.setObjWH(getSize());
        return ret;
    }
    
    /**
     * Strips spaces from each option name to form its key; if two names differ only by spaces, the
     * later option replaces the earlier.
     */
    public GameObject(ObjType typ, LinkedList<Option> opts) {
        myType = typ;
        if (myType == ObjType.PLAYER) {
            unique = true;
        }
        options = new LinkedHashMap<>();
        Iterator<Option> oIt = opts.iterator();
        while (oIt.hasNext()) {
            Option opt = oIt.next();
            options.put(opt.getName().replaceAll(" ", ""), opt);
        }
    }
    
    /**
     * Detaches this object before it is removed: a path node leaves its parent path, and an object
     * with a PATH option has each of its nodes removed from the window through hWnd.remObject.
     */
    public void destructor(SpalvaEdit hWnd) {

        if (childOf != null && myType == ObjType.PATH_NODE)
            childOf.remNode(this);
        for (Option opt:options.values()) {
            if (opt.getType() == Option.OptType.PATH) {
                LinkedHashSet<GameObject> pn = opt.getPathNodes();
                if (pn != null) {
                    for (GameObject n : pn) {
                        // childOf is cleared first so that, if the node's own destructor then
                        // runs, it skips remNode and does not remove from the set this loop is
                        // iterating.
                        n.childOf = null;
                        hWnd.remObject(n);
                    }
                }
            }
        }
    }
    
    /**
     * toString gives the display name, which getXML writes and getObjType matches, so the two must
     * stay in step.
     */
    public enum ObjType {
        LOCATION { public String toString() { return "Location";} },    //A named rectangular area
        BLOCK { public String toString() { return "Block";} },          //Block is a small block-wide object
        PLAYER { public String toString() { return "Player";} },        //Player is the player start point
        TURRET { public String toString() { return "Turret";} },        //Turret either aims at the player or rotates
        STURRET { public String toString() { return "Stationary Turret";} },        //Turret firing in fixed directions
        TEXTURE { public String toString() { return "Texture";} },      //Texture is used as a background object
        PATH_NODE { public String toString() { return "Path Node";} },  //Path node is indexed by the object that owns it and used as a movement point
        PATROL { public String toString() { return "Patrolling Enemy";} },        //A patrolling enemy
        FLYING { public String toString() { return "Flying Enemy";} };        //A flying enemy
        
        /**
         * TEXTURE and PATH_NODE report false; a texture still carries a Texture option, so this is
         * not the same as having no options.
         */
        public boolean hasSettings() {
            switch (this) {
                case TEXTURE:
                case PATH_NODE:
                    return false;
                default:
                    return true;
            }
        }
    }
    
    /**
     * Matches display names ignoring case, not constant names: "stationary turret" gives STURRET,
     * while "STURRET" gives null, as does any unknown name.
     */
    public static ObjType getObjType(String of) {
        for (ObjType type : ObjType.values()) 
          if (type.toString().equalsIgnoreCase(of))
            return type;
        return null;
    }
    
    public Collection<Option> getOptions() { return options.values(); }
    
    /**
     * Spaces are removed, so "Physics Options" and "PhysicsOptions" find the same entry; returns
     * null when there is no such option.
     */
    public Option getOptionByName(String nm) { return options.get(nm.replace(" ","")); }
    
    public boolean isUnique() { return unique; }
    public Point getLoc() { return loc; } 
    /**
     * Integer halving rounds down: loc (10,10) with size 33 by 33 gives (26,26).
     */
    public Point getCenter() { return new Point(loc.x + objWH.width/2, loc.y + objWH.height/2); }
    public Dimension getObjWH() { return objWH; }
    public ObjType getType() { return myType; }
    
    /**
     * Builds one object element with CRLF line endings; loc must be set. Each option appears as an
     * option element holding its name with spaces and one value element per string from getValues.
     */
    public String getXML() {
        // Required: type X coordinate, Y coordinate
        // Location also needs: Size
        //Path nodes have no xml!
        if (myType == ObjType.PATH_NODE) return "";
        
        StringBuilder xml = new StringBuilder("<object>\r\n");
        // myType goes through toString, e.g. "Stationary Turret", the form getObjType reads back.
        xml.append("    <type>").append(myType).append("</type>\r\n");
        xml.append("    <x>").append(loc.x).append("</x>\r\n");
        xml.append("    <y>").append(loc.y).append("</y>\r\n");
        if (myType == ObjType.LOCATION) {
            xml.append("    <width>").append(objWH.width).append("</width>\r\n");
            xml.append("    <height>").append(objWH.height).append("</height>\r\n");
            xml.append("    <id>").append(locID).append("</id>\r\n");
        } 
        Iterator<Option> oIt = options.values().iterator();
        while (oIt.hasNext()) {
            Option opt = oIt.next();
            LinkedList<String> vals = opt.getValues();
            // getValues returns null for a checkbox set with nothing ticked, a radio set with
            // nothing on and an empty path, so those options are left out entirely.
            if (vals != null) {
                xml.append("    <option>\r\n");
                xml.append("        <name>").append(opt.getName()).append("</name>\r\n");
                // A checkbox set gives one value per ticked label and a path one per node, e.g.
                // 64,32.
                for (String val : vals) 
                    xml.append("        <value>").append(val).append("</value>\r\n");
                xml.append("    </option>\r\n");
            }
        }
        xml.append("</object>\r\n\r\n");
        return xml.toString();
    }

    public long getLocID() {
        return locID;
    }
    
    public void setLoc(Point pt) { loc = pt; }
    public void setID(long id) { locID = id; }
    /**
     * Changes coordinates in place, so a Point shared through setLoc(Point) changes for every
     * holder; null leaves that coordinate as it is, and a missing loc starts at (0,0).
     */
    public void setLoc(Integer x, Integer y) {
        if (loc == null)
            loc = new Point(0,0);
        if (x != null) 
            loc.x = x;
        if (y != null)
            loc.y = y;
    }
    
    public void setObjWH(Dimension d) { objWH = d; }
    public void setObjWH(Integer w, Integer h) {
        // Copies first because the current Dimension may be shared, e.g. with a deepClone copy or
        // the size from getDefaultSize; objWH must already be set.
        objWH = new Dimension(objWH.width, objWH.height);
        if (w != null)
            objWH.width = w;
        if (h != null)
            objWH.height = h;
    }
    
    /**
     * Returns false for an unknown option name or when Option.setValues rejects the values.
     */
    public boolean setOption(String name, LinkedList<String> values, TextureLibrary tex) { 
        Option opt = options.get(name.replace(" ","")); 
        if (opt == null) return false;
        boolean set = opt.setValues(values, tex);
        // A texture object takes its size from image 0 of its Texture option; when no image is
        // loaded, objWH stays as it was, or 0 by 0 if it was null.
        if (myType == ObjType.TEXTURE && opt.getName().equals("Texture")) {
            if (objWH == null) objWH = new Dimension();
            Image im = opt.getImage(0);
            // A new Dimension, so a size shared with a clone's original is left as it was.
            if (im != null)
                objWH = new Dimension(im.getWidth(null), im.getHeight(null));
        }
        return set;
    }
    
    /**
     * Wraps a single value in a one-element list.
     */
    public boolean setOption(String name, String value, TextureLibrary tex) {
        LinkedList<String> pass = new LinkedList<>();
        pass.add(value);
        return setOption(name, pass, tex);
    }
    
    /**
     * Removing from the old path first keeps the node in one path only; calling it again with the
     * same path removes and re-adds the node, moving it to the end of the route. path must not be
     * null.
     */
    public void setPathParent(Option path) {
        if (childOf != null)
            childOf.remNode(this);
        childOf = path;
        childOf.addNode(this);
    }
    
    /**
     * java.awt.Rectangle.intersects is false for a zero-width or zero-height rectangle, so a
     * texture still sized 0 by 0 never counts as inside the view.
     */
    public boolean isInRect(Rectangle view) {  
        return new Rectangle(loc,objWH).intersects(view);
    }

    private Color stringSetToColor(Collection<String> colors) {
        boolean red = false, green = false, blue = false;
        Iterator<String> sIt = colors.iterator();
        while (sIt.hasNext() && !(red && green && blue)) {
            String col = sIt.next();
            red = red || col.equalsIgnoreCase("Red");
            blue = blue || col.equalsIgnoreCase("Blue");
            green = green || col.equalsIgnoreCase("Green");
        }
        return new Color(red ? 255 : 0, green ? 255 : 0, blue ? 255 : 0);
    }
    
    /**
     * Any label other than the three colours, such as "Black" or "None", gives black; a null label
     * throws.
     */
    private Color stringToColor(String col) {
        if (col.equals("Red")) return Color.red;
        else if (col.equals("Green")) return Color.green;
        else if (col.equals("Blue")) return Color.blue;
        else return Color.black;
    }
    
    /**
     * Channels add and cap at 255: red plus blue gives magenta (255,0,255), and red plus red stays
     * (255,0,0).
     */
    private Color addColors(Color c1, Color c2) {
        return new Color(Math.min(c1.getRed() + c2.getRed(), 255),
                         Math.min(c1.getGreen() + c2.getGreen(), 255),
                         Math.min(c1.getBlue()+ c2.getBlue(), 255));
    }
    
    /**
     * Starts from this block's own colour and adds the colour of each unfiltered BLOCK that hWnd
     * reports at loc; because addition saturates, a colour counted twice changes nothing. For
     * example, a red block sharing its point with a green one blends to yellow.
     */
    private Color getBlockColor(SpalvaEdit hWnd) {
        Color blended = stringToColor(getOptionByName("Color").getFirstEnabledValue());
        Collection<GameObject> objs = hWnd.getObjectsAtPoint(loc);
        for (GameObject obj : objs) {
            if (obj.getType() == GameObject.ObjType.BLOCK && !hWnd.isFiltered(obj)) {
                Color add = stringToColor(obj.getOptionByName("Color").getFirstEnabledValue());
                blended = addColors(blended, add);
            }
        }
        return blended;
    }
    
    /**
     * Maps which channels are non-zero to 0 through 7: black 0, red 1, green 2, blue 3, red+green
     * 4, green+blue 5, red+blue 6, all three 7. draw uses this number as an image index.
     */
    private int colorToIndex(Color c1) {
        boolean red = c1.getRed() > 0, green = c1.getGreen() > 0, blue = c1.getBlue() > 0;
        if (red && !green && !blue) return 1;
        if (!red && green && !blue) return 2;
        if (!red && !green && blue) return 3;
        if (red && green && !blue) return 4;
        if (!red && green && blue) return 5;
        if (red && !green && blue) return 6;
        if (red && green && blue) return 7;
        return 0;
    }
    
    /**
     * Draws the object in map coordinates according to its type, reading options on each call; loc
     * and objWH must be set. Drawing a block with a loaded texture also resizes the block.
     */
    public void draw(Graphics2D g2D, SpalvaEdit hWnd) {
        
        Option opt;
        switch (myType) {
            case LOCATION:
                boolean useAlpha = hWnd.isUsingAlpha();
                // The translucent fill appears only when alpha is on; the outline and name are
                // always drawn.
                if (useAlpha) {
                    g2D.setColor(new Color(128,128,128,128));
                    g2D.fillRect(loc.x, loc.y, objWH.width, objWH.height);
                }
                g2D.setColor(new Color(60,60,60));
                // The 3-pixel stroke is restored afterwards so later shapes aren't drawn thick.
                Stroke oldStroke = g2D.getStroke();
                g2D.setStroke(new BasicStroke(3.f));
                g2D.drawRect(loc.x, loc.y, objWH.width, objWH.height);
                g2D.setStroke(oldStroke);
                g2D.setColor(Color.black);
                g2D.setFont(new Font("SansSerif", 0, 12));
                // toString gives the Name option text, so the label shows the location's name.
                g2D.drawString(toString(), loc.x + 5, loc.y + 20);
                break;
            case BLOCK:
            case TEXTURE:
                boolean useShape = false, visible = true, pushable = false, falling = false;
                opt = getOptionByName("Texture");
                Image toDraw;
                Color col = Color.black;
                // Textures keep black, so their image is always index 0.
                if (myType == ObjType.BLOCK) {
                    col = getBlockColor(hWnd);
                    g2D.setColor(col);
                }
                if (myType == ObjType.BLOCK) {
                    Option phys = getOptionByName("Physics Options");
                    // Each flag is true only if the checkbox set has at least one ticked label and
                    // includes this one; getValues is null when none are ticked.
                    visible = phys != null && phys.getValues() != null 
                            && phys.getValues().contains("Visible");
                    pushable = phys != null && phys.getValues() != null 
                            && phys.getValues().contains("Pushable");
                    falling = phys != null && phys.getValues() != null 
                            && phys.getValues().contains("Falling");
                    // An invisible block is drawn as a crossed outline instead of its texture.
                    if (!visible) useShape = true;
                }
                if (opt == null) { useShape = true; }
                else if (visible) {
                    // The image index comes from the blended colour: a red block over a blue one
                    // uses image 6.
                    toDraw = opt.getImage(colorToIndex(col));
                    if (toDraw == null) useShape = true;
                    else g2D.drawImage(toDraw, loc.x, loc.y, null);
                    // A block takes a third of its texture's width and height, e.g. a 96 by 96
                    // image gives 32 by 32; setObjWH(Integer, Integer) makes a new Dimension, so a
                    // shared one is untouched.
                    if (toDraw != null && myType == ObjType.BLOCK) {
                        int w = toDraw.getWidth(null), h =toDraw.getHeight(null);
                        if (w > 0 && h > 0)
                            setObjWH(w/3,h/3);
                    }
                }
                // A texture without an image draws nothing; a block falls back to shapes in its
                // blended colour.
                if (useShape && myType == ObjType.BLOCK) {
                    if (!visible) {
                        oldStroke = g2D.getStroke();
                        g2D.setStroke(new BasicStroke(3.f));
                        g2D.drawRoundRect(loc.x, loc.y, objWH.width , objWH.height, 4, 4);
                        g2D.setStroke(oldStroke);
                        g2D.drawLine(loc.x, loc.y, loc.x + objWH.width, loc.y + objWH.height);
                        g2D.drawLine(loc.x, loc.y + objWH.height, loc.x + objWH.width, loc.y);
                    } else {
                        g2D.fillRoundRect(loc.x, loc.y, objWH.width , objWH.height, 4, 4);
                    }
                }
                // Now for the bonus features!
                if (myType == ObjType.BLOCK && pushable) {
                    // Left-edge triangle pointing left; for loc (0,0) and size 32 by 32, x is
                    // {6,6,0} and y is {10,22,16}.
                    int [] x = { loc.x + objWH.width / 5, loc.x + objWH.width / 5, loc.x};
                    int [] y = { loc.y + objWH.height / 3, loc.y + objWH.height - objWH.height / 3, loc.y + objWH.height / 2};
                    g2D.setColor(Color.black);
                    g2D.fillPolygon(x, y, 3);
                    g2D.setColor(Color.white);
                    g2D.drawPolygon(x, y, 3);
                    // Mirrors across the vertical centre with x' = loc.x + width - (x - loc.x),
                    // giving {26,26,32} for the right-edge triangle.
                    for (int i = 0; i < x.length; ++i) 
                        x[i] = loc.x + objWH.width - (x[i] - loc.x);
                    g2D.setColor(Color.black);
                    g2D.fillPolygon(x, y, 3);
                    g2D.setColor(Color.white);
                    g2D.drawPolygon(x, y, 3);    
                }
                if (myType == ObjType.BLOCK && falling) {
                    // Downward triangle on the bottom edge; for loc (0,0) and size 32 by 32, x is
                    // {10,22,16} and y is {26,26,32}.
                    int[] x = { loc.x + objWH.width / 3, loc.x + objWH.width - objWH.width / 3, loc.x + objWH.width / 2};
                    int[] y = { loc.y + objWH.height - objWH.height / 5, loc.y + objWH.height - objWH.height / 5, loc.y + objWH.height};
                    g2D.setColor(Color.black);
                    g2D.fillPolygon(x, y, 3);
                    g2D.setColor(Color.white);
                    g2D.drawPolygon(x, y, 3);
                }
                break;
            case PLAYER:
                // The player colour comes from the selected label, and "None" maps to black.
                g2D.setColor(stringToColor(getOptionByName("Player Initial Color").getFirstEnabledValue()));
                g2D.fillOval(loc.x, loc.y, objWH.width, objWH.height);
                break;
            case TURRET:
                g2D.setColor(Color.gray);
                g2D.fillOval(loc.x, loc.y, objWH.width, objWH.height);
                g2D.setColor(Color.black);
                g2D.drawOval(loc.x, loc.y, objWH.width, objWH.height);
                g2D.setColor(stringToColor(getOptionByName("Shot Color").getFirstEnabledValue()));
                g2D.fillOval(loc.x + objWH.width / 4, loc.y + objWH.height / 4,
                             objWH.width / 2, objWH.height / 2);
                Option optS, optE, optSt, optB;
                int s, e, st;
                optS = getOptionByName("Angle Start");
                optE = getOptionByName("Arc Length");
                optSt = getOptionByName("Angle Step");
                optB = getOptionByName("Behavior");
                // The arc and ticks are drawn only when all four options exist and the behaviour
                // isn't "Aim at Player".
                if (optS != null && optE != null && optSt != null && optB != null &&
                    !optB.getFirstEnabledValue().equalsIgnoreCase("Aim at Player")) {
                        s = optS.getIntRangeValue(); 
                        e = optE.getIntRangeValue();
                        st = optSt.getIntRangeValue();
                        // The arc's box starts an eighth of the size outside the body and is ten
                        // eighths wide, so the arc rings the turret at 5/8 of its size from the
                        // centre; start and extent are in degrees.
                        g2D.drawArc(loc.x - objWH.width/8, loc.y - objWH.height/8, objWH.width*10/8,objWH.height*10/8, s,e);
                        Point2D.Double c = new Point2D.Double(getCenter().x, getCenter().y);
                        Point2D.Double ps, pe;
                        // The st > 0 test keeps the loop from running forever, since Angle Step
                        // may be 0.
                        if (st > 0 && optB.getFirstEnabledValue().equalsIgnoreCase("Rotating")) {
                            // Ticks run from s to s+e inclusive; s 0, e 360 and st 90 give five
                            // ticks, the last on top of the first.
                            for (int i = s; i <= s+e; i += st) {
                                // Each tick spans from 9/16 of the width to the full width from
                                // the centre, just past the body's half-width radius; degrees
                                // become radians through i/360*2π and are negated.
                                ps = SpalvaEdit.pointInDirection(c, 9*objWH.width/16, -(double)i/360*2*Math.PI);
                                pe = SpalvaEdit.pointInDirection(c, objWH.width, -(double)i/360*2*Math.PI);
                                g2D.drawLine((int)ps.x, (int)ps.y, (int)pe.x, (int)pe.y);
                            }
                        }
                }
                break;
            case STURRET:
                g2D.setColor(Color.gray);
                g2D.fillOval(loc.x, loc.y, objWH.width, objWH.height);
                g2D.setColor(Color.black);
                g2D.drawOval(loc.x, loc.y, objWH.width, objWH.height);
                g2D.setColor(stringToColor(getOptionByName("Shot Color").getFirstEnabledValue()));
                g2D.fillOval(loc.x + objWH.width / 4, loc.y + objWH.height / 4,
                             objWH.width / 2, objWH.height / 2);
                Option optDir = getOptionByName("Shot Directions");
                // getSelectedOptions is null when nothing is ticked, so no lines are drawn then.
                if (optDir != null && optDir.getSelectedOptions() != null) {
                    LinkedList<String> dirs = optDir.getSelectedOptions();
                    Point c = getCenter();
                    // For width 32, each line runs from 18 to 32 pixels from the centre.
                    int srt = 9*objWH.width/16, end = objWH.width;
                    if (dirs.contains("East"))
                        g2D.drawLine(c.x + srt, c.y, c.x + end, c.y);
                    if (dirs.contains("West"))
                        g2D.drawLine(c.x - srt, c.y, c.x - end, c.y);
                    if (dirs.contains("North"))
                        g2D.drawLine(c.x , c.y - srt, c.x, c.y - end);
                    if (dirs.contains("South"))
                        g2D.drawLine(c.x , c.y + srt, c.x, c.y + end);
                }
                break;
            case PATH_NODE:
                g2D.setColor(Color.blue);
                // A dot half the cell size, centred in the node's cell.
                g2D.fillOval(loc.x + objWH.width / 4, loc.y + objWH.height / 4,
                             objWH.width / 2, objWH.height / 2);
                break;
            case FLYING:
                g2D.setColor(Color.black);
                boolean hasPath = false;
                // hasPath is true only when the Path option holds at least one node, since
                // getPathNodes returns null for an empty set.
                opt = getOptionByName("Path");
                if (opt != null)
                    if (opt.getPathNodes() != null)
                        hasPath = true;
                if (hasPath) {
                    int x = loc.x + objWH.width / 2,
                        y = loc.y + objWH.height / 2,
                        newx, newy;
                    // Segments go from node to node in the set's insertion order, then a last one
                    // returns to the enemy, closing the loop.
                    for (GameObject nd : opt.getPathNodes()) {
                        newx = nd.getLoc().x + nd.getObjWH().width / 2;
                        newy = nd.getLoc().y + nd.getObjWH().height / 2;
                        drawArrowLine(hWnd, g2D, x, y, newx, newy);
                        x = newx; y = newy;
                    }
                    drawArrowLine(hWnd, g2D, x, y, loc.x + objWH.width / 2, loc.y + objWH.height / 2);
                }
                // Flying enemies also get the enemy sprite
            case PATROL:
                Image [] spirit = hWnd.getTextureLibrary().getImgsFromURI("spirit");
                // Sprite chosen by colour: black 0, red 1, green 2, blue 3; the clamp and length
                // check keep the index inside the array.
                int index = colorToIndex(stringToColor(getOptionByName("Color").getFirstEnabledValue()));
                if (index < 0) index = 0;
                if (index > 3) index = 3;
                if (index < spirit.length)
                    g2D.drawImage(spirit[index], loc.x, loc.y, null);
                break;
        }
    }
    
    /**
     * Draws a line from (x,y) to (newx,newy) with a filled arrowhead. The tip is set a quarter
     * cell width from (newx,newy) in direction dirTo + π, and the two barbs sit 8 pixels further
     * on, at 0.6 radians either side of that direction.
     */
    private void drawArrowLine(SpalvaEdit hWnd, Graphics2D g2D, int x, int y, int newx, int newy) {
        double spread = 0.6;
        double dirTo = SpalvaEdit.directionToPoint(new Point2D.Double(x,y), new Point2D.Double(newx, newy));
        Point2D.Double endpt = SpalvaEdit.pointInDirection(new Point2D.Double(newx, newy), hWnd.getGridCellWH().width/4, dirTo + Math.PI);
        Point2D.Double pa1 = SpalvaEdit.pointInDirection(endpt,8, dirTo + Math.PI + spread),
                       pa2 = SpalvaEdit.pointInDirection(endpt, 8, dirTo + Math.PI - spread);
        g2D.drawLine(x,y,newx,newy);
        Polygon tri = new Polygon();
        tri.addPoint((int)endpt.x, (int)endpt.y);
        tri.addPoint((int)pa1.x, (int)pa1.y);
        tri.addPoint((int)pa2.x, (int)pa2.y);
        g2D.fillPolygon(tri);
    }
    
    /**
     * Marks a selected object with corner circles 4 pixels across, a blue frame one pixel outside
     * the bounds and, with alpha on, a translucent fill; loc and objWH must be set.
     */
    public void drawSelection(Graphics g2D, boolean useAlpha) {
        Rectangle myRect = new Rectangle(loc,objWH);

        //Draw small circles on the corners of the object
        int rad = 2;
        if (useAlpha) g2D.setColor(new Color(0,0,0,128));
        else g2D.setColor(new Color(0,0,0));
        g2D.drawOval(myRect.x - rad, myRect.y - rad, rad*2, rad*2);
        g2D.drawOval(myRect.x + myRect.width - rad, myRect.y - rad, rad*2, rad*2);
        g2D.drawOval(myRect.x + myRect.width - rad, myRect.y + myRect.height - rad, rad*2, rad*2);
        g2D.drawOval(myRect.x - rad, myRect.y + myRect.height - rad, rad*2, rad*2);
        
        if (useAlpha) g2D.setColor(new Color(0,138,255,128));   //Highlighter blue
        else g2D.setColor(new Color(0,138,255));   //Highlighter blue
        g2D.drawRect(myRect.x - 1, myRect.y - 1, myRect.width + 1, myRect.height + 1);
        if (useAlpha) {
            g2D.setColor(new Color(100,175,200,128));
            g2D.fillRect(myRect.x, myRect.y, myRect.width, myRect.height);
        }
    }
    
    /**
     * Draws the overview map, scaling position and size by sf: with sf 0.1, a 32 by 32 block at
     * (320,160) becomes a 3 by 3 rectangle at (32,16). Locations, path nodes and enemies are not
     * drawn.
     */
    public void drawMini(Graphics2D g2D, double sf, SpalvaEdit hWnd) {
        Color blended;
        switch (myType) {
            case BLOCK:
                blended = getBlockColor(hWnd);
                g2D.setColor(blended);
                g2D.fillRect((int)(sf*loc.x), (int)(sf*loc.y), (int)(sf*objWH.width), (int)(sf*objWH.height));
                break;
            case PLAYER:
                g2D.setColor(stringToColor(getOptionByName("Player Initial Color").getFirstEnabledValue()));
                g2D.fillRect((int)(sf*loc.x), (int)(sf*loc.y), (int)(sf*objWH.width), (int)(sf*objWH.height));
                break;
            case TURRET:
            case STURRET:
                g2D.setColor(Color.gray);
                g2D.fillRect((int)(sf*loc.x), (int)(sf*loc.y), (int)(sf*objWH.width), (int)(sf*objWH.height));
                break;
            case TEXTURE:
                g2D.setColor(Color.LIGHT_GRAY);
                g2D.fillRect((int)(sf*loc.x), (int)(sf*loc.y), (int)(sf*objWH.width), (int)(sf*objWH.height));
                break;
            default:
                break;
        }
    }
    
    @Override
    public String toString() {
        Option img;
        switch (myType) {
            case LOCATION:
                // Falls back to "Location" when there is no Name option or its text is null.
                return (getOptionByName("Name") != null && getOptionByName("Name").getTextValue() != null) ? 
                        getOptionByName("Name").getTextValue() : "Location";
            case BLOCK:
            case PLAYER:
            case TURRET:
            case STURRET:
            case PATH_NODE:
            case PATROL:
            case FLYING:
                return myType.toString();
            case TEXTURE:
                img = getOptionByName("Texture");
                // A texture is named by its file name without folders.
                if (img != null) 
                    return img.getRelativeFilename();
                else return "";
            default:
                return "";
        }
    }
    
    /**
     * Like toString, except that a texture gives its full stored path.
     */
    public String getFullName() {
        Option img;
        if (myType == ObjType.TEXTURE) {
            img = getOptionByName("Texture");
            if (img != null)
                return img.getFullFilename();
            else return "";
        }
        return toString();
    }
    
    /*******************************************************************************************
    ***  SETTINGS MENU ENTRY: Class that stores a single setting of an object.               ***
    *******************************************************************************************/
    static class Option {
        public enum OptType { INT_RANGE, DOUBLE_RANGE, CHECKBOX_SET, RADIOBOX_SET, IMAGE, PATH, TEXT };

        private String name;
        private String fn = "";
        private String text = "";
        private OptType myType;
        /**
         * Range bounds, step and current value for INT_RANGE; charLim is the TEXT limit, 256
         * unless the TEXT constructor sets it.
         */
        private int irStart = 0, irEnd = 0, irStep = 0, irVal = 0, charLim = 256;
        private double dbStart = 0, dbEnd = 0, dbStep = 0, dbVal = 0;
        private Image[] imgs;
        /**
         * Maps each label to on or off for CHECKBOX_SET and RADIOBOX_SET; insertion order is
         * display order and decides which label getFirstEnabledValue returns.
         */
        private LinkedHashMap<String,Boolean> textOpts;
        /**
         * Path nodes in route order.
         */
        private LinkedHashSet<GameObject> pathNodes;
        
        public Option(String nm, int start, int end, int step, int val) {
            name = nm;
            myType = OptType.INT_RANGE;
            irStart = start;
            irEnd = end;
            irStep = step;
            irVal = val;
        }
        public Option(String nm, double start, double end, double step, double val) {
            name = nm;
            myType = OptType.DOUBLE_RANGE;
            dbStart = start;
            dbEnd = end;
            dbStep = step;
            dbVal = val;
        }
        /**
         * The map is kept, not copied, so later changes made through it reach the option.
         */
        public Option(String nm, OptType opt, LinkedHashMap<String,Boolean> lstOpts) {
            name = nm;
            myType = opt;
            textOpts = lstOpts;
        }
        public Option(String nm, String file, Image []img) {
            myType = OptType.IMAGE;
            name = nm;
            fn = file;
            imgs = img;
        }
        /**
         * A null set starts empty.
         */
        public Option(String nm, LinkedHashSet<GameObject> nodes) {
            myType = OptType.PATH;
            name = nm;
            if (nodes == null) pathNodes = new LinkedHashSet<>();
            else pathNodes = nodes;
        }
        public Option(String nm, String value, int maxChar) {
            myType = OptType.TEXT;
            name = nm;
            text = value;
            charLim = maxChar;
        }
        
        @Override
        public Option clone() {
            LinkedHashMap<String, Boolean> newOpts;
            String key;
            Iterator<String> oIt;
            switch (myType) {
                case INT_RANGE:
                    return new Option(new String(name), irStart, irEnd, irStep,irVal);
                case DOUBLE_RANGE:
                    return new Option(new String(name), dbStart, dbEnd, dbStep, dbVal);
                case CHECKBOX_SET:
                case RADIOBOX_SET:
                    newOpts = new LinkedHashMap<>();
                    oIt = textOpts.keySet().iterator();
                    while (oIt.hasNext()) {
                        key = oIt.next();
                        newOpts.put(new String(key), new Boolean(textOpts.get(key)));
                    }
                    return new Option(new String(name), myType, newOpts);
                case IMAGE:
                    return new Option(new String(name), new String(fn), imgs);
                case PATH:
                    // Path nodes are copied deeply, each at its node's location, and the copies
                    // join the new option through setPathParent.
                    if (pathNodes == null || pathNodes.isEmpty()) 
                        return new Option(new String(name), null);
                    Option newPath = new Option(new String(name), null);
                    for (GameObject nd : pathNodes) {
                        if (nd.getType() == ObjType.PATH_NODE) {
                            GameObject newNd = nd.deepClone();
                            // A fresh Point, so moving the copied node doesn't move the original.
                            newNd.setLoc(new Point(nd.getLoc()));
                            newNd.setPathParent(newPath);
                        }
                    }
                    return newPath;
                case TEXT:
                    return new Option(new String(name), new String(text), charLim);
            }
        return null;
        }
        
        /**
         * Ignores anything that isn't a PATH_NODE and any option that isn't a PATH; a node already
         * in the set keeps its place.
         */
        public void addNode(GameObject nd) {
            if (nd.getType() == ObjType.PATH_NODE && myType == OptType.PATH) {
                if (pathNodes == null) pathNodes = new LinkedHashSet<>();
                pathNodes.add(nd);
            }
        }
        
        public void remNode(GameObject nd) {
            if (nd.getType() == ObjType.PATH_NODE && myType == OptType.PATH) {
                if (pathNodes == null) return;
                pathNodes.remove(nd);
            }
        }
        
        public OptType getType() { return myType; }
        public String getName() { return name; }
        public OptType getOptType() { return myType; }
        public int getIntRangeStart() { return irStart; }
        public int getIntRangeEnd() { return irEnd; }
        public int getIntRangeStep() { return irStep; }
        public int getIntRangeValue() { return irVal; }
        public double getDoubleRangeStart() { return dbStart; }
        public double getDoubleRangeEnd() { return dbEnd; }
        public double getDoubleRangeStep() { return dbStep; }
        public double getDoubleRangeValue() { return dbVal; }
        public LinkedHashMap<String, Boolean> getLabels() { return textOpts; }
        /**
         * Strips everything through the last slash or backslash: "tex/walls/brick.png" gives
         * "brick.png".
         */
        public String getRelativeFilename() { return fn.replaceAll("(.*\\/)|(.*\\\\)", ""); }
        public String getFullFilename() { return fn; }
        public Image getImage(int i) { 
            if (imgs == null) return null;
            // An index past the end of the array gives null rather than an exception.
            if (imgs.length > i) return imgs[i];
            return null;
        }
        public Collection<String> getOptions() { return textOpts.keySet(); }
        public String getTextValue() { return text; }
        public int getCharLimit() { return charLim; }
        /**
         * Returns the first label set to true in insertion order, or null when none is.
         */
        public String getFirstEnabledValue() { 
            Iterator<String> oIt = textOpts.keySet().iterator();
            String key;
            while (oIt.hasNext()) {
                key = oIt.next();
                if (textOpts.get(key)) return key;
            }
            return null;
        }
        
        /**
         * Returns the true labels in order, or null rather than an empty list when none are.
         */
        public LinkedList<String> getSelectedOptions() { 
            Iterator<String> oIt = textOpts.keySet().iterator();
            LinkedList<String> ret = new LinkedList<>();
            String key;
            boolean added = false;
            while (oIt.hasNext()) {
                key = oIt.next();
                if (textOpts.get(key)){
                    ret.add(key);
                    added = true;
                }
            }
            if (added) return ret;
            return null;
        }

        public LinkedHashSet<GameObject> getPathNodes() { 
            // Gives null both for a non-path option and for an empty path.
            if (myType != OptType.PATH || pathNodes == null || pathNodes.size() == 0) return null;
            return pathNodes; 
        }
        
        /**
         * Gives the current value in string form, the same form setValues reads back: INT_RANGE 5
         * gives "5", DOUBLE_RANGE 5 gives "5.0", and a path gives one "x,y" per node.
         */
        public LinkedList<String> getValues() {
            switch (myType) {
                case INT_RANGE:
                    LinkedList<String> retIr = new LinkedList<>();
                    retIr.add(getIntRangeValue()+"");
                    return retIr;
                case DOUBLE_RANGE:
                    LinkedList<String> retDr = new LinkedList<>();
                    retDr.add(getDoubleRangeValue()+"");
                    return retDr;
                case CHECKBOX_SET:
                    return getSelectedOptions();
                case RADIOBOX_SET:
                    String txt = getFirstEnabledValue();
                    if (txt == null) return null;
                    LinkedList<String> retCb = new LinkedList<>();
                    retCb.add(txt);
                    return retCb;
                case IMAGE:
                    LinkedList<String> retIm = new LinkedList<>();
                    retIm.add(fn);
                    return retIm;
                case PATH:
                    if (pathNodes == null || pathNodes.isEmpty()) return null;
                    LinkedList<String> retPt = new LinkedList<>();
                    for (GameObject obj : pathNodes) {
                        if (obj.getType() == ObjType.PATH_NODE)
                            retPt.add(obj.getLoc().x + "," + obj.getLoc().y);
                    }
                    return retPt;
                case TEXT:
                    LinkedList<String> retTx = new LinkedList<>();
                    retTx.add(text);
                    return retTx;
            }   
            return null;
        }

        public void setValue(int val) { irVal = val; }
        public void setValue(double val) { dbVal = val; }
        
        public void setValue(String val) { text = val; }
        
        /**
         * With unique true every label is cleared first, giving radio behaviour; a label not yet
         * in the map is added at the end.
         */
        public void setValue(String str, boolean onoff, boolean unique) {
            if (unique) {
                Iterator<String> kIt = textOpts.keySet().iterator();
                while (kIt.hasNext())
                    textOpts.put(kIt.next(), false);
            }
            textOpts.put(str, onoff);
        }

        /**
         * Does nothing unless this is an IMAGE option.
         */
        public void setValue(String uri, Image []im) {
            if (myType != OptType.IMAGE) return;
            fn = uri;
            imgs = im;
        }

        /**
         * Parses and stores string values by type and returns whether they were accepted; an empty
         * list is rejected with nothing changed.
         */
        public boolean setValues(LinkedList<String> vals, TextureLibrary tex) {
            String[] tokens; int x, y;
            if (vals.isEmpty()) return false;
            switch (myType) {
                case INT_RANGE:
                    try
                    {
                        setValue(Integer.parseInt(vals.get(0)));
                    } catch(NumberFormatException e)
                    {
                        return false;
                    }  return true;
                case DOUBLE_RANGE:
                    try
                    {
                        setValue(Double.parseDouble(vals.get(0)));
                    } catch(NumberFormatException e) 
                    {
                        return false;
                    }  return true;
                case CHECKBOX_SET:
                    // Only switches labels on, so ticks already set stay.
                    for (String opt : vals) {
                        setValue(opt, true, false);   
                    }
                    return true;
                case RADIOBOX_SET:
                    // Only the first string is used; the others are ignored.
                    setValue(vals.get(0), true, true);
                    return true;
                case IMAGE:
                    // Each value replaces the last, so only the final one stays, and an empty name
                    // clears the images. When the library has no images for a name, false is
                    // returned after fn already holds that name.
                    for (String opt : vals) {
                        fn = opt.trim();
                        if (fn.equals("")) imgs = null;
                        else {
                            imgs = tex.getImgsFromURI(opt);
                            if (imgs == null)
                                return false;
                        }
                    }    
                    return true;
                case PATH:
                    // Every value is parsed before any node is made, so one bad entry returns
                    // false and adds no nodes.
                    LinkedList<Point> newPathNodes = new LinkedList<>();
                    for (String opt : vals) {
                        // Splits at the first comma only: "64,32" gives 64 and 32, while "64" has
                        // no second token and fails.
                        tokens = opt.split(",",2);
                        x = 0;
                        y = 0;
                        try
                        {
                            x = Integer.parseInt(tokens[0]);
                            y = Integer.parseInt(tokens[1]);
                        } catch(Exception e) 
                        {
                            return false;
                        }  
                        newPathNodes.add(new Point(x,y));
                    }   
                    // New nodes are appended after any nodes the path already holds.
                    for (Point addPt : newPathNodes) {
                        GameObject ret = GameObject.getDefaultPathNode(this, true, tex.getHWnd());
                        ret.setLoc(addPt);
                    }
                    return true;
                case TEXT:
                    text = vals.get(0);
                    return true;
            }   
            return false;
        }
        
        /**
         * Checks a single string the way setValues would accept it, without changing anything.
         */
        public boolean isValidOption(String opt, TextureLibrary tex) {
            String[] tokens;
            switch (myType) {
                case INT_RANGE:
                    try
                    {
                        Integer.parseInt(opt);
                    } catch(NumberFormatException e) 
                    {
                        return false;
                    }  return true;
                case DOUBLE_RANGE:
                    try
                    {
                        Double.parseDouble(opt);
                    } catch(NumberFormatException e) 
                    {
                        return false;
                    }  return true;
                case CHECKBOX_SET:
                    return (textOpts.containsKey(opt));
                case RADIOBOX_SET:
                    return (textOpts.containsKey(opt));
                case IMAGE:
                    // An empty name is valid, matching setValues, where it clears the images.
                    return (tex.getImgsFromURI(opt) != null || opt.equals(""));
                case PATH:
                    tokens = opt.split(",",2);
                    try
                    {
                        Integer.parseInt(tokens[0]);
                        Integer.parseInt(tokens[1]);
                    } catch(Exception e) 
                    {
                        return false;
                    }  return true; 
                case TEXT:
                    return true;
            }   
            return false;
        }
        
        /**
         * Pulls "x,y" pairs from tag text such as 64,32 inside a node tag; returns null if any tag
         * text lacks a comma or holds a non-integer, and an empty list when there are no tags.
         */
        private LinkedList<Point> parsePathXML(String xml) {
            LinkedList<Point> ret = new LinkedList<>();
            Pattern extractTag = Pattern.compile("<(.*)>(.*?)(<\\/\\1>)",Pattern.CASE_INSENSITIVE);
            Matcher tagIt = extractTag.matcher(xml);
            while (tagIt.find()) {
                String txt = tagIt.group(2);
                if (!txt.contains(","))
                    return null;
                String  tokens[] = txt.split(",",2);
                try
                {
                    int x = Integer.parseInt(tokens[0]);
                    int y = Integer.parseInt(tokens[1]);
                    ret.add(new Point(x,y));
                } catch(Exception e) 
                {
                    return null;
                }
            }
            return ret;
        }
    }
}
