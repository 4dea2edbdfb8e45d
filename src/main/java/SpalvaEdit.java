import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**From a programming standpoint, almost everything in this class assumes that the user will never pick anything but filled whole-numbers for the editable values of a level.
 */

public class SpalvaEdit extends JFrame
{
	public enum Action
	{
		//FILE
		NEW,
		SAVE,
		SAVE_AS,
		LOAD,
		EXIT,
		//EDIT
		CLEAR_MAP,
		SHOW_SETTINGS,
		SHOW_ABOUT,
		REPAINT_CANVAS,
		SHOW_HELP,
		SHOW_TRIGGERS
		
	}
	
	/**The height and width of a snap-to-grid cell.
	 */
	private Dimension gridCellWH = new Dimension(25, 25);
	/**Width and height of a room. This represents the display area in-game.
	 */
	public final Dimension roomWH = new Dimension(1600, 1200);
	
	/**Maximum # of rooms wide/tall that a level can be.*/
	private final Dimension levelMaxSize = new Dimension(10, 10);
	/**Maximum # cells wide/tall that a room can be.*/
	private final Dimension roomMaxSize = new Dimension(70, 70);
	/**Minimum # cells wide/tall that a room can be.*/
	private final Dimension roomMinSize = new Dimension(10, 10);
	
	private final String FILE_SUFFIX = "slv";
	
	private final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	
	private final double MIN_GRAVITY = 0.01;
	private final double MAX_GRAVITY = 0.98;
	private double gravity = 0.5;
	
	/**Width and height of the level. Must be a multiple of roomWH.**/
	private Dimension levelWH = new Dimension(roomWH.width *2, roomWH.height *2);
	private Dimension winIniWH = new Dimension(780, 570); //780 x 570;
	private Dimension winMinWH = new Dimension(300, 300); 
	
	//Level Background
	private Image background = null;
	private String bgrndURI = null;
	
	//COMPONENTS
	private EditorCanvas canvas;
	private JScrollPane canvasContainer;
	private JSplitPane canvasAndTools;
	private EditorToolbar toolbar;
	private JMenuBar menuBar;
	private HotkeyListener hkl = null;
	private OptionListener oL = new OptionListener(this);
	private SettingsWindow settingWnd;
	private JFileChooser fc = new JFileChooser();
	private TextureLibrary texLib;
	
	//Filter menu items:
	private JCheckBoxMenuItem fl, fr, fg, fb;
	
	//TRIGGER DATABASE
	private TriggerDB tdb;
	
	//WINDOWS
	private HelpWindows hlpWnd;
	
	class ObjectContainer
	{
		SpalvaEdit hWnd = null;
		/**Container of resources.*/
		private HashMap<Point, LinkedHashSet<GameObject>> objects;
		/**Container of textures, keyed by depth.*/
		private TreeMap<Integer, LinkedHashSet<GameObject>> textures;
		private HashMap<Point, LinkedHashSet<GameObject>> pathNodes;
		private TreeMap<Long, GameObject> locations;

		public ObjectContainer(SpalvaEdit parent)
		{
			hWnd = parent;
			objects = new HashMap<Point, LinkedHashSet<GameObject>>();
			textures = new TreeMap<Integer, LinkedHashSet<GameObject>>();
			pathNodes = new HashMap<Point, LinkedHashSet<GameObject>>();
			locations = new TreeMap<Long, GameObject>();
		}
		//UTILITY FUNCTIONS
		private <A, B> void safeIns(AbstractMap<A, LinkedHashSet<B>> map, A key, B val)
		{
			if(map.get(key) == null)
				map.put(key, new LinkedHashSet<B>());
			map.get(key).add(val);
		}
		
		/**
		 * Leaves an empty set in the map instead of removing the key, so readers must allow for
		 * empty sets.
		 */
		private <A, B, C extends Collection<B>> void safeRem(AbstractMap<A, C> map, A key, B val)
		{
			if(map.get(key) != null)
				map.get(key).remove(val);
		}
		/**Generates a depth integer for a given point.*/
		public Integer getDepth(Point p)
		{
			// Row-major index over the largest possible level, in cells. With the defaults the row
			// stride is 10 * 70 = 700, so the point (50, 25) gives 1 * 700 + 2 = 702. Because
			// textures is a TreeMap, textures are iterated in ascending depth order.
			return (p.y / gridCellWH.height * (levelMaxSize.width * roomMaxSize.width) + p.x / gridCellWH.width);
		}
		/**Puts a GameObject into this container.*/
		public void put(GameObject o)
		{
			final Point l = snapToGrid(o.getLoc());
			if(o.getType() == GameObject.ObjType.TEXTURE)
				safeIns(textures, getDepth(l), o);
			else if(o.getType() == GameObject.ObjType.PATH_NODE)
				safeIns(pathNodes, o.getLoc(), o);
			else if(o.getType() == GameObject.ObjType.LOCATION)
			{
				// An ID of -1 marks a location that has no ID yet. An existing ID is kept as it
				// is, and a second location with the same ID replaces the first one in the map.
				if(o.getLocID() == -1)
					o.setID(getNextLocID());
				locations.put(o.getLocID(), o);
				
				tdb.refreshTriggers(hWnd);
			}
			else
				safeIns(objects, l, o);
		}
		/**Returns the next available location ID.*/
		private long getNextLocID()
		{
			// locations is a TreeMap, so its keys come out in ascending order and the first gap is
			// the lowest unused non-negative ID. For example, keys {0, 1, 3} give 2, no keys give
			// 0, and keys starting at 1 give 0.
			long nextID = 0;
			for(Long lng : locations.keySet())
			{
				if(lng!=nextID) break;
				nextID++;
			}
			return nextID;
		}
		/**Deletes a GameObject from this container.*/
		public void remove(GameObject o)
		{
			final Point l = snapToGrid(o.getLoc());
			o.destructor(hWnd);			
			if(o.getType() == GameObject.ObjType.TEXTURE)
				safeRem(textures, getDepth(l), o);
			else if(o.getType() == GameObject.ObjType.PATH_NODE)
				safeRem(pathNodes, o.getLoc(), o);
			else if(o.getType() == GameObject.ObjType.LOCATION)
			{
				locations.remove(o.getLocID());
				tdb.refreshTriggers(hWnd);
			}
			else
				safeRem(objects, l, o);
		}
		
		public void moveObject(GameObject o, Point p)
		{
			// Removal has to happen before setLoc. The old bucket is found by the old location, or
			// by its depth for textures, and after the move that key no longer leads to the
			// object. Unlike remove(), this neither calls destructor nor refreshes triggers here,
			// because the object stays in the level; put() refreshes triggers again for locations.
			final Point l = snapToGrid(o.getLoc());
			//delete:
			if(o.getType() == GameObject.ObjType.TEXTURE)
				safeRem(textures, getDepth(l), o);
			else if(o.getType() == GameObject.ObjType.PATH_NODE)
				safeRem(pathNodes, o.getLoc(), o);
			else if(o.getType() == GameObject.ObjType.LOCATION)
				locations.remove(o.getLocID());
			else
				safeRem(objects, l, o);
			//move:
			o.setLoc(p);
			//insert:
			put(o);
		}
		/**Returns a list of all GameObjects*/
		public Collection<GameObject> getAllObjects()
		{
			Collection<GameObject> ret = new LinkedList<GameObject>();
			for(HashSet<GameObject> s : textures.values())
				ret.addAll(s);
			for(HashSet<GameObject> s : objects.values())
				ret.addAll(s);
			for(HashSet<GameObject> s : pathNodes.values())
				ret.addAll(s);
			ret.addAll(locations.values());
			return ret;
		}
		
		public int numObjAtLoc(Point pt)
		{
			final Point l = snapToGrid(pt);
			Integer i = getDepth(l);
			// Locations are not counted, and empty sets left behind by safeRem count as 0.
			int obj = (objects.get(l) == null) ? 0 : objects.get(l).size();
			int tex = (textures.get(i) == null) ? 0 : textures.get(i).size();
			int nod = (pathNodes.get(l) == null) ? 0 : pathNodes.get(l).size();
			
			return obj + tex + nod;
		}
		
		public LinkedHashSet<GameObject> getObjectsAtLoc(Point pt)
		{
			LinkedHashSet<GameObject> ret = new LinkedHashSet<GameObject>();
			final Point l = snapToGrid(pt);
			Integer i = getDepth(l);
			// Covers textures and normal objects only; path nodes and locations are excluded.
			if(textures.get(i) != null)
				ret.addAll(textures.get(i));
			if(objects.get(l) != null)
				ret.addAll(objects.get(l));
			return ret;
		}
		
