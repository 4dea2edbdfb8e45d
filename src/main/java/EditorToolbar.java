import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class EditorToolbar extends JPanel
{	
	public static enum Tool
	{
		MOVE_SELECT,
		ADD_REMOVE,
		LOCATION,
		PATH_EDITOR,
	}
	
	public static enum ToolboxTab
	{
		OBJECTS,
		TEXTURES,
	}
	
	//Components.
	private SpalvaEdit hWnd;
	private HashMap<GameObject.ObjType, GameObject> defaultSettings;
	private GameObject.ObjType curSelected = null;
	private JLabel txtMap; //Label for the minimap below the toolbar.
	private JLabel txtObj; //Label for the obj settings panes.
	private JLabel txtFilters; //Label for the filters pane.
	private JScrollPane sObjTree; //Scroll pane for the object tree.
	private JScrollPane sObjSet; //Scroll pane for the object settings panel to allow smaller sized property windows.
	private JTabbedPane toolbox;	
	private JTree objTree; //Object selection tree components.
	private JSplitPane objects; //Pane for object configuration.
	private JPanel objSet; //Panel to hold object settings options.
	private JPanel toolbar; //Panel for the toolbar.
	private Minimap map; //Minimap for the map.
	private Font titleFont;
	private Font subTitleFont;
	private HashMap<Tool, JToggleButton> toolBtns;
	private ButtonGroup toolbarBtnGrp; //Group of the tool buttons.
	private Tool curTool = Tool.MOVE_SELECT;
	private ToolboxTab curTab = ToolboxTab.OBJECTS;
	private JProgressBar loadStats;
	
	//Mapping of each object type to the corresponding tree node.
	private HashMap<GameObject.ObjType, DefaultMutableTreeNode> ndMap;
	
	//The currently selected texture.
	private GameObject selectedTexture = null;
	
	private JCheckBox cbFLoc;
	private JCheckBox cbFRed;
	private JCheckBox cbFGreen;
	private JCheckBox cbFBlue;
	
	private ToolbarListener tbL = new ToolbarListener();
	
	public EditorToolbar(SpalvaEdit parent)
	{
		hWnd = parent;
		
		//Set up the font definitions.
		titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 15);
		subTitleFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
		
		//Set up the tree click handler for the splitter pane components.
		TreeClickHandler tch = new TreeClickHandler();
		
		//Set up the top toolbar.
		//Start with the toolbar container.
		toolbar = new JPanel();
		
		//Toolbar button group so only one will be selected.
		toolbarBtnGrp = new ButtonGroup();
		
		JPanel toolbarBtnP = new JPanel();
		
		//Toolbar button icons.
		Image[] toolImgs = 
		{
			Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("cursor.png")),
			Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("plusminus.png")),
			Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("location.png")),
		};
		
		//The tools and the associated buttons.
		toolBtns = new HashMap<Tool, JToggleButton>();
		
		Tool[] tools = Tool.values();
		// Only the first tools.length - 1 tools get a button, so PATH_EDITOR must stay the last
		// constant. toolImgs is indexed by the same position, so any tool added before it needs an
		// image at the matching index, or toolImgs[i] runs past the array.
		for(int i = 0; i < tools.length - 1; i++)
		{
			//Create a new toggle button.
			JToggleButton tBtn = new JToggleButton("");
			
			//Be careful to only select this button if it is the first tool.
			if(tools[i] == Tool.MOVE_SELECT) tBtn.setSelected(true);
			
			//Add it to the button listener.
			tbL.addToolbarBtn(tBtn, tools[i]);
			
			//Set the icon.
			tBtn.setIcon(new ImageIcon(toolImgs[i]));
			
			//Don't have it steal focus when setting the tool.
			tBtn.setFocusable(false);
			
			//Set the size as given by each of the toolbar button images.
			tBtn.setPreferredSize(new Dimension(25, 25));
			
			//Add it to the toolbar button panel.
			toolbarBtnP.add(tBtn);
			
			//Map the tool to the button.
			toolBtns.put(tools[i], tBtn);
			
			//Add the button to the button group so only one tool will be selected.
			toolbarBtnGrp.add(tBtn);
		}
		//Set the new layout for the toolbar button panel.
		toolbarBtnP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		//Set up the loading statistics progress bar.
		loadStats = new JProgressBar(0, 100);
		loadStats.setStringPainted(true);
		loadStats.setValue(30);
		loadStats.setVisible(false);
		
		//Add the button panel and progress bar to the toolbar. 
		toolbar.add(toolbarBtnP);
		toolbar.add(loadStats);
		
		//Set up the toolbar components with SpringLayout.
		SpringLayout toolLay = new SpringLayout();
		
		toolLay.putConstraint(SpringLayout.NORTH, toolbarBtnP, 0, SpringLayout.NORTH, toolbar);
		toolLay.putConstraint(SpringLayout.WEST, toolbarBtnP, 0, SpringLayout.WEST, toolbar);
		
		toolLay.putConstraint(SpringLayout.NORTH, loadStats, 1, SpringLayout.NORTH, toolbar);
		toolLay.putConstraint(SpringLayout.WEST, loadStats, 0, SpringLayout.EAST, toolbarBtnP);
		toolLay.putConstraint(SpringLayout.EAST, loadStats, 0, SpringLayout.EAST, toolbar);
		
		// The toolbar's height follows the button panel, and the progress bar fills the width to
		// the right of the buttons.
		toolLay.putConstraint(SpringLayout.SOUTH, toolbar, 0, SpringLayout.SOUTH, toolbarBtnP);
		
		toolbar.setLayout(toolLay);
		
		//Set the minimap and toolkit labels.
		txtMap = new JLabel("Minimap");
		txtObj = new JLabel("Toolkit"); 
		
		//Set the label fonts.
		txtMap.setFont(titleFont);
		txtObj.setFont(titleFont);
		
		//Set up the minimap.
		map = new Minimap(hWnd);
		//Be lazy and not set the layout constraints. Just make sure the default size looks alright.
		map.setSize(new Dimension(200, 200));
		
		//Set up the filters label.
		txtFilters = new JLabel("Filters");
		txtFilters.setFont(titleFont);
		
		//Set up the filter checkboxes and put them into a panel to show them under the minimap.
		cbFLoc = new JCheckBox("Locations");
		cbFLoc.setSelected(true);
		
		cbFRed = new JCheckBox("Red Blocks");
		cbFRed.setSelected(true);
		
		cbFBlue = new JCheckBox("Blue Blocks");
		cbFBlue.setSelected(true);
		
		cbFGreen = new JCheckBox("Green Blocks");
		cbFGreen.setSelected(true);
		
		JPanel pnlFilters = new JPanel();
		pnlFilters.setLayout(new BoxLayout(pnlFilters, BoxLayout.Y_AXIS));
		pnlFilters.setBackground(Color.white);
		
		pnlFilters.add(cbFLoc);
		pnlFilters.add(cbFRed);
		pnlFilters.add(cbFBlue);
		pnlFilters.add(cbFGreen);
				
		//Set up the objects tree method.
		
		//Start with the mapping.
		ndMap = new HashMap<GameObject.ObjType, DefaultMutableTreeNode>();
		
		//Create the nodes.
		GameObject.ObjType[] nds = {GameObject.ObjType.BLOCK, GameObject.ObjType.PLAYER, GameObject.ObjType.TURRET, GameObject.ObjType.STURRET, 
				GameObject.ObjType.PATROL, GameObject.ObjType.FLYING};
		
		// The ndVals indices follow the order of nds, and the tree links below depend on that
		// order: 0 and 1 sit at the top level, 2 to 5 under "Enemies".
		DefaultMutableTreeNode[] ndVals = new DefaultMutableTreeNode[nds.length];
		
		for(int i = 0; i < nds.length; i++)
		{
			ndVals[i] = new DefaultMutableTreeNode(nds[i]);
			ndMap.put(nds[i], ndVals[i]);
		}
		
			//This should be the most used object types, so list at this level:
				//Enemy tree nodes.
				DefaultMutableTreeNode menu = new DefaultMutableTreeNode("Objects");
				DefaultMutableTreeNode enemies = new DefaultMutableTreeNode("Enemies");
				
				//Link all nodes to the tree.
				menu.add(ndVals[0]);
				menu.add(ndVals[1]);
				menu.add(enemies);
				
				enemies.add(ndVals[2]);
				enemies.add(ndVals[3]);
				enemies.add(ndVals[4]);
				enemies.add(ndVals[5]);
		
		objTree = new JTree(menu);
		objTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		//Add the click listener.
		objTree.addTreeSelectionListener(tch);
		
		//Don't allow it to steal focus.
		objTree.setFocusable(false);
		
		//Add the tree to the scrollable pane.
		sObjTree = new JScrollPane(objTree);
		
		//Now set the default tab splitters.
		toolbox = new JTabbedPane();
		
		//Don't allow it to steal focus.
		toolbox.setFocusable(false);
		
		//Add the tab splitters.
		
		//Object tree tab.
		toolbox.addTab("Objects", sObjTree);
		
		//Texture tree tab.
		toolbox.addTab("Textures", new JScrollPane(hWnd.getTextureLibrary().getTextureTree()));
		hWnd.getTextureLibrary().getTextureTree().addTreeSelectionListener(tch);
		
		//Don't allow it to steal focus.
		hWnd.getTextureLibrary().getTextureTree().setFocusable(false);
		
		//Add a listener that will tell us which tab to use.
		toolbox.addChangeListener(new TabListener());
		
		//Initialize the object settings panel.
		objSet = new JPanel();
		
		//Set the default settings for each object.
		defaultSettings = new HashMap<GameObject.ObjType, GameObject>();
		
		//Set up the object panel and settings splitter.
		sObjSet = new JScrollPane(objSet);
		objects = new JSplitPane(JSplitPane.VERTICAL_SPLIT, toolbox, sObjSet);
		objects.setContinuousLayout(true);
		// The divider starts 130 pixels down, giving the tree tabs that height above the settings.
		objects.setDividerLocation(130);
		// Every ObjType gets exactly one default object. These are the instances edited by the
		// default settings panel and cloned by getCurrentlySelected.
		for(GameObject.ObjType typ : GameObject.ObjType.values())
		{
			defaultSettings.put(typ, GameObject.getDefaultObject(typ, false, hWnd));
		}
				
		//Now add the minimap, labels, and objects into the top level component.
		this.add(toolbar); //Toolbar
		this.add(txtMap); //Minimap label.
		this.add(map); //Minimap.
		this.add(txtObj); //Object label.
		this.add(objects); //Tree/settings modifier.
		
		//Now set up the spring layout.
		SpringLayout mainLayout = new SpringLayout();
		
		//Set the vertical bounds for each component.
		mainLayout.putConstraint(SpringLayout.NORTH, toolbar, 0, SpringLayout.NORTH, this);
		
		mainLayout.putConstraint(SpringLayout.NORTH, txtMap, 0, SpringLayout.SOUTH, toolbar);
		mainLayout.putConstraint(SpringLayout.NORTH, map, 0, SpringLayout.SOUTH, txtMap);
		
		mainLayout.putConstraint(SpringLayout.NORTH, txtFilters, 0, SpringLayout.SOUTH, map);
		
		// The Toolkit label sits below the minimap, and the settings split pane runs from below
		// the label to the bottom of this panel and takes whatever height remains.
		mainLayout.putConstraint(SpringLayout.NORTH, txtObj, 0, SpringLayout.SOUTH, map);
		mainLayout.putConstraint(SpringLayout.NORTH, objects, 0, SpringLayout.SOUTH, txtObj);
		mainLayout.putConstraint(SpringLayout.SOUTH, objects, 0, SpringLayout.SOUTH, this);
		
		//Align the minimap label and the object label.
		mainLayout.putConstraint(SpringLayout.WEST, txtMap, 0, SpringLayout.WEST, this);
		mainLayout.putConstraint(SpringLayout.WEST, txtObj, 0, SpringLayout.WEST, this);
		
		//Widen the components to the full possible width.
		SpalvaEdit.setFullWidth(mainLayout, pnlFilters, this);
		SpalvaEdit.setFullWidth(mainLayout, toolbar, this);
		SpalvaEdit.setFullWidth(mainLayout, objects, this);
		SpalvaEdit.setFullWidth(mainLayout, map, this);
		
		this.setLayout(mainLayout);
	}
	
	/**
	 * Adds a list of GameObjects into the settings panel.
	 * @param objs The objects to add.
	 */
	public void setSettingsPanel(Collection<GameObject> objs)
	{
		//Categorize the selected options with the type.
		HashMap<GameObject.ObjType, LinkedList<GameObject>> sel = new HashMap<GameObject.ObjType, LinkedList<GameObject>>();
		
		for(Iterator<GameObject> sIt = objs.iterator(); sIt.hasNext();)
		{
			GameObject go = sIt.next();
			
			//Skip null objects just in case someone carelessly passes null objects in.
			if(go == null) continue;
			
			//If the object's type is in sel, add it to the list, otherwise create a new
			//key/value pair.
			LinkedList<GameObject> val = sel.get(go.getType());
			if(val == null)
			{
				val = new LinkedList<GameObject>();
				val.add(go);
				sel.put(go.getType(), val);
			}
			else
			{
				val.add(go);
			}
		}
		
		//If there is only one type of object, don't use tabs.
		int cnt = 0;
		for(GameObject.ObjType typ : sel.keySet())
		{
			//Only count the type if it has actual settings.
			if(typ.hasSettings()) cnt++;
		}
		// Only types with settings are counted. Exactly one such type gets a bare panel. Zero or
		// several go to the tabbed branch, so an all-settingless selection still gets an empty
		// JTabbedPane.
		boolean tabbed = cnt != 1;
		
		if(tabbed)
		{
			//Set up the tabbed pane to hold the different settings options.
			JTabbedPane tp = new JTabbedPane();
			
			//Display each object type's configuration options in a different tab.
			for(Iterator<GameObject.ObjType> tIt = sel.keySet().iterator(); tIt.hasNext();)
			{
				GameObject.ObjType ot = tIt.next();
				
				if(ot.hasSettings())
				{
					JPanel tab = getObjTypeSettingsPanel(ot, sel.get(ot), true);
					
					//Add the options for just this type of object.
					tp.addTab(ot.toString(), tab); 
				}
			}
			
			//Now set the tp as the main panel.
			updateSettingsPanel(tp);
		}
		else
		{
			// This branch is taken only when exactly one type has settings, so updateSettingsPanel
			// runs exactly once here.
			for(Iterator<GameObject.ObjType> tIt = sel.keySet().iterator(); tIt.hasNext();)
			{
				GameObject.ObjType ot = tIt.next();
				
				if(ot.hasSettings())
				{
					JPanel tab = getObjTypeSettingsPanel(ot, sel.get(ot), true);
					updateSettingsPanel(tab);
				}
			}
		}
	}
	
	/**
	 * Adds the default settings for an object type to the settings pane.
	 * @param typ - The object type to add the settings for.
	 */
	public void setSettingsPanelDefault(GameObject.ObjType typ)
	{
		//Add just one tab, the options for the default object should be displayed.
		//Set jsut that one tab with the default values for the object type.
		LinkedList<GameObject> def = new LinkedList<GameObject>();
		
		GameObject defObj = defaultSettings.get(typ);
		
		//Use the default object itself rather than a clone, so edits change the default setting.
		def.add(defObj);
		
		// Repaint is off because the default object is not on the canvas.
		JPanel curSettingsPanel = getObjTypeSettingsPanel(typ, def, false);
		
		updateSettingsPanel(curSettingsPanel);
	}
	
	private void updateSettingsPanel(Component curSettingsPanel)
	{
		// Only one settings component is shown at a time. The old one is removed before the new
		// one is added.
		objSet.removeAll();
		objSet.add(curSettingsPanel);
		
		//Resize the component with spring layout.
		SpringLayout settingLayout = new SpringLayout();
		settingLayout.putConstraint(SpringLayout.WEST, curSettingsPanel, 0, SpringLayout.WEST, objSet);
		settingLayout.putConstraint(SpringLayout.EAST, curSettingsPanel, 0, SpringLayout.EAST, objSet);
		// The panel's top and bottom are tied to the child, so objSet takes the child's height and
		// the scroll pane can scroll tall settings.
		settingLayout.putConstraint(SpringLayout.NORTH, objSet, 0, SpringLayout.NORTH, curSettingsPanel);
		settingLayout.putConstraint(SpringLayout.SOUTH, objSet, 0, SpringLayout.SOUTH, curSettingsPanel);
		objSet.setLayout(settingLayout);
		
		objSet.revalidate();
		objSet.repaint();
	}
	
	/**
	 * Changes the current tool setting.
	 * @param setTo - The tool to enable.
	 */
	public void setTool(Tool setTo)
	{
		// PATH_EDITOR has no button, so it is never in toolBtns and this call ignores it. The path
		// tool can only be entered through setToolPath.
		if(toolBtns.containsKey(setTo))
		{
			toolBtns.get(setTo).setSelected(true);
			curTool = setTo;
		}
	}
	
	/**
	 * Sets the tool to edit the path of a given object.
	 * @param path - The GameObject option object which represents an object's path.
	 */
	public void setToolPath(GameObject.Option path)
	{
		//Toggle each button. The group ignores a deselected button, so it is cleared instead.
		toolbarBtnGrp.clearSelection();
		for(JToggleButton btn : toolBtns.values())
		{
			btn.revalidate();
		}
		
		//Make the canvas display the path.
		hWnd.getCanvas().setCurrentPath(path);
		// This is the only place curTool becomes PATH_EDITOR. No toolbar button represents it,
		// which is why every button is deselected first.
		curTool = Tool.PATH_EDITOR;
	}
	
	/**
	 * Sets whether or not the loading statistics display should be shown.
	 * @param isLoading - The loading status.
	 */
	public void setLoading(boolean isLoading)
	{
		// The bar is reset to 0 before it is shown, so an earlier percentage never flashes up.
		if(isLoading) setLoadingPercent(0);
		loadStats.setVisible(isLoading);
	}
	
	/**
	 * Sets the loading percentage display.
	 * @param percent - The value to use as the percentage.
	 */
	public void setLoadingPercent(int percent)
	{
		loadStats.setValue(percent);
	}
	
	public Minimap getMinimap()
	{
		return map;
	}
	
	public Tool getTool()
	{
		return curTool;
	}
	
	public GameObject getCurrentlySelected()
	{
		GameObject sel = null;
		// With nothing picked, curSelected is null and the map lookup yields null, so the caller
		// receives null.
		if(curTab == ToolboxTab.OBJECTS) sel = defaultSettings.get(curSelected);
		else sel = selectedTexture;
		
		// A deep clone is returned so that placed objects never share state with the default
		// object, which the settings panel edits in place.
		if(sel != null) return sel.deepClone();
		else return null;
	}
	
	public ToolboxTab getCurrentTab()
	{
		return curTab;
	}
	
	private JPanel getObjTypeSettingsPanel(GameObject.ObjType type, LinkedList<GameObject> gObjs, boolean repaint)
	{
		//Set up the return panel.
		JPanel ret = new JPanel();
		
		//Check for an empty list.
		if(gObjs.isEmpty()) return ret;
				
		//Use the first object as the model for the options to display.
		GameObject def = gObjs.get(0);
		
		//Lay out the components one below another.
		SpringLayout ospLayout = new SpringLayout();
		Component prevAdd = null;
		
		// Options are taken from the first object. Other objects are matched by option name, so
		// they are expected to be of the same type with the same option names.
		for(Iterator<GameObject.Option> gIt = def.getOptions().iterator(); gIt.hasNext();)
		{	
			GameObject.Option curOpt = gIt.next();
			
			//Store the actual option's that we are editing.
			LinkedList<GameObject.Option> opts = new LinkedList<GameObject.Option>();
			for(GameObject gObj : gObjs)
			{
				// The collected options are written together, so one control edits every selected
				// object of this type at once.
				if(gObj.getType() == type) opts.add(gObj.getOptionByName(curOpt.getName()));
			}
			
			//Add a label containing the Option name.
			JLabel lbl = new JLabel(curOpt.getName());
			
			//Set the label's font.
			lbl.setFont(subTitleFont);
			
			//Add it to the return panel.
			ret.add(lbl);
			
			//Add the label to the margin setting area.
			if(prevAdd == null)
			{
				//Just jump down four pixels to add it to the top.
				ospLayout.putConstraint(SpringLayout.NORTH, lbl, 4, SpringLayout.NORTH, ret);
			}
			else
			{
				ospLayout.putConstraint(SpringLayout.NORTH, lbl, 10, SpringLayout.SOUTH, prevAdd);
			}
			ospLayout.putConstraint(SpringLayout.WEST, lbl, 3, SpringLayout.WEST, ret);
			
			//Now add the value editor.
			switch(curOpt.getOptType())
			{
			case INT_RANGE:
				//Set up the slider listener to display its value.
				SettingListener sL = new SettingListener(opts, repaint, Integer.toString(curOpt.getIntRangeValue()), false);
				
				//Set up the slider with the value text listener lbl.
				SliderTextUpdater stL = new SliderTextUpdater(curOpt.getName(), lbl);
				
				//Create a new slider with the settings from curOpt.
				JSlider newSlider = new JSlider(
					curOpt.getIntRangeStart(), 
					curOpt.getIntRangeEnd(), 
					curOpt.getIntRangeValue());
				newSlider.setOrientation(JSlider.HORIZONTAL);
				newSlider.setSnapToTicks(true);
				newSlider.setMinorTickSpacing(curOpt.getIntRangeStep());
				newSlider.setMajorTickSpacing(curOpt.getIntRangeStep());
				newSlider.setPaintTicks(true);
				newSlider.addChangeListener(sL);
				newSlider.addChangeListener(stL);
				// The label is set once here so it shows "Name: value" before the slider is first
				// moved.
				stL.updateLbl(newSlider);
					
				// Each option label is placed below prevAdd, so prevAdd must always end up as the
				// last control added for the option.
				prevAdd = newSlider;
				newSlider.setFocusable(false);
				ret.add(prevAdd);
					
				//Now set the constraints on the slider.
				//Vertical margin first.
				ospLayout.putConstraint(SpringLayout.NORTH, prevAdd, 2, SpringLayout.SOUTH, lbl);
				
				//Now horizontal margin.
				ospLayout.putConstraint(SpringLayout.WEST, prevAdd, 8, SpringLayout.WEST, ret);
				ospLayout.putConstraint(SpringLayout.EAST, prevAdd, 2, SpringLayout.EAST, ret);
				
				break;
			case DOUBLE_RANGE:
				//Set up the listener for the double range.
				SettingListener sLdr = new SettingListener(opts, repaint, Double.toString(curOpt.getDoubleRangeValue()), false);
				
				//Create a new slider with the range and value, as for INT_RANGE.
				JSlider newSliderDr = new JSlider(curOpt.getIntRangeStart(), 
					curOpt.getIntRangeEnd(), 
					curOpt.getIntRangeValue());
				newSliderDr.setSnapToTicks(true);
				newSliderDr.setMinorTickSpacing(curOpt.getIntRangeStep());
				newSliderDr.addChangeListener(sLdr);
				
				prevAdd = newSliderDr;
				ret.add(prevAdd);
				
				//Set the layout constraints.
				ospLayout.putConstraint(SpringLayout.NORTH, prevAdd, 2, SpringLayout.SOUTH, lbl);
				
				break;
			case CHECKBOX_SET:
			case RADIOBOX_SET:
				//Set up all of the checkboxs and add them.
				ButtonGroup bGroup = new ButtonGroup();
				
				//Go through the full list of labels:
				//First, the labels that will be displayed.
				//Second, whether or not the button will be checked.
				LinkedHashMap<String, Boolean> lbls = curOpt.getLabels();
				
				Iterator<String> sIt = lbls.keySet().iterator();
				
				Component prevBtnAdd = null;
				while(sIt.hasNext())
				{
					//Create the new button.
					String oTxt = sIt.next();
					
					AbstractButton newBtn;
					if(curOpt.getOptType() == GameObject.Option.OptType.CHECKBOX_SET) newBtn = new JCheckBox(oTxt);
					else newBtn = new JRadioButton(oTxt);
					
					//Don't let them steal focus.
					newBtn.setFocusable(false);
					
					// Button order and initial checks come from the option's LinkedHashMap, so
					// they appear in insertion order.
					newBtn.setSelected(lbls.get(oTxt));
					
					//Create a listener for the new button.
					newBtn.addChangeListener(new SettingListener(opts, repaint, Boolean.toString(newBtn.isSelected()), false));
					
					//If it is a radio button, set it up in its own button group, disabling others when this one is selected.
					if(curOpt.getOptType() == GameObject.Option.OptType.RADIOBOX_SET) bGroup.add(newBtn);
					
					//Add the new button to the constraint system.
					if(prevBtnAdd == null) ospLayout.putConstraint(SpringLayout.NORTH, newBtn, 0, SpringLayout.SOUTH, lbl);
					else ospLayout.putConstraint(SpringLayout.NORTH, newBtn, 0, SpringLayout.SOUTH, prevBtnAdd);
					
					//Horizontal margin.
					ospLayout.putConstraint(SpringLayout.WEST, newBtn, 8, SpringLayout.WEST, ret);
					
					prevBtnAdd = newBtn;
					prevAdd = newBtn;
					
					//Add the button to the panel when done.
					ret.add(prevAdd);
				}
				
				break;
			case IMAGE:
				//Create a listener for the button.
				SettingListener sLi = new SettingListener(opts);
				
				//Set up a button to look through the texture library for a texture for this object.
				JButton setTex = new JButton("Set Texture");
				setTex.addActionListener(sLi);
								
				//Add the button.
				ret.add(setTex);
				
				prevAdd = setTex;
				
				//Set up the spring constraints.
				ospLayout.putConstraint(SpringLayout.WEST, prevAdd, 8, SpringLayout.WEST, ret);
				ospLayout.putConstraint(SpringLayout.NORTH, prevAdd, 2, SpringLayout.SOUTH, lbl);
				
				break;
			case PATH:
				// The path editor is offered only for a single selected object that is not the
				// shared default object, so the default settings of a type never get a path.
				if(opts != null && opts.size() == 1 && gObjs != null && gObjs.size() == 1 && gObjs.get(0) != defaultSettings.get(type))
				{
					GameObject.Option opt = opts.get(0);
					
					//Create an action listener for the button's click.
					SettingListener sLp = new SettingListener(opt);
					
					//Add a button which will allow the user to add nodes to the path.
					JButton btnP = new JButton("Set Path");
					btnP.addActionListener(sLp);
					
					//Add the button.
					ret.add(btnP);
					
					prevAdd = btnP;
					
					//Set up the spring constraints.
					ospLayout.putConstraint(SpringLayout.WEST, prevAdd, 8, SpringLayout.WEST, ret);
					ospLayout.putConstraint(SpringLayout.NORTH, prevAdd, 2, SpringLayout.SOUTH, lbl);
				}
				else
				{
					//Don't display anything.
					lbl.setText("");
				}
				break;
			case TEXT:
				//Create a new TextField display the character limit and default setting.
				JTextField newTxt = new JTextField(curOpt.getTextValue(), 16);
				// The char limit comes from the first option only. Every selected object of this
				// type shares the one text field.
				newTxt.setDocument(new SpalvaEdit.CharLimitDoc(opts.get(0).getCharLimit()));
				//Replacing the document clears the text, so set it again.
				newTxt.setText(curOpt.getTextValue());
				newTxt.setMaximumSize(new Dimension(40, 20));
				
				//And create a listener for key events.
				SettingListener sLt = new SettingListener(opts, true, curOpt.getTextValue(), type == GameObject.ObjType.LOCATION);
				newTxt.addActionListener(sLt);
				newTxt.addKeyListener(sLt);
				
				prevAdd = newTxt;
				
				ret.add(prevAdd);
				
				//Set up the spring constraints.
				ospLayout.putConstraint(SpringLayout.NORTH, prevAdd, 8, SpringLayout.SOUTH, lbl);
				ospLayout.putConstraint(SpringLayout.WEST, prevAdd, 10, SpringLayout.WEST, ret);
				// A negative pad keeps the text field 10 pixels inside the right edge, matching
				// the 10 pixel left inset.
				ospLayout.putConstraint(SpringLayout.EAST, prevAdd, -10, SpringLayout.EAST, ret);
				
				break;
			}
		}
		//Set the bottom of the returned panel.
		ospLayout.putConstraint(SpringLayout.SOUTH, ret, 2, SpringLayout.SOUTH, prevAdd);
		
		//Now set the layout.
		ret.setLayout(ospLayout);
		
		return ret;
	}
	
	public void setObjAddType(GameObject.ObjType type, boolean selectInTree)
	{
		//Update the selected object type.
		curSelected = type;
		
		//Set the default options for this object type.
		setSettingsPanelDefault(type);
		
		//Switch to the Add/Remove tool.
		setTool(Tool.ADD_REMOVE);
		
		//Select the correct object in the tree.
		if(selectInTree) selObjInTree(type);
	}
	
	public void setTexAddType(GameObject texture)
	{
		selectedTexture = texture;
		
		//Switch to the Add/Remove tool.
		setTool(Tool.ADD_REMOVE);
	}
	
	private void selObjInTree(GameObject.ObjType type)
	{
		//Set the tree's selection.
		objTree.setSelectionPath(new TreePath(ndMap.get(type).getPath()));
	}
	
	class SettingListener implements ChangeListener, ActionListener, KeyListener
	{
		//Mandatory structural variables.
		private LinkedList<GameObject.Option> effecting = null; //Options from the actual GameObject.
		private GameObject.Option pathToEdit = null;
		
		//Variables based on the type of object being edited.
		private boolean repaint = false;
		private boolean triggers = false;
		
		private String lastChange = "";
		
		public SettingListener(LinkedList<GameObject.Option> opt, boolean redraw, String def, boolean refreshTriggers)
		{
			effecting = opt;
			repaint = redraw;
			lastChange = def;
			triggers = refreshTriggers; //Triggers only configured for text configurations.
		}
		
		//A setting listener for choosing a texture.
		public SettingListener(LinkedList<GameObject.Option> opt)
		{
			effecting = opt;
			repaint = true;
		}
		
		public SettingListener(GameObject.Option opt)
		{
			effecting = null;
			pathToEdit = opt;
			repaint = false;
		}
		
		public void setDefault(String def)
		{
			lastChange = def;
		}

		@Override
		public void stateChanged(ChangeEvent ev)
		{
			Object src = ev.getSource();
			
			if(src instanceof JCheckBox)
			{
				JCheckBox jcb = (JCheckBox) src;
				
				// A button's ChangeListener fires on rollover, press and arm as well as on
				// selection, so comparing with lastChange stops the same value from being written
				// again on every hover.
				if(Boolean.toString(jcb.isSelected()).equals(lastChange)) return;
				
				//Update the effecting variables.
				for(GameObject.Option effectC : effecting)
				{
					effectC.setValue(jcb.getText(), jcb.isSelected(), false);
				}
					
				//Now update the lastChange variable to manage multiple listeners for one effecting value.
				lastChange = Boolean.toString(jcb.isSelected());
			}
			else if(src instanceof JRadioButton)
			{
				JRadioButton jrb = (JRadioButton) src;
				
				if(Boolean.toString(jrb.isSelected()).equals(lastChange)) return;
				
				// When a radio button is deselected, its option is left untouched. Only the newly
				// selected button writes, and the deselection just records the new state.
				if(jrb.isSelected())
				{
					//Update the effecting variables.
					for(GameObject.Option effectC : effecting)
					{
						effectC.setValue(jrb.getText(), jrb.isSelected(), true);
					}
				}
					
				//Now update the lastChange variable to manage multiple listeners for one effecting value.
				lastChange = Boolean.toString(jrb.isSelected());
			}
			else if(src instanceof JSlider)
			{
				JSlider jsl = (JSlider) src;
				
				// Slider events also fire while the knob is dragged, so only a changed integer
				// value is written.
				if(Integer.toString(jsl.getValue()).equals(lastChange)) return;
				
				//Update the effecting variables.
				for(GameObject.Option effectC : effecting)
				{
					effectC.setValue(jsl.getValue());
				}
					
				//Now update the lastChange variable to manage multiple listeners for one effecting value.
				lastChange = Integer.toString(jsl.getValue());
			}
			
			//Now update the canvas if repaint is enabled.
			if(repaint)
			{
				hWnd.repaintCanvas();
				hWnd.refreshTitle(hWnd.getCurFile(), true);
			}
			
			if(triggers)
			{
				hWnd.refreshTriggers();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Which constructor built this listener decides the branch. The texture constructor
			// sets effecting for its button (a text field's Enter also comes here), and the path
			// constructor leaves it null and sets pathToEdit.
			if(effecting != null && e.getSource() instanceof JButton)
			{
				hWnd.getTextureLibrary().showObjectTextureChooser(effecting);
			}
			else if(pathToEdit != null && e.getSource() instanceof JButton)
			{
				// The "Set Path" button toggles. The first click enters path editing for this
				// option, and a second click while still in the path tool returns to MOVE_SELECT.
				if(hWnd.getToolbar().getTool() != Tool.PATH_EDITOR) hWnd.getToolbar().setToolPath(pathToEdit);
				else hWnd.getToolbar().setTool(Tool.MOVE_SELECT);
			}
			
			if(triggers)
			{
				hWnd.refreshTriggers();
			}
		}

		@Override
		public void keyTyped(KeyEvent e) //Unused.
		{			
		}

		@Override
		public void keyPressed(KeyEvent e) //Unused.
		{
		}

		@Override
		public void keyReleased(KeyEvent e) //Used!
		{
			if(e.getSource() instanceof JTextField)
			{
				JTextField jtf = (JTextField) e.getSource();
				String newVal = jtf.getText();
				
				//Don't allow an unnecessary redraw.
				if(lastChange.equals(newVal)) return;
				
				//Update each text option.
				for(GameObject.Option effectC : effecting)
				{
					// Options are matched by name, and only TEXT options are written. A same-named
					// option of another kind is left alone.
					if(effectC.getType() == GameObject.Option.OptType.TEXT)
					{
						effectC.setValue(newVal);
					}
				}
				
				//Redraw the canvas immediately.
				hWnd.repaintCanvas();
				
				//Update the lastChange variable.
				lastChange =  newVal;
				
				if(triggers)
				{
					hWnd.refreshTriggers();
				}
			}
		}
	}
	
	//Makes sure the settings panel's text updates when the slider changes position.
	class SliderTextUpdater implements ChangeListener
	{
		String defTxt;
		JLabel toUpdate;
		
		public SliderTextUpdater(String def, JLabel update)
		{
			defTxt = def;
			toUpdate = update;
		}
		
		@Override
		public void stateChanged(ChangeEvent ev) 
		{
			if(ev.getSource() instanceof JSlider)
			{
				updateLbl((JSlider)ev.getSource());
			}
		}
		
		public void updateLbl(JSlider use)
		{
			// With a name of "Speed" and a value of 5, the label reads "Speed: 5".
			toUpdate.setText(defTxt + ": " + use.getValue());
		}
	}
	
	class TabListener implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent ev) 
		{
			if(ev.getSource() instanceof JTabbedPane)
			{
				JTabbedPane pane = (JTabbedPane)ev.getSource();
				
				//Get the selected tab and switch the associated value.
				int sel = pane.getSelectedIndex();
				
				switch(sel)
				{
				// Index 1 is the Textures tab because it is added second. Any other index,
				// including -1 for no selection, counts as OBJECTS.
				case 1:
					curTab = ToolboxTab.TEXTURES;
					break;
					
				default:
					curTab = ToolboxTab.OBJECTS;
					break;
				}
			}
		}
	}
	
	class ToolbarListener implements ActionListener
	{
		HashMap<AbstractButton, Tool> toolbarBtns = new HashMap<AbstractButton, Tool>();
		
		public void addToolbarBtn(AbstractButton btn, Tool tl)
		{
			btn.addActionListener(this);
			// Each button is mapped to its tool, so one listener can serve every toolbar button.
			toolbarBtns.put(btn, tl);
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(toolbarBtns.containsKey(e.getSource()))
			{
				setTool(toolbarBtns.get(e.getSource()));
			}
		}
	}
	
	class TreeClickHandler implements TreeSelectionListener
	{
		@Override
		public void valueChanged(TreeSelectionEvent ev)
		{
			// One handler serves both trees. Anything that is not objTree is treated as the
			// texture tree.
			if(ev.getSource() == objTree)
			{
				//Get the node that was selected.
				DefaultMutableTreeNode clickedNode = (DefaultMutableTreeNode) objTree.getLastSelectedPathComponent();
				
				//If this is a leaf node, switch the current object type to that node's object type.
				if(clickedNode != null && clickedNode.isLeaf() && clickedNode.getUserObject() instanceof GameObject.ObjType)
				{
									
					GameObject.ObjType type = (GameObject.ObjType) clickedNode.getUserObject();
					
					// selectInTree is false because the tree already holds this selection.
					// Selecting it again would fire this listener again.
					setObjAddType(type, false);
				}
			}
			else
			{
				//Get the texture object.
				JTree src = (JTree) ev.getSource();
				
				//Get the node that was selected.
				DefaultMutableTreeNode clickedNode = (DefaultMutableTreeNode) src.getLastSelectedPathComponent();
				
				//If this is a leaf node, switch the current object type to that node's object type.
				if(clickedNode != null && clickedNode.isLeaf() && clickedNode.getUserObject() instanceof GameObject)
				{
									
					GameObject texture = (GameObject) clickedNode.getUserObject();
					
					// A leaf holding a non-texture GameObject changes nothing.
					if(texture.getType() == GameObject.ObjType.TEXTURE) setTexAddType(texture);
				}
				else
				{
					// Clearing the selection or picking a folder drops the selected texture, and
					// setTexAddType still switches to ADD_REMOVE.
					setTexAddType(null);
				}
			}
		}
	}
}
