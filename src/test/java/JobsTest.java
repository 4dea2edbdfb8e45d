/*
 * Runs the editor's user-facing jobs end to end. Each test starts from the editor EditorTestBase
 * creates and acts only through canvas clicks, key presses, toolbar buttons, menus and dialogs.
 * The tests expect positions to snap to multiples of 25: a click at (35,10) gives a block at
 * (25,0). Results are checked through editor getters, reflection into private fields, the change
 * marker in the title, saved file text, and pixels from components painted into a 400 by 300
 * image. Shared setups such as a flying enemy with a path, or a selected red block, are built by
 * helper methods.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

/** One test for each job of the editor (job 1 is in StartTest), driven through its own window. */
class JobsTest extends EditorTestBase {
    /**
     * Short names for the object types the assertions filter on.
     */
    static final GameObject.ObjType BLOCK = GameObject.ObjType.BLOCK, PLAYER = GameObject.ObjType.PLAYER,
            FLYING = GameObject.ObjType.FLYING, NODE = GameObject.ObjType.PATH_NODE, LOCATION = GameObject.ObjType.LOCATION;

    BufferedImage paint() {
        return paint(ed.getCanvas());
    }

    static BufferedImage paint(JComponent c) {
        return edt(() -> {
            // The fixed 400 by 300 image captures only the top-left of the component, where every
            // pixel the tests check lies.
            BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // Paints off-screen on the event thread; the result does not depend on whether the
            // window is visible.
            c.paint(g);
            g.dispose();
            return img;
        });
    }

    void deselect() {
        tool(EditorToolbar.Tool.MOVE_SELECT);
        // Drags a selection box over the empty corner from (390,290) to (380,280), so no object
        // stays selected.
        drag(1, 390, 290, 380, 280);
    }

    static JFrame triggerWindow() {
        // Waits for the trigger window that Edit > Triggers opens.
        return (JFrame) window(w -> w instanceof TriggerDB);
    }

    /** The combo box of the trigger editor whose first item reads first. */
    static JComboBox<?> combo(JFrame w, String first) {
        // The trigger editor holds several combo boxes, told apart by their first item, such as
        // "[Nowhere]". get throws NoSuchElementException if none matches.
        return edt(() -> all(w, JComboBox.class).stream().filter(c -> c.getItemCount() > 0 && first.equals(c.getItemAt(0).toString())).findFirst().get());
    }

    static void chooseItem(JComboBox<?> c, String text) {
        // setSelectedIndex fires the combo's action listeners, as a user's choice would.
        edt(() -> {
            for (int i = 0; i < c.getItemCount(); i++)
                if (text.equals(c.getItemAt(i).toString())) { c.setSelectedIndex(i); return; }
            throw new AssertionError("no item " + text);
        });
    }

    /** Places a flying enemy at (25,25) and gives it path nodes at (100,25), (100,100), (25,100). */
    GameObject flyingEnemyWithPath() {
        pick("Flying Enemy");
        click(30, 30);
        // S switches to the Select-Move tool (job05 checks this). The second click at (30,30)
        // selects the enemy placed at (25,25), so Set Path acts on it.
        type(KeyEvent.VK_S);
        click(30, 30);
        press(ed.getToolbar(), "Set Path");
        assertEquals(EditorToolbar.Tool.PATH_EDITOR, ed.getSelectedTool());
        // In path mode each left click adds a node at its cell: (110,30) gives (100,25), (110,110)
        // gives (100,100), and (30,110) gives (25,100).
        click(110, 30);
        click(110, 110);
        click(30, 110);
        return objects(FLYING).get(0);
    }