		public LinkedHashSet<GameObject> getNormalObjectsAtLoc(Point pt)
		{
			final Point l = snapToGrid(pt);
			// Returns the live set, not a copy, so changing it changes the container.
			if(objects.get(l) != null)
				return objects.get(l);
			return new LinkedHashSet<GameObject>();
		}
		
		public GameObject getForemostObjectAtLoc(Point pt, SpalvaEdit hWnd)
		{
			//Later categories take precedence: textures, objects, path nodes, then locations.
			GameObject ret = null;
			GameObject retT = null;
			retT = getForemostGenericAtLoc(textures, pt, hWnd);
			if(retT != null)
				ret = retT;
			retT = getForemostGenericAtLoc(objects, pt, hWnd);
			if(retT != null)
				ret = retT;
			retT = getForemostGenericAtLoc(pathNodes, pt, hWnd);
			if(retT != null)
				ret = retT;
			retT = getForemostLocationAtLoc(pt, hWnd);
			if(retT != null)
				ret = retT;
			
			return ret;
		}
		
		public GameObject getForemostPathNodeAtLoc(Point pt, SpalvaEdit hWnd)
		{
			return getForemostGenericAtLoc(pathNodes, pt, hWnd);
		}
		
		public GameObject getForemostLocationAtLoc(Point pt, SpalvaEdit hWnd)
		{
			GameObject ret = null;
			for(GameObject obj : locations.values())
			{
				final Rectangle r = new Rectangle(obj.getLoc(), obj.getObjWH());
				if(r.contains(pt) && !hWnd.isFiltered(obj))
					ret = obj;
			}
			return ret;
		}
		
		private <A> GameObject getForemostGenericAtLoc(AbstractMap<A, LinkedHashSet<GameObject>> col, Point pt, SpalvaEdit hWnd)
		{
			GameObject ret = null;
			for(LinkedHashSet<GameObject> set : col.values())
			{
				for(GameObject obj : set)
				{
					final Rectangle r = new Rectangle(obj.getLoc(), obj.getObjWH());
					if(r.contains(pt) && !hWnd.isFiltered(obj))
						ret = obj;
				}
			}
			return ret;
		}
		
		public AbstractMap<Long, GameObject> getLocations()
		{
			// The live map; changes made through it change the container.
			return locations;
		}
		
		public void clear()
		{
			objects.clear();
			textures.clear();
			pathNodes.clear();
			locations.clear();
		}
	}
	
	/**Currently selected objects.*/
	private HashSet<GameObject> selected = new HashSet<GameObject>();
	private HashSet<GameObject> selectedInter = null;
	/**Offsets of the selected objects relative to the move origin.*/
	private HashMap<GameObject, Point> selMove = new HashMap<GameObject, Point>();
	
	private boolean useAlpha = true;
	private boolean drawBgrnd = true;
	
	/**Represents the current level loaded.*/
	private File curFile = null;
	/**Represents if anything has been changed since the last save.*/
	private boolean hasChanged = false;
	
	/**Holds references to all editor resources.*/
	private ObjectContainer objects;
	private final String TITLE = "GamutEditor";
	
	public static void main(String[] args)
	{
		new SpalvaEdit();
	}
	
	//Standard utility functions:
	/**Returns a rectangle from two points.*/
	public static Rectangle makeRectangle(Point p1, Point p2)
	{
		// Either corner order works: (10, 40) and (30, 20) give x 10, y 20, width 20, height 20.
		int x = Math.min(p1.x, p2.x);
		int y = Math.min(p1.y, p2.y);
		int w = Math.abs(p1.x - p2.x);
		int h = Math.abs(p1.y - p2.y);
		return new Rectangle(x, y, w, h);
	}
	
	public static int countLines(File f) throws IOException
	{
	    InputStream is = new BufferedInputStream(new FileInputStream(f));
	    byte[] c = new byte[1024];
	    int count = 0;
	    int readChars = 0;
	    while ((readChars = is.read(c)) != -1) {
	        for (int i = 0; i < readChars; ++i) {
	            if (c[i] == '\n')
	                ++count;
	        }
	    }
	    is.close();
	    return count;
	}
	
	public static String getExt(File f)
	{
		// Without a dot, lastIndexOf gives -1 and the whole name is returned. For example
		// "a.b.slv" gives "slv" and "level" gives "level".
		int pos = f.getName().lastIndexOf('.');
		return f.getName().substring(pos + 1);
	}
	
	public static void setFullWidth(SpringLayout l, Component c1, Component c2)
	{
		l.putConstraint(SpringLayout.WEST, c1, 0, SpringLayout.WEST, c2);
		l.putConstraint(SpringLayout.EAST, c1, 0, SpringLayout.EAST, c2);
	}
	
	public static double directionToPoint(Point2D.Double from, Point2D.Double to)
	{
		double dx = to.x - from.x;
		double dy = to.y - from.y;
		double y = 0.0d;
		
		//Do a couple of sanity checks:
		if(dy == 0.0d && dx < 0.0d) return Math.PI; //point is directly to the left
		if(dx != 0.0d)
			y = Math.atan(dy/dx);
		else
			y = Math.PI/2.0d;
		
		// Maps atan's range (-π/2, π/2) onto [0, 2π) in screen coordinates, with y growing
		// downward. (1, -1) gives -π/4, then 3π/4, then 7π/4. dx = 0 with dy < 0 gives 3π/2.
		// Identical points give π/2. The result matches the cos/sin convention of
		// pointInDirection.
		if(y < 0.0d) y += Math.PI;
		if(dy < 0.0d)
			y += Math.PI;
		
		return y;
	}
	
	public static Point2D.Double pointInDirection(Point2D.Double p, double dist, double direction)
	{
		return new Point2D.Double(p.x + dist * Math.cos(direction), p.y + dist * Math.sin(direction));
	}
	
	public static String toUnix(String uri)
	{
		// The regex "\\\\" matches one literal backslash.
		return uri.replaceAll("\\\\", "/");
	}
	
	/**A handy shortcut for setting up a JTextArea to work as a JLabel.*/
	public static void setupTxtAreaDisplay(JTextArea txt, Font fUse)
	{
		txt.setBorder(null);
		txt.setOpaque(false);
		txt.setEditable(false);
		txt.setLineWrap(true);
		txt.setWrapStyleWord(true);
		txt.setFont(fUse);
		txt.enableInputMethods(false);
	}
	
	/**Snaps a Point to the nearest grid position defined by gridCellWH.
	 * @return The snapped point.
	 */
	public Point snapToGrid(Point p)
	{
		// Modifies the Point passed in and returns that same object, so a caller that needs the
		// original coordinates must pass a copy. Integer division truncates toward zero: with
		// 25-pixel cells, 49 becomes 25, and -10 becomes 0 rather than -25.
		p.x = p.x/gridCellWH.width*gridCellWH.width;
		p.y = p.y/gridCellWH.height*gridCellWH.height;
		return p;
	}
	
	/**Checks if it's ok to add a certain GameObject at a location.
	 * @param disinclude Object collection to ignore when checking for intersections.
	 * @return Whether it's ok to add <i>toMove</i> at <i>loc</i>.
	 */
	private boolean validPosition(GameObject toMove, Point loc, Collection<GameObject> disinclude)
	{
		if(toMove.getType() != GameObject.ObjType.TEXTURE && toMove.getType() != GameObject.ObjType.PATH_NODE)
		{
			final Collection<GameObject> objs = objects.getNormalObjectsAtLoc(loc);
			// Block rules: any non-block already there rejects the move. A Black block already
			// there rejects it. A block of the same color rejects it. A new Black block must be
			// alone at the cell. Objects in disinclude are ignored throughout.
			if(toMove.getType() == GameObject.ObjType.BLOCK)
			{
				//Handle blocks differently: BLACK blocks MUST be put alone, and blocks of the same color cannot overlap.
				final String newCol = toMove.getOptionByName("Color").getFirstEnabledValue();
				int collideObjs = 0;
				for(GameObject obj : objs)
				{
					if(disinclude != null && disinclude.contains(obj)) continue;
					collideObjs++;
					//If an object is NOT a block, it's automatically bad:
					if(obj.getType() != GameObject.ObjType.BLOCK) return false;
					final String chkCol = obj.getOptionByName("Color").getFirstEnabledValue();
					if(chkCol.equalsIgnoreCase("Black")) return false;
					else if(newCol.equalsIgnoreCase(chkCol)) return false;
				}
				if(newCol.equalsIgnoreCase("Black"))
					//If it is black, we have to make sure we're not overlapping:
					if(collideObjs > 0) return false;
			}
			else
			{
				// Other normal objects need the cell to be empty, apart from objects in
				// disinclude.
				int union = 0;
				if(disinclude != null)
					for(GameObject obj : disinclude)
					{
						if(objs.contains(obj))
							union++;
					}
				if(objs.size() - union > 0) return false;
			}
		}
		else //Textures and path nodes are only rejected if an object with the same full name exists at loc:
			if(objects.getObjectsAtLoc(loc) != null)
				for(GameObject obj : objects.getObjectsAtLoc(loc))
					if(obj.getFullName().equalsIgnoreCase(toMove.getFullName()))
						return false;
		// The bounds check uses the half-open range [0, levelWH), so a point exactly at the level
		// width or height is outside.
		if(loc.x >= 0 && loc.y >= 0 && loc.x < levelWH.width && loc.y < levelWH.height) return true;
		return false;
	}
	
