/*
 * Builds a help window for the level editor: a JFrame split between a table-of-contents tree on
 * the left and a content area on the right that shows one page at a time. The constructor builds
 * every page up front and stores each topic page in pgMap under the same string as its tree leaf.
 * It shows a welcome page first. Pages are laid out by GuiSection, which appends title,
 * explanation and bulleted rows to a GridBagLayout panel and returns the next free row, so several
 * sections can be chained on one page. Selecting a leaf makes TblContentsListener look up that key
 * and swap the page into the content panel, while showHelp centers the frame over the editor and
 * shows it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class is the help window, with a table of contents beside the help pages
 */
class HelpWindows {
    /**
     * Owning editor window, used to center the help frame and as the parent of the about dialog.
     */
    private SpalvaEdit hWnd;
    private JFrame hlpWnd;
    /**
     * Right side of the split pane; swapContents replaces its single child each time a page is
     * chosen.
     */
    private JPanel content;
    private JSplitPane treeAndContent;
    private JTree tblOfCont;
    /**
     * Maps a tree leaf's text to its page; keys must match the leaf strings exactly, or selecting
     * that leaf does nothing.
     */
    private HashMap<String,JPanel> pgMap;
    //Set up the help window
    public HelpWindows(SpalvaEdit parent) {
        hWnd = parent;
        hlpWnd = new JFrame("GamutEditor Help");
        pgMap = new HashMap<String,JPanel>();
        // The icon is resolved relative to this class's location on the classpath.
        hlpWnd.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("eIcon.gif")));
        content = new JPanel();
        content.setLayout(new BorderLayout());
        //Create the main page
        Font ttFont = new Font("SansSerif", Font.BOLD, 32);
        Font subTtFont = new Font("SansSerif", Font.BOLD, 18);
        Font emFont = new Font("SansSerif", Font.BOLD, 14);
        Font textFont = new Font("SansSerif", Font.PLAIN, 14);
        JPanel main = new JPanel();
        main.setBackground(Color.white);
        JTextArea useTbl = new JTextArea("Welcome to GamutEditor! Use the table of contents to the left to select a topic to get help for.");
        SpalvaEdit.setupTxtAreaDisplay(useTbl, textFont);
        JLabel icon = new JLabel(new ImageIcon(getClass().getResource("eIconSmall.gif")));
        JLabel mTtl = new JLabel("GamutEditor Help");
        mTtl.setFont(ttFont);
        main.add(icon);
        main.add(mTtl);
        main.add(useTbl);
        // The icon sits 5px from the left and 9px down, and the title 10px right of the icon and
        // 3px down. The text goes 10px below the icon, indented 20px and held 10px off the right
        // edge, so it wraps to the panel width.
        SpringLayout mLay = new SpringLayout();
        mLay.putConstraint(SpringLayout.WEST, icon, 5, SpringLayout.WEST, main);
        mLay.putConstraint(SpringLayout.NORTH, icon, 9, SpringLayout.NORTH, main);
        mLay.putConstraint(SpringLayout.WEST, mTtl, 10, SpringLayout.EAST, icon);
        mLay.putConstraint(SpringLayout.NORTH, mTtl, 3, SpringLayout.NORTH, main);
        mLay.putConstraint(SpringLayout.NORTH, useTbl, 10, SpringLayout.SOUTH, icon);
        // Tying main's bottom to the text area's bottom makes the welcome page's height follow the
        // wrapped text, which the scroll pane needs.
        mLay.putConstraint(SpringLayout.SOUTH, main, 0, SpringLayout.SOUTH, useTbl);
        mLay.putConstraint(SpringLayout.WEST, useTbl, 20, SpringLayout.WEST, main);
        mLay.putConstraint(SpringLayout.EAST, useTbl, -10, SpringLayout.EAST, main);
        main.setLayout(mLay);
        //Menus
        JPanel menusIn = new JPanel();
        menusIn.setLayout(new GridBagLayout());
        GuiSection fl = new GuiSection("File Menu", "The file menu has options to create a new level, open a level " +
                "file (slv file), save the level, save the level under a different name, or exit the editor. All of " +
                "these actions have hotkeys that are displayed on the menu.", null);
        GuiSection ed = new GuiSection("Edit Menu", "From this menu, you can clear the map, edit settings, and edit " +
                "the triggers this level has. The settings effect both the editor's behavior and level-specific settings.", null);
        GuiSection ft = new GuiSection("Filter Menu", "This menu has several items, all of which can be checked or " +
                "unchecked. If an item is unchecked, objects that correspond to that item will be hidden. Otherwise, " +
                "objects that correspond to that item will be visible. For instance, unchecking \"Red\" will result " +
                "in all red blocks not being visible in the editor. You can also use this feature to hide locations, " +
                "to make the map easier to edit when you're not working on triggers.", null);
        JLabel title = new JLabel("Menus");
        title.setFont(ttFont);
        // Row 1 holds the page title spanning both grid columns, so sections start at row 2.
        menusIn.add(title, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        // Each section returns its next free row, so i chains them: File takes rows 2-3, Edit 4-5
        // and Filter 6-7, leaving 8.
        int i = 2;
        i = fl.makeGuiRepresentation(menusIn, i, false, subTtFont, emFont, textFont);
        i = ed.makeGuiRepresentation(menusIn, i, false, subTtFont, emFont, textFont);
        // Only the final section is flagged last, so its bottom row takes all spare vertical space
        // and earlier rows stay packed at the top.
        i = ft.makeGuiRepresentation(menusIn, i, true, subTtFont, emFont, textFont);
        JPanel menus = packageStretchable(menusIn);
        // The fixed preferred height is what the enclosing scroll pane uses as the page height, so
        // it does not grow by itself when text is added.
        menus.setPreferredSize(new Dimension(400, 525));
        pgMap.put("Menus", menus);
        //Tools
        JPanel toolsIn = new JPanel();
        toolsIn.setLayout(new GridBagLayout());
        // Tool sections have no explanation and show an icon beside the title. Each bullet takes
        // two rows, so select-move fills rows 2-4 and returns 5.
        GuiSection sm = new GuiSection("Select-Move Tool", null, new ImageIcon(getClass().getResource("cursor.png")),
                new GuiSection.BulletedItem("Left Click", "When this tool is selected, left clicking a single "
                + "object will select it. Also, left clicking and dragging with this tool will draw a selection box "
                + "so you can select multiple things. You can use shift to add to selection, alt to subtract from one, "
                + "or alt+shift to invert one. Once objects are selected, you can move them by clicking on one "
                + "and dragging it around.\n\nAlso, once an object or group of objects is " +
                "selected, it's options can be seen below the object tree."));
        GuiSection ar = new GuiSection("Add-Remove Tool", null, new ImageIcon(getClass().getResource("plusminus.png")),
                new GuiSection.BulletedItem("Left Click", "Left clicking with this tool will create a new object. The "
                + "object that is created is determined by what is selected from the object tree (the tree below the "
                + "minimap). You can also drag to create many objects."),
                new GuiSection.BulletedItem("Right Click", "Right clicking (or dragging) will delete any "
                + "objects you pass over."));
        GuiSection lc = new GuiSection("Location Tool", null, new ImageIcon(getClass().getResource("location.png")),
                new GuiSection.BulletedItem("Left Click", "Left clicking creates a new location. Locations can be "
                + "manipulated with the select-move tool just like any other object (you can move or rename them using "
                + "select-move)."), new GuiSection.BulletedItem("Right Click", "Holding the right mouse button "
                + "and dragging while on a location will resize that location."));
        JLabel tlTitle = new JLabel("Tools");
        tlTitle.setFont(ttFont);
        toolsIn.add(tlTitle, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        i = 2;
        i = sm.makeGuiRepresentation(toolsIn, i, false, subTtFont, emFont, textFont);
        i = ar.makeGuiRepresentation(toolsIn, i, false, subTtFont, emFont, textFont);
        i = lc.makeGuiRepresentation(toolsIn, i, true, subTtFont, emFont, textFont);
        JPanel tools = packageStretchable(toolsIn);
        tools.setPreferredSize(new Dimension(400, 720));
        pgMap.put("Tools", tools);
        //Minimap
        JPanel mmpIn = new JPanel();
        mmpIn.setLayout(new GridBagLayout());
        GuiSection mmp = new GuiSection("Minimap", "The minimap provides a smaller view of the map you're " +
                "building. As you scroll through it, notice the blue box representing your viewport. If you click or " +
                "click and drag on the minimap, you can jump to parts of your map very quickly.", null);
        JLabel mmpTitle = new JLabel("Minimap");
        mmpTitle.setFont(ttFont);
        mmpIn.add(mmpTitle, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        i = 2;
        i = mmp.makeGuiRepresentation(mmpIn, i, true, subTtFont, emFont, textFont);
        // This page skips packageStretchable and gets no preferred size, so it is made white here
        // and sized by its own layout.
        mmpIn.setBackground(Color.white);
        pgMap.put("Minimap", mmpIn);
        //Object Tree
        JPanel otIn = new JPanel();
        otIn.setLayout(new GridBagLayout());
        GuiSection obj = new GuiSection("Objects", "Objects are the " +
                "basic building blocks of a map. Notice that whenever you select an object, settings appear right below it. You can use " +
                "these settings to set what kind of object you'll drop in, however, if you select an object with the " +
                "select-move tool, you can also change its settings there and see the results happen right on the level.", null);
        GuiSection tex = new GuiSection("Textures", "Textures are just background images that the player does not " +
                "interact or collide with.You can use them to beautify a level. A common trick is to draw large blocks as textures, " +
                "and then line those textures with invisible blocks in order to make the texture seem solid.", null);
        JLabel otTitle = new JLabel("Object Tree");
        otTitle.setFont(ttFont);
        otIn.add(otTitle, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        i = 2;
        i = obj.makeGuiRepresentation(otIn, i, false, subTtFont, emFont, textFont);
        i = tex.makeGuiRepresentation(otIn, i, true, subTtFont, emFont, textFont);
        JPanel ot = packageStretchable(otIn);
        ot.setPreferredSize(new Dimension(400, 300));
        pgMap.put("Object Tree", ot);
        //Table of Contents
        DefaultMutableTreeNode menu = new DefaultMutableTreeNode("Table Of Contents");
        DefaultMutableTreeNode mmn = new DefaultMutableTreeNode("Menus");
        DefaultMutableTreeNode mtl = new DefaultMutableTreeNode("Tools");
        DefaultMutableTreeNode mmpn = new DefaultMutableTreeNode("Minimap");
        DefaultMutableTreeNode ott = new DefaultMutableTreeNode("Object Tree");
        menu.add(mmn);
        menu.add(mtl);
        menu.add(mmpn);
        menu.add(ott);
        TblContentsListener tcLstn = new TblContentsListener();
        tblOfCont = new JTree(menu);
        tblOfCont.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tblOfCont.addTreeSelectionListener(tcLstn);
        tblOfCont.setFocusable(false);
        JScrollPane tblContsPane = new JScrollPane(tblOfCont);
        // The divider starts 120px in. Resize weight 0 sends all extra width to the content side
        // when the frame grows.
        treeAndContent = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tblContsPane, content);
        treeAndContent.setContinuousLayout(true);
        treeAndContent.setDividerLocation(120);
        // These minimum sizes bound how far the divider can be dragged either way.
        content.setMinimumSize(new Dimension(400, 300));
        tblContsPane.setMinimumSize(new Dimension(100, 300));
        treeAndContent.setResizeWeight(0.0);
        // The welcome page is shown directly rather than through pgMap, so it has no tree entry
        // and appears only until another page is chosen.
        tcLstn.swapContents(main);
        hlpWnd.add(treeAndContent);
        // The starting size equals the minimum, so the frame opens at its smallest allowed size.
        hlpWnd.setSize(new Dimension(600, 400));
        hlpWnd.setMinimumSize(new Dimension(600, 400));
    }
    //Wraps a page in a white panel that stretches to the full width
    private JPanel packageStretchable(JPanel in) {
        // Puts in inside ret using SpringLayout: in's top is pinned to ret's top and ret's bottom
        // to in's bottom, so ret's height follows the page, and width is handed to
        // SpalvaEdit.setFullWidth. Only in is turned white; ret keeps its default background.
        JPanel ret = new JPanel();
        in.setBackground(Color.white);
        ret.add(in);
        SpringLayout lay = new SpringLayout();
        lay.putConstraint(SpringLayout.NORTH, in, 0, SpringLayout.NORTH, ret);
        lay.putConstraint(SpringLayout.SOUTH, ret, 0, SpringLayout.SOUTH, in);
        SpalvaEdit.setFullWidth(lay, in, ret);
        ret.setLayout(lay);
        return ret;
    }
    //A simple method to show the help
    public void showHelp() {
        // Centers the help frame on the editor. With the editor at (100,50) sized 1000x700 and
        // help at 600x400, the frame goes to (100+500-300, 50+350-200) = (300,200). The same frame
        // is reused, so it reopens on the last page chosen.
        Point p = hWnd.getLocation();
        Dimension sWh = hlpWnd.getSize();
        Dimension mWh = hWnd.getSize();
        hlpWnd.setLocation(p.x - sWh.width/2+mWh.width/2, p.y - sWh.height/2 + mWh.height/2);
        hlpWnd.setVisible(true);
    }
    //A method to show an "about" dialog
    public void showAbout() {
        // Modal information dialog parented to the editor window, so it appears over it and blocks
        // it until dismissed.
        JOptionPane.showMessageDialog(hWnd, "Gamut Editor v1\nEditor by Alex Sample\nGamut by Sample Studio:\n      www.game-studio.example", "About", JOptionPane.INFORMATION_MESSAGE);
    }
    //Builds a titled help section with an optional explanation and bulleted items
    static class GuiSection {
        private String ttl = null;
        private String explain = null;
        /**
         * Starts as an empty array so the row loop in makeGuiRepresentation runs without a null
         * check when no bullets are given.
         */
        private BulletedItem[] items = new BulletedItem[0];
        private ImageIcon icon;
        public GuiSection(String title, String explanitory, ImageIcon icn, BulletedItem ... itms) {
            ttl = title;
            explain = explanitory;
            // With no trailing arguments, varargs supplies an empty array; this check matters only
            // when null is passed explicitly as the array.
            if (itms != null)
                items = itms;
            icon = icn;
        }
        public int makeGuiRepresentation(JPanel panel, int startRow, boolean last, Font fTtl, Font fSubTtl, Font fText) {
            // Adds rows to panel from startRow and returns the next unused row. The title spans
            // both columns, the explanation follows if present, and each bullet adds a label row
            // and a description row. When last is true, the section's final row gets weighty 1.0,
            // so GridBagLayout gives it the leftover height and everything above stays
            // top-aligned.
            int i = startRow;
            Insets titlePad = new Insets(10,15,0,0);
            JLabel ttlLbl = new JLabel(ttl);
            ttlLbl.setFont(fTtl);
            if (icon != null) {
                ttlLbl.setIcon(icon);
            }
            // The title is the bottom row only when there is neither an explanation nor any
            // bullet, so only then does it take the weight.
            double wy1 = last && explain == null && (items == null || items.length == 0) ? 1.0 : 0.0;
            panel.add(ttlLbl, new GridBagConstraints(1, i, 2, 1, 1.0, wy1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, titlePad, 0, 0));
            i++;
            if (explain != null) {
                Insets expPad = new Insets(5,30,20,10);
                JTextArea expln = new JTextArea(explain);
                SpalvaEdit.setupTxtAreaDisplay(expln, fText);
                // With bullets present, the weight goes to the last description instead of the
                // explanation.
                double wy = last && (items == null || items.length == 0) ? 1.0 : 0.0;
                panel.add(expln, new GridBagConstraints(1, i, 2, 1, 1.0, wy, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, expPad, 0, 0));
                i++;
            }
            for (int z = 0; z < items.length; z++) {
                BulletedItem bi = items[z];
                Insets expPad = new Insets(0,30,5,0);
                Insets dscPad = new Insets(0,50,15,10);
                JLabel blLbl = new JLabel(bi.title);
                blLbl.setFont(fSubTtl);
                JTextArea blExp = new JTextArea(bi.desc);
                SpalvaEdit.setupTxtAreaDisplay(blExp, fText);
                panel.add(blLbl, new GridBagConstraints(1, i, 1, 1, 0.5, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, expPad, 0, 0));
                // An empty label fills column 2 so the bullet title, at weightx 0.5, shares the
                // row evenly and the two-column grid keeps its shape.
                panel.add(new JLabel(""), new GridBagConstraints(2, i, 1, 1, 0.5, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, expPad, 0, 0));
                i++;
                // Only the last bullet of the last section stretches, for example the Right Click
                // description of the Location Tool.
                double wy = last && z == items.length - 1 ? 1.0 : 0.0;
                panel.add(blExp, new GridBagConstraints(1, i, 2, 1, 1.0, wy, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, dscPad, 0, 0));
                i++;
            }
            return i;
        }
        static class BulletedItem {
            /**
             * Plain holder whose fields are read directly by makeGuiRepresentation.
             */
            public String title = null;
            public String desc = null;
            public BulletedItem(String title, String desc) {
                this.title = title;
                this.desc = desc;
            }
        }
    }
    //This class switches the content when the table of contents is used
    class TblContentsListener implements TreeSelectionListener {

        @Override
        public void valueChanged(TreeSelectionEvent ev) {
            // The selection is read from the tree rather than from the event.
            DefaultMutableTreeNode clickedNode =
                (DefaultMutableTreeNode) tblOfCont.getLastSelectedPathComponent();
            // Only string leaves are looked up; the node is null when the selection is cleared.
            if (clickedNode != null && clickedNode.isLeaf() && clickedNode.getUserObject() instanceof String) {
                String sel = (String) clickedNode.getUserObject();
                JPanel selPn = pgMap.get(sel);
                if (selPn != null)
                    swapContents(selPn);
            }

        }
        public void swapContents(JPanel newPane) {
            // Removes the old page and wraps the new one in a fresh scroll pane. Revalidate and
            // repaint are needed because the component tree changes while the frame may already be
            // showing.
            content.removeAll();
            JScrollPane toAdd = new JScrollPane(newPane);
            content.add(toAdd, BorderLayout.CENTER);
            content.revalidate();
            content.repaint();
        }

    }
}