    @Test
    void job02_placeEveryObjectTypeFromTheTreeAndByKey() {
        // Labels as they appear in the Objects tree. They are placed 50 pixels apart, at x 10, 60,
        // 110 and so on.
        String[] types = {"Block", "Player", "Turret", "Stationary Turret", "Patrolling Enemy", "Flying Enemy"};
        for (int i = 0; i < types.length; i++) {
            pick(types[i]);
            click(10 + 50 * i, 10);
        }
        // The object at cell (50*i, 0) must be the type picked for that click, compared by
        // toString.
        for (int i = 0; i < types.length; i++) assertEquals(types[i], at(50 * i, 0).get(0).toString());
        assertTrue(changed());

        // B, T and P pick block, turret and player without the tree; the following click places
        // the picked type.
        type(KeyEvent.VK_B);
        click(10, 60);
        type(KeyEvent.VK_T);
        click(60, 60);
        type(KeyEvent.VK_P);
        click(110, 60);
        assertEquals("Block", at(0, 50).get(0).toString());
        assertEquals("Turret", at(50, 50).get(0).toString());
        // Only one player remains, at (100,50): placing a second player leaves no player at
        // (50,0), where the first one was put.
        assertEquals(Arrays.asList(new Point(100, 50)), locs(objects(PLAYER)));
    }

    @Test
    void job03_removeWithRightClickAndRightDragAlongWithPathNodes() {
        pick("Block");
        // Dragging along y 160 over x 10, 12, 35, 60 and 85 fills the cells at x 0, 25, 50 and 75.
        // The move to 12 stays in the first cell, so four blocks result.
        drag(1, 10, 160, 12, 160, 35, 160, 60, 160, 85, 160);
        assertEquals(4, objects(BLOCK).size());
        // A right click at 35 removes the block at (25,150). The right drag over x 55 to 80
        // removes (50,150) and (75,150), which leaves only (0,150).
        click(35, 160, 3);
        drag(3, 55, 160, 57, 160, 80, 160);
        assertEquals(Arrays.asList(new Point(0, 150)), locs(objects(BLOCK)));

        flyingEnemyWithPath();
        assertEquals(3, objects(NODE).size());
        tool(EditorToolbar.Tool.ADD_REMOVE);
        // A right click on the enemy with the Add-Remove tool must also remove its three path
        // nodes.
        click(30, 30, 3);
        assertTrue(objects(FLYING).isEmpty());
        assertTrue(objects(NODE).isEmpty());
    }

    @Test
    void job04_placeTextureFromTheTexturesTab() throws Exception {
        JTabbedPane tabs = edt(() -> all(ed.getToolbar(), JTabbedPane.class).get(0));
        // Tab index 1 of the toolbar is expected to be the textures tab.
        edt(() -> tabs.setSelectedIndex(1));
        select(ed.getTextureLibrary().getTextureTree(), "placeholder.png");
        click(60, 60);
        GameObject t = at(50, 50).get(0);
        assertEquals(GameObject.ObjType.TEXTURE, t.getType());
        // toUnix turns the path into forward slashes, so the check holds on any platform.
        assertEquals("gfx/textures/placeholder.png", SpalvaEdit.toUnix(t.getFullName()));
        assertEquals(new Dimension(50, 50), t.getObjWH());
        // The click at x 760 falls in column 30 of 25-pixel cells (760/25 = 30.4). Only the
        // texture then placed by the click at (60,35) may be found at (50,25).
        click(760, 10);
        click(60, 35);
        assertEquals(Arrays.asList(new Point(50, 25)), locs(at(50, 25)), "column 30 is not the next row's column 2");

        // Written into the real gfx/textures folder under the working directory, so it is deleted
        // in finally to keep later tests and runs unaffected.
        File broken = new File("gfx/textures/broken.png");
        Files.write(broken.toPath(), "not an image".getBytes());
        try {
            SpalvaEdit other = new SpalvaEdit();
            // A new editor reads the texture folder again; its tree must list placeholder.png
            // alone, without the file that is not an image.
            assertEquals(Arrays.asList("placeholder.png"), edt(() -> StartTest.children((TreeNode) other.getTextureLibrary().getTextureTree().getModel().getRoot())));
        } finally {
            broken.delete();
        }
    }