    public SpalvaEdit()
    {
    	super("");
    	//Check for look and feel:
    	try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Error: Could not set native look and feel.", "Error", JOptionPane.ERROR_MESSAGE);
		};
    	
		//LISTENERS
		hkl = new HotkeyListener();
		
		//EDITOR DATA MODELS:
		objects = new ObjectContainer(this);
		texLib = new TextureLibrary(this);
		tdb = new TriggerDB(this);
		
		//COMPONENTS:
		toolbar = new EditorToolbar(this);
		toolbar.setMinimumSize(new Dimension(150, 150));
		
		//CANVAS:
		canvas = new EditorCanvas(this);
		canvas.setBackground(Color.WHITE);
		canvasContainer = new JScrollPane(canvas);
		canvasContainer.setPreferredSize(new Dimension(500, 500));
		canvasContainer.setMaximumSize(levelWH);
		CanvasScrollListener sl = new CanvasScrollListener(toolbar.getMinimap());
		canvasContainer.getVerticalScrollBar().addAdjustmentListener(sl);
		canvasContainer.getHorizontalScrollBar().addAdjustmentListener(sl);
		canvasContainer.setMinimumSize(new Dimension(150, 150));
		
		//Add Canvas and Toolbar to contained SplitPane:
		canvasAndTools = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, canvasContainer, toolbar);
		canvasAndTools.setContinuousLayout(true);
		canvasAndTools.setDividerLocation(600);
		// All extra width goes to the canvas, and the toolbar keeps its width.
		canvasAndTools.setResizeWeight(1.0);
		//MENUS:
		menuBar = new JMenuBar();
		
		//File Menu:
		JMenu file = new JMenu("File");
		menuBar.add(file);
		JMenuItem nw = new JMenuItem("New");
		JMenuItem sv = new JMenuItem("Save");
		JMenuItem sa = new JMenuItem("Save As");
		JMenuItem ld = new JMenuItem("Open");
		JMenuItem ex = new JMenuItem("Exit");
		file.add(nw).addActionListener(oL);
		file.add(ld).addActionListener(oL);
		file.add(sv).addActionListener(oL);
		file.add(sa).addActionListener(oL);
		file.add(ex).addActionListener(oL);
		
		nw.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
		sv.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		sa.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK));
		ld.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		ex.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		
		oL.addAction(nw, Action.NEW);
		oL.addAction(sv, Action.SAVE);
		oL.addAction(sa, Action.SAVE_AS);
		oL.addAction(ld, Action.LOAD);
		oL.addAction(ex, Action.EXIT);
		
		//Edit Menu:
		JMenu edit = new JMenu("Edit");
		menuBar.add(edit);
		JMenuItem cm = new JMenuItem("Clear Map");
		JMenuItem st = new JMenuItem("Settings");
		JMenuItem tr = new JMenuItem("Triggers");
		edit.add(cm).addActionListener(oL);
		edit.add(st).addActionListener(oL);
		edit.add(tr).addActionListener(oL);
		oL.addAction(cm, Action.CLEAR_MAP);
		oL.addAction(st, Action.SHOW_SETTINGS);
		oL.addAction(tr, Action.SHOW_TRIGGERS);
		
		//Filter Menu:
		JMenu filter = new JMenu("Filters");
		menuBar.add(filter);
		fl = new JCheckBoxMenuItem("Location");
		fr = new JCheckBoxMenuItem("Red Blocks");
		fb = new JCheckBoxMenuItem("Blue Blocks");
		fg = new JCheckBoxMenuItem("Green Blocks");
		// A checked filter means visible; isFiltered hides an object only when its box is
		// unchecked.
		fl.setSelected(true);
		fr.setSelected(true);
		fg.setSelected(true);
		fb.setSelected(true);
		filter.add(fl).addActionListener(oL);
		filter.add(fr).addActionListener(oL);
		filter.add(fg).addActionListener(oL);
		filter.add(fb).addActionListener(oL);
		oL.addAction(fl, Action.REPAINT_CANVAS);
		oL.addAction(fr, Action.REPAINT_CANVAS);
		oL.addAction(fg, Action.REPAINT_CANVAS);
		oL.addAction(fb, Action.REPAINT_CANVAS);
		
		//Help Menu:
		JMenu help = new JMenu("Help");
		menuBar.add(help);
		JMenuItem ab = new JMenuItem("About");
		JMenuItem hp = new JMenuItem("Help");
		help.add(ab).addActionListener(oL);
		help.add(hp).addActionListener(oL);
		oL.addAction(ab, Action.SHOW_ABOUT);
		oL.addAction(hp, Action.SHOW_HELP);
		
		//FINALIZE:
		setJMenuBar(menuBar);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("eIcon.gif")));
		setLayout(new BorderLayout());
		add(canvasAndTools, BorderLayout.CENTER);
		setSize(winIniWH);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Centers the window: on a 1920x1080 screen the 780x570 window goes to (570, 255).
		setLocation(screen.width/2 - winIniWH.width/2, screen.height/2 - winIniWH.height/2);
		setMinimumSize(winMinWH);
		setVisible(true);
		// Closing must go through windowClosing and Action.EXIT so unsaved changes are asked
		// about; this replaces the EXIT_ON_CLOSE set before it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(oL);
		oL.addAction(this, Action.EXIT);
		refreshTitle(null, false);
		
		hlpWnd = new HelpWindows(this);
		
		addFocusListener(new WndFocusListener());
		setFocusable(true);
		addKeyListener(hkl);
		
		settingWnd = new SettingsWindow(this);
		// Replaces the chooser from the field initializer; only this instance gets the .slv
		// filter.
		fc = new JFileChooser();
		fc.setFileFilter(new XMLFilter());
    }
    
    ///DATA MODEL ACCESSORS/MODIFIERS ////////////
    
    public Dimension getLevelWH()
    {
    	return levelWH;
    }
    
    public Dimension getGridCellWH()
    {
    	return gridCellWH;
    }
    
    public Dimension getRoomWH()
    {
    	return roomWH;
    }
    
    public Dimension getLevelMaxWH()
    {
    	return levelMaxSize;
    }
    
    public Dimension getRoomMaxWH()
    {
    	return roomMaxSize;
    }
    
    public Dimension getRoomMinWH()
    {
    	return roomMinSize;
    }
    
    /**Returns a Rectangle region represents the visible region of the canvas relative to the viewport.*/
    public Rectangle getCanvasViewRect()
    {
    	final Rectangle vR = canvasContainer.getViewport().getBounds();
    	final Point loc = canvas.getLocation();
    	// When scrolled, the canvas sits at a negative offset inside the viewport, so negating
    	// that offset gives the view origin in canvas coordinates.
    	vR.setLocation(-loc.x, -loc.y);
    	return vR;
    }
    
    public Collection<GameObject> getObjects()
    {
    	return objects.getAllObjects();
    }
    
    public HashSet<GameObject> getObjectsAtPoint(Point loc)
    {
    	return objects.getObjectsAtLoc(loc);
    }
    
    public GameObject getObjectAtPoint(Point loc)
    {
    	return objects.getForemostObjectAtLoc(loc, this);
    }
    
    public GameObject getLocationAtPoint(Point loc)
    {
    	return objects.getForemostLocationAtLoc(loc, this);
    }
    
    public AbstractMap<Long, GameObject> getLocations()
    {
    	return objects.getLocations();
    }
    
    public EditorToolbar getToolbar()
    {
    	return toolbar;
    }
    
    public EditorCanvas getCanvas()
    {
    	return canvas;
    }
    
    public EditorToolbar.Tool getSelectedTool()
    {
    	return toolbar.getTool();
    }
    
    /**Returns an intermediate selection (if available), or the base selection if not.
     * An intermediate selection is produced by selections while the mouse is down*/
    public Collection<GameObject> getSelected()
    {
    	if(selectedInter != null)
    		return selectedInter;
    	else
    		return selected;
    }
    
    public File getCurFile()
    {
    	return curFile;
    }
    
    public double getMinGravity()
    {
    	return MIN_GRAVITY;
    }
    
    public double getMaxGravity()
    {
    	return MAX_GRAVITY;
    }
    
    public double getGravity()
    {
    	return gravity;
    }
    
    public TextureLibrary getTextureLibrary()
    {
    	return texLib;
    }
    
    public Image[] getImgsFromURI(String uri)
    {
    	return texLib.getImgsFromURI(uri);
    }
    
    /**@return The current level background.*/
    public Image getLevelBgrnd()
    {
    	return background;
    }
    
    public String getLevelBgrndURI()
    {
    	return bgrndURI;
    }
    
    public boolean isUsingAlpha()
    {
    	return useAlpha;
    }
    
    public boolean isDrawingBgrnd()
    {
    	return drawBgrnd;
    }
    
    /**Returns whether a GameObject is hidden by the filter settings chosen by the user.*/
    public boolean isFiltered(GameObject obj)
    {
    	final boolean r = fr.isSelected();
    	final boolean g = fg.isSelected();
    	final boolean b = fb.isSelected();
    	boolean l = fl.isSelected();
    	
    	if(obj.getType() == GameObject.ObjType.BLOCK)
    	{
    		final String str = obj.getOptionByName("Color").getFirstEnabledValue();
    		if(str != null)
    		{
    			if(!r && str.equalsIgnoreCase("Red"))
    				return true;
    			else if(!g && str.equalsIgnoreCase("Green"))
    				return true;
    			else if(!b && str.equalsIgnoreCase("Blue"))
    				return true;
    		}
    	}
    	if(obj.getType() == GameObject.ObjType.LOCATION)
    		if(!l)
    			return true;
    	
    	return false;
    }
    
    /**Asks if a key is currently down, according to the programs key record.*/
    public boolean getKeyStatus(int key)
    {
    	return hkl.getKeyState(key);
    }
    
    /**Adds the SpalvaEdit keyboard input to the specified Component.*/
    public void addKeyboard(Component comp)
    {
    	comp.addKeyListener(hkl);
    }
    
    public void setGravity(double g)
    {
    	// Values outside 0.01 to 0.98 (inclusive) are ignored without notice.
    	if(g >= MIN_GRAVITY && g <= MAX_GRAVITY)
    		gravity = g;
    }
    
    /**Sets the room width and height, given in grid cells.
     */
    public void setRoomWH(Integer w, Integer h)
    {
    	setRoomAndLevelWH(w, h, null, null);
    }
    
    /**Sets the room width and height (in grid cells) and level width and height (in rooms).
     */
    public void setRoomAndLevelWH(Integer rw, Integer rh, Integer lw, Integer lh)
    {
    	// final fixes only the reference; width and height are changed here and when loading.
    	if(roomWH == null) return;
    	if(rw != null ||rh != null)
    	{
    		// The level size is taken in rooms before the room size changes, so the level keeps
    		// its room count and is rescaled. For example, a 3200-pixel level with 1600-pixel
    		// rooms is 2 rooms; changing to 40-cell rooms (1000 px) makes it 2000 px.
    		if(lw == null) lw = levelWH.width / roomWH.width;
    		if(lh == null) lh = levelWH.height / roomWH.height;
    	}
    	// Values outside the min/max cell range are ignored without notice, and the old size
    	// stays.
    	if(rw != null && rw >= roomMinSize.width && rw <= roomMaxSize.width)
    		roomWH.width = rw*gridCellWH.width;
    	if(rh != null && rh >= roomMinSize.height && rh <= roomMaxSize.height)
    		roomWH.height = rh*gridCellWH.height;
    	setLevelWH(lw, lh);
    }
    
    public void setLevelWH(Integer w, Integer h)
    {
    	if(levelWH == null) return;
    	// Accepts 1 to 10 rooms; other values leave that dimension as it was.
    	if(w != null && w <= levelMaxSize.width && w > 0)
    		levelWH.width = w*roomWH.width;
    	if(h != null && h <= levelMaxSize.height && h > 0)
    		levelWH.height = h*roomWH.height;
    	//Reset the scroll view:
    	final Rectangle cv = getCanvasViewRect();
    	setCanvasView(cv.x, cv.y);
    	canvas.revalidate();
    	repaintCanvas();
    }
    /**Forces the canvas to display the view at the specified coordinate.*/
    public void setCanvasView(int x, int y)
    {
    	final Rectangle vw = getCanvasViewRect();
		if(x < 0) x = 0;
		if(y < 0) y = 0;
		// The second pair of zero clamps covers a view larger than the level. A level of 1000 px
		// with a view of 1200 px gives x = -200, and that becomes 0.
		if(x+vw.width > levelWH.width) x = levelWH.width - vw.width;
		if(y+vw.height > levelWH.height) y = levelWH.height - vw.height;
		if(x < 0) x = 0;
		if(y < 0) y = 0;
		canvasContainer.getViewport().setViewPosition(new Point(x, y));
    }
    /**Forces the canvas to move in the view direction specified.*/
    public void setCanvasViewRelative(int x, int y)
    {
    	final Rectangle vw = getCanvasViewRect();
    	setCanvasView(vw.x+x, vw.y+y);
    }
    
    public void setUsingAlpha(boolean use)
    {
    	useAlpha = use;
    }
    
    public void setDrawingBgrnd(boolean draw)
    {
    	drawBgrnd = draw;
    }
    
    /**Sets the current level Background, if it has changed.
     * @return Whether or not a change was made.
     * NOTE: The img may be null.*/
    public boolean setLevelBgrnd(String newURI)
    {
    	// A null-aware, case-insensitive comparison; only a real change marks the level as
    	// modified.
    	if((bgrndURI == null && newURI != null) || (bgrndURI != null && newURI == null) ||
    		(bgrndURI != null && newURI != null && !bgrndURI.equalsIgnoreCase(newURI)))
    	{
    		refreshTitle(curFile, true);
    		bgrndURI = newURI;
    		try
    		{
    			background = texLib.swapBackground(newURI, background);
    			return true;
    		}
    		catch(Error e)
    		{
    			background = null;
    			return true;
    		}
    	}
    	else
    		return false;
    }
    
    /**Sets a temporary background for a selected texture node.*/
    public void setTempLevelBgrnd(TextureLibrary.GfxNode newBgrnd)
    {
    	settingWnd.setTempBackground( (newBgrnd != null) ? newBgrnd.getURI() : null);
    }
    
    ///EDITING FUNCTIONS ////////////////////
    
    /**@param selection Region to perform a selection on
     * @param curSelection Selection set to use
     * @param copy Whether or not to modify curSelection or use it as a base for intermediate selections.
     * @return The new selection set.
     */
    private HashSet<GameObject> selectObjects(Rectangle selection, HashSet<GameObject> curSelection, boolean copy)
    {
    	final boolean shift = hkl.getKeyState(KeyEvent.VK_SHIFT);
		final boolean ctrl = hkl.getKeyState(KeyEvent.VK_CONTROL);
		HashSet<GameObject> sel = curSelection;
		// Cloning keeps the base selection unchanged until selectFinalize.
		if(copy) sel = (HashSet<GameObject>) curSelection.clone();
		Iterator<GameObject> gIt = getObjects().iterator();
		// Without modifiers the selection is replaced. Shift adds, Ctrl removes, Shift+Ctrl
		// toggles. An object counts as inside when its center is inside the rectangle, and
		// filtered objects are never affected.
		if(!shift && !ctrl) //normal selection without modifiers:
			sel.clear();
		GameObject obj;
		while(gIt.hasNext())
		{
			obj = gIt.next();
			if(selection.contains(obj.getCenter()) && !isFiltered(obj))
			{
				// Toggling checks curSelection, the base set, not sel. During an intermediate drag
				// each object therefore flips relative to the selection as it was before the drag,
				// however often the rectangle changes.
				if(shift && ctrl) //toggle select:
					if(curSelection.contains(obj))
						sel.remove(obj);
					else
						sel.add(obj);
				else if(shift && !ctrl) //add selection:
					sel.add(obj);
				else if(!shift && ctrl) //remove from selection:
					sel.remove(obj);
				else
					sel.add(obj);
			}
		}
		return sel;
    }
    
    /**Sets a temporary selection which can be replaced later. It may be the old (unaltered) selection collection.*/
    public void selectIntermediate(Rectangle selRect)
    {
    	selectedInter = selectObjects(selRect, selected, true);
    }
    
    /**Sets the selection and references the toolbar to the new selection.*/
    public void selectFinalize(Rectangle selRect)
    {
    	// Cleared first so that getSelected returns the base set again.
    	selectedInter = null;
		selected = selectObjects(selRect, selected, false);
		toolbar.setSettingsPanel(selected);
    }
    
    public void addObjectToSelection(GameObject obj)
    {
    	if(obj != null) selected.add(obj);
    	repaintCanvas();
    	toolbar.setSettingsPanel(selected);
    }
    
    /**Adds a texture or object to the editor data model.
     * @param loc The point at which to add the specified object
     * @param nodeParent When non-null; represents the resource parent of the node to add.
     * @return Whether or not the map has been changed.
     */
    public boolean addObject(Point loc, GameObject.Option nodeParent)
    {
    	// The title is marked as changed before validation, so it shows changes even when nothing
    	// is added.
    	refreshTitle(curFile, true);
    	loc = snapToGrid(loc);
    	GameObject newObj = null;
    	
    	if(nodeParent == null)	newObj = toolbar.getCurrentlySelected();
    	else					newObj = GameObject.getDefaultPathNode(nodeParent, false, this);
    	
    	if(newObj == null) return false;
    	//Make sure this is a valid position, and if so, add it:
    	if(!validPosition(newObj, loc, null)) { newObj.destructor(this); return false; }
    	newObj.setLoc(loc);
    	objects.put(newObj);
    	repaintCanvas();
    	
    	//If the new object is unique, delete all other objects of the same type
    	if(newObj.isUnique())
    	{
    		LinkedList<GameObject> toDel = new LinkedList<GameObject>();
    		Iterator<GameObject> gIt = getObjects().iterator();
			GameObject go;
			while(gIt.hasNext())
			{
				go = gIt.next();
				if(go.getType() == newObj.getType() && newObj != go)
					toDel.add(go);
			}
			for(GameObject del : toDel)
				remObjectOpt(del, true, false);
    	}
    	// Only non-texture additions return true.
    	if(newObj.getType() != GameObject.ObjType.TEXTURE)
    		return true;
    	else
    		return false;
    }
    
    /**Adds a location trigger to the editor model.*/
    public GameObject addLocation(Point loc)
    {
    	refreshTitle(curFile, true);
    	loc = snapToGrid(loc);
    	GameObject newObj = GameObject.getDefaultObject(GameObject.ObjType.LOCATION, false, this);
    	newObj.setLoc(loc);
    	objects.put(newObj);
    	repaintCanvas();
    	
    	return newObj;
    }
    
    /**Deletes a top-level object at a specific location.
     * @param loc     The point at which to delete
     * @param node    Whether or not to delete a node or a normal object
     * @return Whether or not an object has been deleted.
     */
    public boolean remObjectAt(Point loc, boolean node)
    {
    	GameObject toDel = null;
    	
    	if(!node)
    		toDel = objects.getForemostObjectAtLoc(loc, this);
    	else
    		toDel = objects.getForemostPathNodeAtLoc(loc, this);
    	
    	if(toDel != null)
    	{
    		remObjectOpt(toDel, true, true);
    		return true;
    	}
    	else
    		return false;
    }
    
    /**Deletes the specified object from the editor data model.*/
    public void remObject(GameObject obj)
    {
    	if(obj != null)
    		remObjectOpt(obj, true, true);
    }
    
    /**Removes an object with the specific options.
     * @param remFromSel Whether or not to remove from the selected collection as well.
     * @param repaint Whether or not to repaint the canvas.
     */
    private void remObjectOpt(GameObject obj, boolean remFromSel, boolean repaint)
    {
    	objects.remove(obj);
		if(remFromSel) selected.remove(obj);
		if(repaint) repaintCanvas();
    }
    
    public void moveObject(GameObject obj, Point pt)
    {
    	objects.moveObject(obj, pt);
    }
    
    /**Removes all selected objects from the editor data model.*/
    public void remSelection()
    {
    	if(selected.isEmpty()) return;
    	// remFromSel is false because removing from selected while iterating it would throw
    	// ConcurrentModificationException; the set is cleared after the loop.
    	for(GameObject obj : selected)
    		remObjectOpt(obj, false, false);
    	selected.clear();
    	refreshTitle(curFile, true);
    	repaintCanvas();
    }
    
    /**Initializes a move operation, prepares movement data.
     * @param p Location to move the selection relative to
     */
    public void initMove(Point p)
    {
    	p = snapToGrid(p);
    	selMove.clear();
    	Point ol;
    	GameObject obj;
    	Iterator<GameObject> oIt = selected.iterator();
    	while(oIt.hasNext())
    	{
    		obj = oIt.next();
    		ol = obj.getLoc();
    		// Offsets are relative to the snapped origin. An object at (100, 50) with origin (75,
    		// 25) stores (25, 25); a later updateMove to (200, 100) places it at (225, 125).
    		selMove.put(obj, new Point(ol.x-p.x, ol.y-p.y));
    	}
    }
    
    /**Updates a move operation, moves the selection if the move is valid.
     * @param p New location to move the selection relative to.*/
    public void updateMove(Point p)
    {
    	p = snapToGrid(p);
    	//Prepare test move:
    	Iterator<GameObject> it = selMove.keySet().iterator();
    	GameObject obj;
    	Point rm;
    	Point newPt;
    	HashMap<GameObject, Point> moveTo = new HashMap<GameObject, Point>();
    	boolean validMove = true;
    	// All-or-nothing move: every new position is checked before any object moves, and the
    	// check stops at the first invalid one. The selection is passed as disinclude so that
    	// selected objects never block one another.
    	while(it.hasNext() && validMove)
    	{
    		obj = it.next();
    		rm = selMove.get(obj);
    		newPt = new Point(p.x+rm.x, p.y+rm.y);
    		validMove = validMove && validPosition(obj, newPt, selected);
    		moveTo.put(obj, newPt);
    	}
    	if(validMove)
    	{
			//apply the move:
			it = selMove.keySet().iterator();
			while(it.hasNext())
			{
				obj = it.next();
				final Point mTo = moveTo.get(obj);
				objects.moveObject(obj, mTo);
			}
			refreshTitle(curFile, true);
    	}
    }
    
    ///UTILITY FUNCTIONS /////////////////////
    
    /**Sets the title of the screen.*/
    public void refreshTitle(File newLev, boolean changed)
    {
    	curFile = newLev;
    	hasChanged = changed;
    	String star = "";
    	if(hasChanged) star = "*";
    	if(curFile == null)
    		setTitle(TITLE + " - Untitled" + star);
    	else
    		setTitle(TITLE + " - " + curFile.getName() + star);
    }
    /**Repaints the canvas on the editor.*/
    public void repaintCanvas()
    {
    	canvas.repaint();
    	toolbar.getMinimap().repaint();
    }
    /**Refreshes the trigger GUI with the current triggers + new/delete objects.*/
    public void refreshTriggers()
    {
    	tdb.refreshTriggers(this);
    }
    
    ///SPECIAL CLASSES: /////////////

    public class XMLFilter extends FileFilter {

		@Override
		public boolean accept(File f) {
	        // Directories are accepted so the chooser can navigate into them.
	        if (f.isDirectory()) {
	            return true;
	        }
			if(getExt(f).equalsIgnoreCase(FILE_SUFFIX))
					return true;
			return false;
		}
	
		@Override
		public String getDescription() {
			return "*.slv Files";
		}
    	
    }
    
    public class XMLLoader implements Runnable
    {
    	private File loadFrom;
    	private SpalvaEdit hWnd;
    	private OptionListener lis;
    	private String newBgrnd;
    	private Double newGrav;
    	
    	public XMLLoader(SpalvaEdit parent, OptionListener ol, File f)
    	{
    		newBgrnd = null;
    		newGrav = 0.5d;
    		loadFrom = f;
    		hWnd = parent;
    		lis = ol;
    	}
    	
    	public void run()
    	{
    		loadLevel(loadFrom);
    	}
    	
    	private boolean loadErr(File f, String trace)
    	{
    		JOptionPane.showMessageDialog(hWnd, "Error: We're sorry, we couldn't read the file.\nThis file may be corrupt or tampered with.\n\nError Details:\n     " + trace, "Error", JOptionPane.ERROR_MESSAGE);
			return false;
    	}
    	
    	/**Processes an integer string input, returns null on failure.*/
    	private Integer procVal(String in, int lb, int ub, int div)
    	{
    		try {
				int i = Integer.parseInt(in);
				// Bounds are inclusive, and the value must also be a multiple of div.
				if(i < lb || i > ub)
					return null;
				if(i%div != 0) //validate integer divisibility:
					return null;
				return i;
			} catch (NumberFormatException e) {
				return null;
			}
    	}
    	
    	/**Processes a long string input, returns null on failure.*/
    	private Long procVal(String in, long lb, long ub, long div)
    	{
    		try {
				long i = Long.parseLong(in);
				if(i < lb || i > ub)
					return null;
				if(i%div != 0) //validate integer divisibility:
					return null;
				return i;
			} catch (NumberFormatException e) {
				return null;
			}
    	}
    	
    	/**Processes a double string input, returns null on failure.*/
    	private Double procVal(String in, double lb, double ub)
    	{
    		try {
				double i = Double.parseDouble(in);
				if(i < lb || i > ub)
					return null;
				return i;
			} catch (NumberFormatException e) {
				return null;
			}
    	}
    	
    	private void loadLevel(File f)
    	{
    		boolean success = true;
    		Dimension newLevelWH = new Dimension(0, 0);
    		Dimension newRoomWH = new Dimension(1600, 1200);
    		newGrav = 0.5d;
    		newBgrnd = null;
    		
    		ObjectContainer newObjs = new ObjectContainer(hWnd);
    		XMLDebug debug = new XMLDebug();
    		StringBuilder sb = new StringBuilder();
    		Pattern extractTag = Pattern.compile("<(.*)>(.*?)(<\\/\\1>)", Pattern.CASE_INSENSITIVE);
    		String regEx = extractTag.toString();
    		TriggerDB newTDB = new TriggerDB(hWnd);
    		hWnd.getToolbar().setLoading(true);
    		
    		try
    		{
    			int totLn = countLines(f);
    			Scanner scan = new Scanner(f);
    			int lineNum = 1;
    			
	    		// Lines are joined without separators until the whole buffer matches one complete
	    		// <tag>...</tag>, so a multi-line <object> block is parsed in one piece once its
	    		// closing line arrives. Everything is parsed into fresh containers, and the
	    		// current level is untouched unless every tag succeeds.
	    		while(scan.hasNextLine() && success)
	    		{
	    			final String nxt = scan.nextLine();
	    			if(nxt.trim().equalsIgnoreCase("<object>") || nxt.trim().equalsIgnoreCase("<trigger>"))
	    				debug.nextOuterLN(lineNum);
    				sb.append(nxt);
					final String tag = sb.toString();
					if(tag.matches(regEx))
					{
						// strict is false, so unknown option names are tolerated.
						success = parseTag(tag, false, f, debug, newLevelWH, newRoomWH, newObjs, newTDB);
						sb = new StringBuilder();
						// countLines counts '\n' bytes, so a last line without a newline is not
						// counted. If the file contains no newline at all, totLn is 0, the double
						// division gives infinity, and the int cast turns it into
						// Integer.MAX_VALUE.
						hWnd.getToolbar().setLoadingPercent((int)((double) lineNum / totLn * 100.0d));
	    			}
	    			lineNum++;
	    		}
	    		scan.close();
    		}
			catch(IOException e)
			{
				JOptionPane.showMessageDialog(hWnd, "Error: Could not read file.", "Error", JOptionPane.ERROR_MESSAGE);
				hWnd.getToolbar().setLoading(false);
				return;
			}
    		//If the import was successful: clear and import XML
    		if(success)
    		{
    			// The level is swapped on the event thread, which draws and edits it. With ask
    			// set to false, clearMap always returns true, so a successful parse always
    			// replaces the level.
    			SwingUtilities.invokeLater(() -> {
    			if(lis.clearMap(false, false))
    			{
    				levelWH.width = newLevelWH.width;
    				levelWH.height = newLevelWH.height;
    				roomWH.width = newRoomWH.width;
    				roomWH.height = newRoomWH.height;
    				setLevelWH(null, null);
    				objects = newObjs;
    				tdb.setVisible(false);
    				tdb.dispose();
	    			tdb = newTDB;
	    			tdb.showTriggersGUI();
    				// setGravity ignores values out of range; the parser has already bounded
    				// newGrav to the same limits.
    				hWnd.setGravity(newGrav);
    				hWnd.setLevelBgrnd(newBgrnd);
    				refreshTriggers();
	    			repaintCanvas();
	    			// Must come last. setLevelBgrnd and clearMap both mark the title as changed,
	    			// and this call resets it to the loaded file with no unsaved changes.
	    			hWnd.refreshTitle(f, false);
    			}
    			});
    		}
    		// Reached on both parse success and parse failure; only the IOException path returns
    		// earlier.
    		hWnd.getToolbar().setLoading(false);
    	}


		private boolean parseTag(String toParse, boolean strict, File f, XMLDebug debug, Dimension newLevelWH, Dimension newRoomWH, ObjectContainer newObjs, TriggerDB nTDB)
		{
			boolean success = true;
			final Pattern extractTag = Pattern.compile("<(.*)>(.*?)(<\\/\\1>)", Pattern.CASE_INSENSITIVE);
			final Matcher tagIt = extractTag.matcher(toParse);
			String tag, value, sTag, sValue, oTag, oValue;
			while(tagIt.find() && success)
			{
				tag = tagIt.group(1);
				value = tagIt.group(2);
				debug.nextTag(tag);
				if(tag.equalsIgnoreCase("level-settings"))
				{
					Integer inVal;
					final Matcher subIt = extractTag.matcher(value);
					debug.pushTag();
					while(subIt.find() && success)
					{
						sTag = subIt.group(1);
						sValue = subIt.group(2);
						debug.nextTag(sTag);
						if(sTag.equalsIgnoreCase("room-width"))
						{
							// Room sizes are in pixels: from 10 * 25 = 250 to 70 * 25 = 1750, and
							// a multiple of 25. So "1600" is accepted and "1610" is rejected.
							inVal = procVal(sValue, roomMinSize.width * gridCellWH.width, roomMaxSize.width * gridCellWH.width, gridCellWH.width);
							if(inVal == null)	success = loadErr(f, debug.getErrMsg());
							else				newRoomWH.width = inVal;
						}
						else if(sTag.equalsIgnoreCase("room-height"))
						{
							inVal = procVal(sValue, roomMinSize.height * gridCellWH.height, roomMaxSize.height * gridCellWH.height, gridCellWH.height);
							if(inVal == null)	success = loadErr(f, debug.getErrMsg());
							else				newRoomWH.height = inVal;
						}
						else if(sTag.equalsIgnoreCase("level-width"))
						{
							// Bounded by newRoomWH, so room-width must appear before level-width.
							// With 1600-pixel rooms the level width must be a multiple of 1600
							// between 1600 and 16000.
							inVal = procVal(sValue, newRoomWH.width, levelMaxSize.width*newRoomWH.width, newRoomWH.width);
							if(inVal == null)	success = loadErr(f, debug.getErrMsg());
							else				newLevelWH.width = inVal;
						}
						else if(sTag.equalsIgnoreCase("level-height"))
						{
							inVal = procVal(sValue, newRoomWH.height, levelMaxSize.height*newRoomWH.height, newRoomWH.height);
							if(inVal == null)	success = loadErr(f, debug.getErrMsg());
							else				newLevelWH.height = inVal;
						}
						else if(sTag.equalsIgnoreCase("gravity"))
						{
							Double inVal2 = procVal(sValue, MIN_GRAVITY, MAX_GRAVITY);
							if(inVal2 == null)	success = loadErr(f, debug.getErrMsg());
							else newGrav = inVal2;
						}
						else if(sTag.equalsIgnoreCase("background"))
						{
							newBgrnd = sValue;
						}
					}
					debug.popTag();
				}
				else if(tag.equalsIgnoreCase("object"))
				{
					Integer inVal;
					Long inVal2;
					GameObject newObj = null;
					GameObject.ObjType type = null;
					Point loc = new Point(0, 0);
					final Matcher subIt = extractTag.matcher(value);
					debug.pushTag();
					while(subIt.find() && success)
					{
						sTag = subIt.group(1);
						sValue = subIt.group(2);
						debug.nextTag(sTag);
						if(sTag.equalsIgnoreCase("type"))
						{
							// An unknown type name yields null and stops the load.
							type = GameObject.getObjType(sValue);
							if(type == null)	success = loadErr(f, debug.getErrMsg());
							else 				newObj = GameObject.getDefaultObject(type, true, hWnd);
						}
						else if(sTag.equalsIgnoreCase("x"))
						{
							// Bounds come from newLevelWH, which starts at 0x0. An object read
							// before level-settings therefore accepts only 0, and every x, y,
							// width, height, id or option needs a type tag before it.
							inVal = procVal(sValue, 0, newLevelWH.width, 1);
							if(inVal == null || newObj == null)	success = loadErr(f, debug.getErrMsg());
							else								newObj.setLoc(inVal, null);
						}
						else if(sTag.equalsIgnoreCase("y"))
						{
							inVal = procVal(sValue, 0, newLevelWH.height, 1);
							if(inVal == null || newObj == null)	success = loadErr(f, debug.getErrMsg());
							else								newObj.setLoc(null, inVal);
						}
						else if(sTag.equalsIgnoreCase("width"))
						{
							inVal = procVal(sValue, 0, newLevelWH.width, 1);
							if(inVal == null || newObj == null)	success = loadErr(f, debug.getErrMsg());
							else								newObj.setObjWH(inVal, null);
						}
						else if(sTag.equalsIgnoreCase("id"))
						{
							// IDs must be non-negative; the divisor 1 accepts any whole number.
							inVal2 = procVal(sValue, 0, Long.MAX_VALUE, 1);
							if(inVal2 == null || newObj == null)	success = loadErr(f, debug.getErrMsg());
							else									newObj.setID(inVal2);
						}
						else if(sTag.equalsIgnoreCase("height"))
						{
							inVal = procVal(sValue, 0, newLevelWH.height, 1);
							if(inVal == null || newObj == null)	success = loadErr(f, debug.getErrMsg());
							else								newObj.setObjWH(null, inVal);
						}
						else if(sTag.equalsIgnoreCase("option"))
						{
							success = success && newObj != null;
							final Matcher optIt = extractTag.matcher(sValue);
							String optName = null;
							LinkedList<String> vals = new LinkedList<String>();
							debug.pushTag();
							// In non-strict mode (the only mode loadLevel uses), an unknown option
							// name skips the values that follow it until the next name, instead of
							// failing. A value with no valid name before it fails the load.
							boolean ignoreOpt = false;
							while(optIt.find() && success)
							{
								oTag = optIt.group(1);
								oValue = optIt.group(2);
								debug.nextTag(oTag);
								if(oTag.equalsIgnoreCase("name"))
								{
									ignoreOpt = false;
									if(newObj == null || newObj.getOptionByName(oValue) == null)
										if(strict) success = loadErr(f, debug.getErrMsg());
										else ignoreOpt = true;
									else
										optName = oValue;
								}
								else if(oTag.equalsIgnoreCase("value") && !ignoreOpt)
									if(optName == null || newObj == null || !newObj.getOptionByName(optName).isValidOption(oValue, texLib))
										success = loadErr(f, debug.getErrMsg());
									else
										vals.add(oValue);
							}
							debug.popTag();
							if(success && !vals.isEmpty())
							{
								success = newObj.setOption(optName, vals, texLib);
								// Path nodes held by an option go into the same new container as
								// the owning object.
								if(newObj.getOptionByName(optName) != null && newObj.getOptionByName(optName).getPathNodes() != null)
									for(GameObject toAdd : newObj.getOptionByName(optName).getPathNodes())
										newObjs.put(toAdd);
								if(!success)
									loadErr(f, debug.getErrMsg());
							}
						}
					}
					debug.popTag();
					// The object is stored only when all of its sub-tags were read successfully.
					if(success)
						newObjs.put(newObj);
				}
				else if(tag.equalsIgnoreCase("trigger"))
				{
					final boolean ret = nTDB.addTriggerFromXML(value, newObjs, debug);
					if(!ret)	success = loadErr(f, debug.getErrMsg());
				}
			}
			
			return success;
		}
    }
    
    /**Keeps track of line numbers and location tag number so errors can be easily found in imported XML.*/
    public class XMLDebug
    {
    	private class XMLTag
    	{
    		public String name;
    		public int num;
    		
    		public XMLTag(String nm, int n) { name = nm; num = n; }
    	}
    	
    	LinkedList<Integer> traceLN = new LinkedList<Integer>();
    	ArrayList<XMLTag> tags = new ArrayList<XMLTag>();
    	int outerNum = -1;
    	
    	public XMLDebug(){ tags.add(new XMLTag("", -1)); traceLN.add(0); }
    	
    	/**
    	 * Only the bottom entry counts outer tags, and outerNum follows it starting from -1. The
    	 * outer count is therefore zero-based (level-settings is 0), while pushed levels start at
    	 * 0 and count from 1, for example "object(1) >> x(2)".
    	 */
    	public void nextTag(String name) { final XMLTag tag = tags.get(tags.size()-1); tag.name = name; tag.num++; if(tags.size()-1 == 0) outerNum++; }
    	
    	public void pushTag() { tags.add(new XMLTag("", 0)); }
    	
    	public void popTag() { if(tags.size() > 0) tags.remove(tags.size()-1); }
    	
    	/**
    	 * Stores the line after the opening <object> or <trigger>. Index 0 holds the placeholder 0
    	 * for the first outer tag, which is normally level-settings.
    	 */
    	public void nextOuterLN(int ln) { traceLN.add(ln + 1); }
    	
    	public String getErrMsg()
    	{
    		String err = "Error In: ";
    		// Index outerNum pairs the current outer tag with the line recorded for it, assuming
    		// each object or trigger opened on a line of its own.
    		Integer trace = traceLN.get(outerNum);
    		if(trace != null)
    			err = "Error In: (Line " + (trace) + ") ";
    		XMLTag myTag;
    		for(int i = 0; i < tags.size(); i++)
    		{
    			myTag = tags.get(i);
    			err += (myTag.name + "("+myTag.num+")");
    			if(i < tags.size()-1)
    				err += " >> ";
    		}
    		return err;
    	}
    }
    
    class CanvasScrollListener implements AdjustmentListener
    {
    	Component toRepaint;
    	
    	public CanvasScrollListener(Component repaintMe)
    	{
    		toRepaint = repaintMe;
    	}

		public void adjustmentValueChanged(AdjustmentEvent e) {
			// Keeps the minimap in step with scrolling.
			toRepaint.repaint();
		}
    	
    }
    
    class HotkeyListener implements KeyListener
    {
    	public HashMap<Integer, Boolean> keyDown = new HashMap<Integer, Boolean>();
    	
    	/**Clears the buffer of the effects of a loss of focus of the main SpalvaEdit window.*/
    	public void clearBuffer()
    	{
    		keyDown.clear();
    	}
    	
    	public boolean getKeyState(int key)
    	{
    		Boolean ret = keyDown.get(key);
    		if(ret != null && ret == true)
    			return true;
    		return false;
    	}
		
		@Override
		public void keyPressed(KeyEvent ev) {
			keyDown.put(ev.getKeyCode(), true);
			if(ev.getKeyCode() == KeyEvent.VK_A) toolbar.setTool(EditorToolbar.Tool.ADD_REMOVE);
			else if(ev.getKeyCode() == KeyEvent.VK_S && !getKeyState(KeyEvent.VK_CONTROL)) toolbar.setTool(EditorToolbar.Tool.MOVE_SELECT);
			else if(ev.getKeyCode() == KeyEvent.VK_DELETE) remSelection();
			else if(ev.getKeyCode() == KeyEvent.VK_P) toolbar.setObjAddType(GameObject.ObjType.PLAYER, true);
			else if(ev.getKeyCode() == KeyEvent.VK_B) toolbar.setObjAddType(GameObject.ObjType.BLOCK, true);
			else if(ev.getKeyCode() == KeyEvent.VK_T) toolbar.setObjAddType(GameObject.ObjType.TURRET, true);
		}

		@Override
		public void keyReleased(KeyEvent ev) {
			keyDown.put(ev.getKeyCode(), false);
		}

		@Override
		public void keyTyped(KeyEvent ev) { }
    }
    
    /**If the user leaves the editor (i.e. window loses focus), keys that remembered to be down may not get released.*/
    class WndFocusListener implements FocusListener
    {

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			// Key releases that happen while the window is unfocused never arrive, so all keys are
			// treated as up again.
			hkl.clearBuffer();
		}
    	
    }
    
    class OptionListener implements ActionListener, WindowListener
    {
    	private HashMap<Object, Action> actions = new HashMap<Object, Action>();
    	private SpalvaEdit hWnd;
    	public OptionListener(SpalvaEdit par) { hWnd = par;}
    	public void addAction(Object o, Action type)
    	{	actions.put(o, type);  }
    	public void actionPerformed(ActionEvent ev)
    	{
    		// Every source this listener is attached to must be registered with addAction;
    		// otherwise type is null and the switch throws NullPointerException.
    		Action type = actions.get(ev.getSource());
    		userAction(type);
    	}
    	public void windowClosing(WindowEvent ev) { userAction(Action.EXIT); }
    	public void userAction(Action type)
		{
    		switch(type)
    		{
    		case NEW:
    			clearMap(true);
    			break;
    		case SAVE:
    			saveLevel(false);
    			break;
    		case SAVE_AS:
    			saveLevel(true);
    			break;
    		case LOAD:
    			showLoad();
    			break;
    		case EXIT:
    			close();
    			break;
    		case CLEAR_MAP:
    			clearMap(false);
    			break;
    		case SHOW_SETTINGS:
    			settingWnd.showSettings();
    			break;
    		case SHOW_ABOUT:
    			hlpWnd.showAbout();
    			break;
    		case REPAINT_CANVAS:
    			repaintCanvas();
    			break;
    		case SHOW_HELP:
    			hlpWnd.showHelp();
    			break;
    		case SHOW_TRIGGERS:
    			tdb.showTriggerMenu();
    			break;
    		default:
    			break;
    		}
		}
    	
    	  private boolean discardChanges(boolean clear)
    	  {
		        int n = 0;
		        
		        if(clear)
		        {
        			Object[] options = {"Clear", "Cancel"};
			        n = JOptionPane.showOptionDialog(hWnd,
			                "Changes have been made to this file. Clear Anyway?", "Changes",
			                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
			                null, options, options[1]);
        			// The two-button dialog returns 1 for Cancel; moving it to 2 sends it to the
        			// cancel branch rather than the save branch. Closing either dialog returns -1,
        			// which also cancels.
        			if(n == 1) n++;
		        }
		        else
		        {
		        	Object[] options = {"Discard Changes", "Save Changes", "Cancel"};
			        n = JOptionPane.showOptionDialog(hWnd,
			                "Changes have been made to this file. Save changes?", "Changes",
			                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
			                null, options, options[1]);
		        }
		        if(n == 0 ) return true;
		        else if(n == 1)
		        {
		        	// Leaving is allowed only when the save actually wrote the file.
		        	if(saveLevel(false))	return true;
		        	else					return false;
		        }
		        else					return false;        	  
    	  }
    	  
        public void close()
    	{
    		//If changes have been made, we should save.
    		if(!hasChanged || discardChanges(false))
    		{
	    		hWnd.dispose();
	    		settingWnd.dispose();
	    		System.exit(0);
    		}
    	}
        
        public boolean clearMap(boolean resetFile) //true: reset to an untitled file, false: keep the current file
        {
        	return clearMap(resetFile, true);
        }
        
		public boolean clearMap(boolean resetFile, boolean ask) //true: reset to an untitled file, false: keep the current file
		{
    		if(hasChanged && ask)
    			if(!discardChanges(true))
    				return false;
			
			// true means an untitled, unchanged level; false keeps the file and marks it as
			// changed.
			if(resetFile)
				hWnd.refreshTitle(null, false);
			else
				hWnd.refreshTitle(curFile, true);
			// Selection and move state are cleared with the objects so no stale references remain.
			objects.clear();
			selected.clear();
			if(selectedInter != null) selectedInter.clear();
			if(selMove != null) selMove.clear();
			tdb.clearTriggers();
			tdb.selectTrigger(null);
			tdb.showTriggersGUI();
			repaintCanvas();
			return true;
		}
		
		public void print(String str)
		{
			System.out.println(str);
		}
		
		public boolean saveLevel(boolean saveAs)
		{
			boolean goAhead = true;
			File f = curFile;
			if(saveAs || curFile == null)
			{
				final int status = fc.showDialog(hWnd, "Save");
				if(status == JFileChooser.APPROVE_OPTION)
				{
					f = fc.getSelectedFile();
					// The extension is checked before the exists test, so the overwrite prompt
					// refers to the .slv file that will actually be written. If getCanonicalPath
					// fails, f stays as the user chose it.
					String ext = f.getName().substring(f.getName().lastIndexOf('.')+1);
					if(!ext.equalsIgnoreCase(FILE_SUFFIX))
						try {
							f = new File(f.getCanonicalPath() + "." + FILE_SUFFIX);
						} catch (IOException e) {
							JOptionPane.showMessageDialog(hWnd, "Error: Could not save file.", "Error", JOptionPane.ERROR_MESSAGE);
						};
					goAhead = !f.exists();
					if(!goAhead)
					{
						int yn = JOptionPane.showConfirmDialog(hWnd, "File already exists, overwrite?");
		                // Only Yes proceeds; No, Cancel or closing the dialog aborts the save.
		                goAhead = (yn == JOptionPane.YES_OPTION);
					}
				}
				else
					goAhead = false;
			}
			
			if(goAhead && f != null)
			{
				try (FileWriter out = new FileWriter(f)) {
					//writeXML:
					out.write("<level-settings>\r\n");
						//ROOM VARIABLES:
						out.write("    <room-width>" + roomWH.width + "</room-width>\r\n");
						out.write("    <room-height>" + roomWH.height + "</room-height>\r\n");
						//LEVEL VARIABLES:
						out.write("    <level-width>" + levelWH.width + "</level-width>\r\n");
						out.write("    <level-height>" + levelWH.height + "</level-height>\r\n");
						//LEVEL GRAVITY
						out.write("    <gravity>" + gravity + "</gravity>\r\n");
						//LEVEL BACKGROUND
						if(background != null)
							out.write("    <background>" + bgrndURI + "</background>\r\n");
					out.write("</level-settings>\r\n\r\n");
					//Objects:
					Iterator<GameObject> gIt = objects.getAllObjects().iterator();
					while(gIt.hasNext())
						out.write(gIt.next().getXML());
					tdb.writeXML(out);
					out.close();
					hWnd.refreshTitle(f, false);
					return true;
				} catch (IOException e) {
					JOptionPane.showMessageDialog(hWnd, "Error: Could not save file.", "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			return false;
		}
		
		public void showLoad()
		{
    		if(!hasChanged || discardChanges(false))
    		{
				final int status = fc.showDialog(hWnd, "Open");
				if(status == JFileChooser.APPROVE_OPTION)
				{
					File f = fc.getSelectedFile();
					if(f.exists())
						//Run the XMLLoader in another thread:
						new Thread(new XMLLoader(hWnd, this, f)).start();
				}
			}
		}

		public void windowActivated(WindowEvent ev) {  }
		public void windowClosed(WindowEvent ev) {  }
		public void windowDeactivated(WindowEvent ev) {  }
		public void windowDeiconified(WindowEvent ev) {  }
		public void windowIconified(WindowEvent ev) {  }
		public void windowOpened(WindowEvent ev) {  }
    }
    
    static class CharLimitDoc extends PlainDocument {
		
		int lim = 256;
		
		public CharLimitDoc(int limit)
		{
			super();
			lim = limit;
		}
		
		@Override
		public void insertString(int offset, String str, AttributeSet attSet)
						throws BadLocationException {
		
		    //This rejects the entire insertion if it would make
		    //the contents too long.
		    boolean valid = false;
		    // A null insert is ignored.
		    if (str == null) {
		        return;
		    } else {
		        //The proposed new contents of the text field:
		        String old = getText(0, getLength());
		        String newStr = old.substring(0, offset)
		                        + str
		                        + old.substring(offset); //(end of field)
		        
		        // The whole insertion is rejected, not truncated, when the result would exceed
		        // lim. For example, with a limit of 5, inserting "def" into "abc" would give 6
		        // characters and inserts nothing.
		        valid = isValid(newStr);
		    }
		    
		    //Do the insert if the proposed new text is ok.
		    if (valid)
		        super.insertString(offset, str, attSet);
		}
			
		public boolean isValid(String str)
		{
			if(str.length() <= lim)
				return true;
			else
				return false;
		}
    }

}