    @Test
    void job05_selectMoveAndDeleteTheSelection() {
        pick("Block");
        // Blocks at (0,0), (25,0) and (0,100).
        click(10, 10);
        click(35, 10);
        click(10, 110);
        type(KeyEvent.VK_S);
        assertEquals(EditorToolbar.Tool.MOVE_SELECT, ed.getSelectedTool());
        // Dragged from bottom-left (2,40) to top-right (60,5), the box covers the top row only, so
        // the two top blocks are selected and the one at (0,100) is not.
        drag(1, 2, 40, 60, 5);
        assertEquals(new HashSet<>(Arrays.asList(new Point(0, 0), new Point(25, 0))), new HashSet<>(locs(new ArrayList<>(ed.getSelected()))));

        // Dragging a selected block down from y 10 to y 60 moves the whole selection by 50 pixels,
        // so both top blocks land at y 50.
        drag(1, 30, 10, 30, 35, 30, 60);
        assertTrue(at(0, 0).isEmpty());
        assertEquals(2, at(0, 50).size() + at(25, 50).size());

        // Delete removes only the selected blocks, then empties the selection.
        type(KeyEvent.VK_DELETE);
        assertEquals(Arrays.asList(new Point(0, 100)), locs(objects(BLOCK)));
        assertTrue(ed.getSelected().isEmpty());
    }

    /** Places a block with the default colour set to Red and selects it with the Select-Move tool. */
    GameObject selectedRedBlock() {
        pick("Block");
        // Red is pressed before placing, so it becomes the colour of new blocks.
        press(ed.getToolbar(), "Red");
        click(10, 10);
        type(KeyEvent.VK_S);
        click(10, 10);
        return at(0, 0).get(0);
    }

    @Test
    void job06_settingsPanelEditsTypeDefaultsAndSelectedObjects() {
        GameObject block = selectedRedBlock();
        assertEquals("Red", color(block));
        assertEquals(Arrays.asList(block), new ArrayList<>(ed.getSelected()));
        // With a block selected, the settings buttons change that block.
        press(ed.getToolbar(), "Pushable");
        press(ed.getToolbar(), "Blue");
        assertTrue(block.getOptionByName("Physics Options").getSelectedOptions().contains("Pushable"));
        assertEquals("Blue", color(block));

        pick("Player");
        click(60, 10);
        type(KeyEvent.VK_S);
        click(60, 10);
        GameObject player = at(50, 0).get(0);
        // The fifth slider in the toolbar (index 4) is expected to be the player's Jump Height.
        JSlider jump = edt(() -> all(ed.getToolbar(), JSlider.class).get(4));
        edt(() -> jump.setValue(11));
        assertEquals(11, player.getOptionByName("Jump Height").getIntRangeValue());

        pick("Block");
        click(110, 10);
        // The new block is still red: pressing Blue while a block was selected changed only that
        // block, not the default for new blocks.
        assertEquals("Red", color(at(100, 0).get(0)));
    }

    @Test
    void job07_setBlockTextureDrawsItsColourVariantAndDefaultClearsIt() {
        GameObject block = selectedRedBlock();
        // Queued with later because Set Texture opens the modal Texture Chooser.
        later(() -> button(ed.getToolbar(), "Set Texture").doClick());
        JDialog ch = dialog("Texture Chooser");
        select(tree(ch, "Object Sprites"), "placeholder");
        press(ch, "Set Textures");
        waitFor(() -> !ch.isShowing());
        GameObject.Option tex = block.getOptionByName("Texture");
        assertEquals("gfx/obj/placeholder.png", SpalvaEdit.toUnix(tex.getFullFilename()));
        // The option holds a loaded image at variant index 7 once the texture is set.
        assertNotNull(tex.getImage(7));

        deselect();
        // Once nothing is selected, the pixel at (12,12), inside the block at (0,0), must paint
        // pure red.
        assertEquals(Color.red.getRGB(), paint().getRGB(12, 12));

        click(10, 10);
        later(() -> button(ed.getToolbar(), "Set Texture").doClick());
        // Default clears the texture: the file name becomes empty and no image remains.
        press(dialog("Texture Chooser"), "Default");
        assertEquals("", tex.getFullFilename());
        assertNull(tex.getImage(0));
    }

    @Test
    void job08_drawResizeAndNameLocations() {
        tool(EditorToolbar.Tool.LOCATION);
        // The drag from (30,30) through (55,30) to (80,55) spans cells (25,25) to (75,50), so the
        // location is 75 by 50.
        drag(1, 30, 30, 55, 30, 80, 55);
        GameObject loc = objects(LOCATION).get(0);
        assertEquals(new Rectangle(25, 25, 75, 50), new Rectangle(loc.getLoc(), loc.getObjWH()));
        // The first location gets id 0.
        assertEquals(0, loc.getLocID());

        // A right drag from (30,30) to (130,30) resizes it to span cells (25,25) to (125,25),
        // which gives 125 by 25.
        drag(3, 30, 30, 130, 30);
        assertEquals(new Rectangle(25, 25, 125, 25), new Rectangle(loc.getLoc(), loc.getObjWH()));
        drag(1, 230, 230, 240, 240);
        // The second drawn location gets id 1; ids are the keys of getLocations.
        assertEquals(new HashSet<>(Arrays.asList(0L, 1L)), edt(() -> new HashSet<>(ed.getLocations().keySet())));

        tool(EditorToolbar.Tool.MOVE_SELECT);
        click(30, 30);
        JTextField name = edt(() -> all(ed.getToolbar(), JTextField.class).get(0));
        // setText fires no key listeners, so a key release is sent to them by hand, as typing
        // would, and the editor renames the selected location.
        edt(() -> {
            name.setText("Exit");
            for (KeyListener l : name.getKeyListeners())
                l.keyReleased(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_T, 't'));
        });
        assertEquals("Exit", loc.toString());
        // postActionEvent acts as pressing Enter. It is queued with later in case it opens a
        // dialog, and the empty edt call then lets it run before the check.
        later(name::postActionEvent);
        edt(() -> { });
        assertNull(edt(() -> showingDialog("Texture Chooser")), "Enter opens no chooser");
        assertEquals("Exit", loc.toString());
    }

    @Test
    void job09_flyingEnemyPathAddsAndRemovesNodesAndDrawsArrows() {
        GameObject fly = flyingEnemyWithPath();
        GameObject.Option path = fly.getOptionByName("Path");
        // Nodes are kept in the order they were added.
        assertEquals(Arrays.asList(new Point(100, 25), new Point(100, 100), new Point(25, 100)), locs(new ArrayList<>(path.getPathNodes())));
        // A right click on the node at (100,100) removes it and keeps the order of the rest.
        click(110, 110, 3);
        assertEquals(Arrays.asList(new Point(100, 25), new Point(25, 100)), locs(new ArrayList<>(path.getPathNodes())));
        // The press at (30,160) adds a node at (25,150). The drag stays in that cell and then
        // leaves the canvas at x -30, which adds no further node.
        drag(1, 30, 160, 32, 160, -30, 160);
        assertEquals(Arrays.asList(new Point(100, 25), new Point(25, 100), new Point(25, 150)), locs(new ArrayList<>(path.getPathNodes())));
        // Pressing Set Path again leaves path mode and returns to the Select-Move tool.
        press(ed.getToolbar(), "Set Path");
        assertEquals(EditorToolbar.Tool.MOVE_SELECT, ed.getSelectedTool());
        // (80,37) lies between the enemy at (25,25) and its first node at (100,25), where the path
        // arrow is expected to be drawn in black.
        assertEquals(Color.black.getRGB(), paint().getRGB(80, 37));
    }

    @Test
    void job10_triggersAreAddedEditedAndRemoved() {
        tool(EditorToolbar.Tool.LOCATION);
        // A location must exist so the trigger's condition can name it.
        drag(1, 30, 30, 55, 55);
        menu("Edit", "Triggers");
        JFrame tw = triggerWindow();
        press(tw, "Add");
        Trigger t = triggers().get(0);
        JTextField name = edt(() -> all(tw, JTextField.class).get(0));
        edt(() -> name.setText("Door"));
        press(tw, "Can only happen once");
        // The condition's combo starts with "[Nowhere]".
        chooseItem(combo(tw, "[Nowhere]"), "Location");
        chooseItem(combo(tw, "Move Player to a given location"), "Set Player Physics");
        // The first slider is expected to be the Speed of Set Player Physics; the XML below must
        // show Speed as 5.
        edt(() -> all(tw, JSlider.class).get(0).setValue(5));
        press(tw, "Save and Return");
        String xml = edt(t::toXML);
        // reusable 0 comes from "Can only happen once", and value 0 is the id of the location
        // drawn above.
        for (String s : new String[] {"<name>Door</name>", "<reusable>0</reusable>", "<name>Player gets to a given location</name>",
                "<value>0</value>", "<name>Set Player Physics</name>", "<name>Speed</name>", "<value>5</value>"})
            assertTrue(xml.contains(s), s);

        // Pressing on the trigger's row selects it, so Edit then opens that trigger.
        edt(() -> t.getGuiRepresentation().dispatchEvent(new MouseEvent(t.getGuiRepresentation(), MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        press(tw, "Edit");
        chooseItem(combo(tw, "Player gets to a given location"), "Player becomes a color");
        chooseItem(combo(tw, "Black"), "Green");
        press(tw, "Save and Return");
        xml = edt(t::toXML);
        assertTrue(xml.contains("<name>Player becomes a color</name>") && xml.contains("<value>Green</value>"), xml);

        press(tw, "Remove");
        assertTrue(triggers().isEmpty());
        press(tw, "Save & Close");
        // Save & Close hides the trigger window.
        assertFalse(edt(tw::isShowing));
    }

    @Test
    void job11_levelSettingsSizesGravityShrinkAndBackground() throws Exception {
        pick("Block");
        // The block at (3000,0) makes the shrink below lose an object.
        click(3010, 10);
        menu("Edit", "Settings");
        JDialog s = dialog("Level Settings");
        List<JFormattedTextField> f = edt(() -> all(s, JFormattedTextField.class));
        String[] in = {"12", "0", "80", "5", "2.5"};
        // Fields are filled in their order in the dialog. The sizes and gravity asserted below are
        // what the editor makes of these inputs, not the raw numbers typed.
        edt(() -> { for (int i = 0; i < in.length; i++) f.get(i).setText(in[i]); });
        press(s, "Alpha Blending");
        press(s, "Save");
        waitFor(() -> !s.isShowing());
        assertEquals(new Dimension(1750, 250), ed.getRoomWH());
        assertEquals(new Dimension(17500, 250), ed.getLevelWH());
        assertEquals(0.98, ed.getGravity());
        assertFalse(ed.isUsingAlpha());
        // The canvas resizes to the new level width after the dialog closes, so the test waits for
        // it.
        waitFor(() -> ed.getCanvas().getWidth() == 17500);

        // Setting field 0 to 1 would drop the block. Don't Resize keeps the level, and Resize
        // Anyway applies the change, leaving a width of 1750 and no block.
        for (String answer : new String[] {"Don't Resize", "Resize Anyway"}) {
            menu("Edit", "Settings");
            JDialog d = dialog("Level Settings");
            edt(() -> f.get(0).setText("1"));
            // Queued with later because Save opens the modal Object Loss question.
            later(() -> button(d, "Save").doClick());
            answer("Object Loss", answer);
        }
        assertEquals(1750, ed.getLevelWH().width);
        assertTrue(objects(BLOCK).isEmpty());

        for (String choice : new String[] {"Set Textures", "Default"}) {
            menu("Edit", "Settings");
            later(() -> button(dialog("Level Settings"), "Set").doClick());
            JDialog ch = dialog("Texture Chooser");
            select(tree(ch, "Backgrounds"), "placeholder");
            press(ch, choice);
            // Field 0 set to 1 gave a level width of 1750; set to 2 it gives 3500.
            if (choice.equals("Set Textures")) edt(() -> f.get(0).setText("2"));
            press(dialog("Level Settings"), "Save");
            waitFor(() -> showingDialog("Level Settings") == null);
            if (choice.equals("Set Textures")) {
                assertEquals(3500, ed.getLevelWH().width);
                assertEquals("gfx/bgrnd/placeholder.png", SpalvaEdit.toUnix(ed.getLevelBgrndURI()));
                assertNotNull(ed.getLevelBgrnd());
            }
        }
        // Default in the second round cleared the background set in the first.
        assertNull(ed.getLevelBgrnd());
        File saved = new File(dir, "nobg.slv");
        save(saved);
        // With no background, the saved file has no background tag.
        assertFalse(read(saved).contains("<background>"));
        menu("Edit", "Settings");
        JDialog g = dialog("Level Settings");
        // An empty gravity field leaves the gravity as it was and marks no change.
        edt(() -> f.get(4).setText(""));
        press(g, "Save");
        assertEquals(0.98, ed.getGravity());
        assertFalse(changed(), "an empty gravity changes nothing");

        // A level naming a missing background file still opens, with no background and the load
        // statistics hidden afterwards.
        File missing = write("missing.slv", settings(1000, 1000, 2000, 2000, "    <background>gfx/bgrnd/missing.png</background>\r\n"));
        openLevel(missing);
        assertTrue(ed.getTitle().endsWith(" - missing.slv"));
        assertNull(ed.getLevelBgrnd());
        assertFalse(edt(() -> ((JComponent) field(ed.getToolbar(), "loadStats")).isVisible()));
    }

    @Test
    void job12_saveAddsTheExtensionAndSaveAsAsksBeforeOverwriting() throws Exception {
        pick("Block");
        click(10, 10);
        menu("File", "Save");
        // The name has no extension; the editor is expected to save as level.slv.
        choose(new File(dir, "level"));
        File f = new File(dir, "level.slv");
        waitFor(() -> ed.getTitle().endsWith(" - level.slv"));
        assertTrue(read(f).contains("<type>Block</type>"));

        click(35, 10);
        // Save As over the existing file asks first. No leaves one object in the file and the
        // change pending; Yes writes both objects and clears the mark.
        for (String yesNo : new String[] {"No", "Yes"}) {
            menu("File", "Save As");
            choose(f);
            answer("Select an Option", yesNo);
            edt(() -> { });
            // Splitting on "<object>" gives one more part than there are objects.
            assertEquals(yesNo.equals("No") ? 1 : 2, read(f).split("<object>").length - 1);
            assertEquals(yesNo.equals("No"), changed());
        }
        click(60, 10);
        // Save after a Save As writes straight to the current file, with no chooser.
        menu("File", "Save");
        waitFor(() -> !changed());
        assertEquals(3, read(f).split("<object>").length - 1);

        click(85, 10);
        menu("File", "Save As");
        // A folder that does not exist makes the save fail with an error, and the unsaved mark
        // stays.
        choose(new File(dir, "missing/level.slv"));
        assertTrue(answer("Error", "OK").contains("Could not save"));
        assertTrue(changed());
    }

    @Test
    void job13_openReadsTheLevelSizesTheCanvasAndRefusesABadFile() throws Exception {
        File big = write("big.slv", settings(1000, 1000, 5000, 4000, "    <gravity>0.3</gravity>\r\n")
                + object("Block", "<x>4500</x>", "<y>3500</y>", "<option><name>Color</name><value>Green</value></option>"));
        openLevel(big);
        assertEquals(new Dimension(5000, 4000), ed.getLevelWH());
        assertEquals(0.3, ed.getGravity());
        assertEquals("Green", color(at(4500, 3500).get(0)));
        // The canvas takes the new level size later, so the test waits for it.
        waitFor(() -> ed.getCanvas().getSize().equals(new Dimension(5000, 4000)));
        assertFalse(changed());

        File small = write("small.slv", settings(250, 250, 500, 500, ""));
        openLevel(small);
        // The canvas never becomes smaller than its viewport: a 500 by 500 level still fills a
        // larger parent.
        waitFor(() -> ed.getCanvas().getWidth() == Math.max(500, ed.getCanvas().getParent().getWidth())
                && ed.getCanvas().getHeight() == Math.max(500, ed.getCanvas().getParent().getHeight()));

        File bad = write("bad.slv", settings(1000, 1000, 2000, 2000, "") + object("Block", "<x>25</x>") + object("Ghost", "<x>0</x>"));
        // startOpen returns before the error dialog shows; the message is read and answered first,
        // and only then is the loader joined.
        Thread loader = startOpen(bad);
        String msg = answer("Error", "OK");
        loader.join(15000);
        assertTrue(msg.contains("(Line 14) object(2) >> type(1)"), msg);
        // The failed load changes nothing: the size, title and objects of small.slv remain,
        // without even the valid Block.
        assertEquals(new Dimension(500, 500), ed.getLevelWH());
        assertTrue(ed.getTitle().endsWith(" - small.slv"));
        assertTrue(objects(BLOCK).isEmpty());
    }

    @Test
    void job14_newAndClearMapEmptyTheLevelAndItsTriggers() throws Exception {
        tool(EditorToolbar.Tool.LOCATION);
        drag(1, 30, 30, 55, 55);
        menu("Edit", "Triggers");
        JFrame tw = triggerWindow();
        press(tw, "Add");
        chooseItem(combo(tw, "[Nowhere]"), "Location");
        press(tw, "Save and Return");
        Trigger t = triggers().get(0);
        // The trigger's row sits inside the trigger window.
        assertTrue(edt(() -> SwingUtilities.isDescendingFrom(t.getGuiRepresentation(), tw)));

        menu("File", "New");
        // New asks about unsaved changes; Clear discards them.
        answer("Changes", "Clear");
        edt(() -> { });
        assertTrue(edt(() -> ed.getObjects().isEmpty()));
        assertTrue(ed.getTitle().endsWith(" - Untitled"));
        assertTrue(triggers().isEmpty());
        assertFalse(edt(() -> SwingUtilities.isDescendingFrom(t.getGuiRepresentation(), tw)));
        // Waits for the trigger list to be laid out again before saving.
        waitFor(() -> all(tw, JScrollPane.class).get(0).getWidth() > 0);
        File f = new File(dir, "new.slv");
        save(f);
        assertFalse(read(f).contains("<trigger>"));

        pick("Block");
        click(10, 10);
        menu("Edit", "Clear Map");
        answer("Changes", "Clear");
        edt(() -> { });
        assertTrue(objects(BLOCK).isEmpty());
        // Clear Map empties the objects but keeps the file name, which is now marked as changed.
        assertTrue(ed.getTitle().endsWith(" - new.slv*"));
    }

    @Test
    void job15_exitWithChangesAsksAndCancelKeepsTheEditorOpen() {
        pick("Block");
        click(10, 10);
        menu("File", "Exit");
        // Exit asks to save the changes; Cancel keeps the editor open.
        assertTrue(answer("Changes", "Cancel").contains("Save changes?"));
        // A window-closing event leads to the same question. Save Changes then opens a chooser,
        // and cancelling it leaves the editor open with its changes.
        later(() -> ed.dispatchEvent(new WindowEvent(ed, WindowEvent.WINDOW_CLOSING)));
        answer("Changes", "Save Changes");
        waitFor(() -> chooser() != null);
        edt(() -> chooser().cancelSelection());
        edt(() -> { });
        assertTrue(ed.isDisplayable());
        assertTrue(changed());
    }

    @Test
    void job16_filtersHideRedBlocksAndLocations() {
        pick("Block");
        press(ed.getToolbar(), "Red");
        click(10, 10);
        press(ed.getToolbar(), "Green");
        click(35, 10);
        tool(EditorToolbar.Tool.LOCATION);
        drag(1, 60, 60, 85, 85);
        GameObject red = at(0, 0).get(0), green = at(25, 0).get(0), loc = objects(LOCATION).get(0);
        assertEquals(Color.red.getRGB(), paint().getRGB(12, 12));

        // Run directly rather than through later, since these filter items open no dialog.
        edt(() -> menuItem("Filters", "Red Blocks").doClick());
        edt(() -> menuItem("Filters", "Location").doClick());
        assertTrue(ed.isFiltered(red));
        assertFalse(ed.isFiltered(green));
        assertTrue(ed.isFiltered(loc));
        // The filtered red block is not drawn, so its pixel shows white.
        assertEquals(Color.white.getRGB(), paint().getRGB(12, 12));
        // A filtered location is not found by a point lookup either.
        assertNull(edt(() -> ed.getObjectAtPoint(new Point(70, 70))));
    }

    @Test
    void job17_minimapShowsTheLevelAndTheViewAndClickingMovesIt() {
        pick("Block");
        click(3010, 2010);
        Minimap map = ed.getToolbar().getMinimap();
        // The minimap sets scaleFactor once it is laid out; before that its drawing cannot be
        // checked.
        waitFor(() -> map.scaleFactor > 0 && map.getWidth() > 0);
        assertEquals(0, ed.getCanvasViewRect().x);
        // A click near the minimap's right edge scrolls the canvas until its view ends at x 3200.
        edt(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, map.getWidth() - 2, 2, 1, false, MouseEvent.BUTTON1)));
        waitFor(() -> ed.getCanvasViewRect().x + ed.getCanvasViewRect().width == 3200);
        BufferedImage img = paint(map);
        Rectangle view = ed.getCanvasViewRect();
        // The block at (3000,2000) is drawn black at its scaled position; x is shifted by
        // map.offset and y is not.
        assertEquals(Color.black.getRGB(), img.getRGB(map.offset + (int) (map.scaleFactor * 3000), (int) (map.scaleFactor * 2000)));
        // The corner of the view rectangle is drawn in the colour (0,0,192).
        assertEquals(new Color(0, 0, 192).getRGB(), img.getRGB(map.offset + (int) (map.scaleFactor * view.x), (int) (map.scaleFactor * view.y)));
        // Dragging to the minimap's left edge scrolls the view back to x 0.
        edt(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, 0, map.offset, 2, 1, false, MouseEvent.BUTTON1)));
        waitFor(() -> ed.getCanvasViewRect().x == 0);
    }

    @Test
    void job18_helpPagesSwitchAndAboutShows() {
        menu("Help", "Help");
        JFrame help = (JFrame) window(w -> w instanceof JFrame && ((JFrame) w).getTitle().endsWith("Help"));
        // The Tools page is not shown before it is picked from the contents tree.
        assertFalse(edt(() -> all(help, JLabel.class).stream().anyMatch(l -> "Select-Move Tool".equals(l.getText()))));
        select(tree(help, "Table Of Contents"), "Tools");
        assertTrue(edt(() -> all(help, JLabel.class).stream().anyMatch(l -> "Select-Move Tool".equals(l.getText()))));

        menu("Help", "About");
        // The About message must mention "Editor".
        assertTrue(answer("About", "OK").contains("Editor"));
    }
}
