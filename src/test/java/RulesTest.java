/*
 * Drives the editor to check the rules behind its jobs: where blocks, turrets and textures may be
 * placed, how selection modifiers and moves behave, how location ids are handed out, how each
 * option kind checks values, that saving and reopening reproduces the same file, that bad files
 * are refused while the open level stays, and that New, Open and Clear Map ask before dropping
 * changes. Clicks land on 25-unit cells, so a click at (35,10) reaches the cell at (25,0) and one
 * at (110,10) reaches (100,0).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: placement, selection, locations, options, files and unsaved changes. */
class RulesTest extends EditorTestBase {
    /**
     * Shorthand for the block type, used to count and locate blocks.
     */
    static final GameObject.ObjType BLOCK = GameObject.ObjType.BLOCK;

    /**
     * Reads the editor's selection on the event thread and turns it into a set of locations, so
     * assertions ignore order.
     */
    Set<Point> selectedLocs() {
        return edt(() -> new HashSet<>(locs(new ArrayList<>(ed.getSelected()))));
    }

    /**
     * Pairs up coordinates: points(0, 0, 25, 0) gives {(0,0), (25,0)}; an odd count makes the last
     * xy[i + 1] run past the array.
     */
    static Set<Point> points(int... xy) {
        Set<Point> s = new HashSet<>();
        for (int i = 0; i < xy.length; i += 2) s.add(new Point(xy[i], xy[i + 1]));
        return s;
    }

    /**
     * Gives the values in order as a LinkedList, the form the option setters below take.
     */
    static LinkedList<String> vals(String... v) {
        return new LinkedList<>(Arrays.asList(v));
    }

    @Test
    void placementFollowsBlockColourPlayerLevelAndTextureRules() {
        // A black block goes at cell (0,0) first; the later red click there must not add to it.
        pick("Block");
        click(10, 10);
        press(ed.getToolbar(), "Red");
        click(10, 10);
        assertEquals(1, at(0, 0).size(), "a black block stays alone");
        // Two red clicks at cell (25,0) must leave one block; green, black and a turret then test
        // what may stack over the red.
        click(35, 10);
        click(35, 10);
        assertEquals(1, at(25, 0).size(), "no two red blocks in one cell");
        press(ed.getToolbar(), "Green");
        click(35, 10);
        assertEquals(2, at(25, 0).size(), "green goes over red");
        press(ed.getToolbar(), "Black");
        click(35, 10);
        pick("Turret");
        click(35, 10);
        assertEquals(2, at(25, 0).size(), "neither black nor a turret joins coloured blocks");

        pick("Block");
        // 3210 lies past the 3200-wide canvas and 2410 past its 2400 height, so the count stays at
        // three: black at (0,0) plus red and green at (25,0).
        click(3210, 10);
        click(10, 2410);
        assertEquals(3, objects(BLOCK).size(), "nothing outside the level");

        // Tab 1 of the toolbar holds the texture tree; choosing placeholder.png there makes the
        // next clicks place a texture at cell (100,0).
        JTabbedPane tabs = edt(() -> all(ed.getToolbar(), JTabbedPane.class).get(0));
        edt(() -> tabs.setSelectedIndex(1));
        select(ed.getTextureLibrary().getTextureTree(), "placeholder.png");
        click(110, 10);
        click(110, 10);
        assertEquals(1, at(100, 0).size(), "a texture is not put twice at one cell");
    }

    @Test
    void selectionModifiersAllOrNothingMovesAndDelete() {
        // Lays blocks at cells (0,0), (25,0), (50,0) and (75,50); a box from (2,40) to (45,5)
        // covers only the first two.
        pick("Block");
        click(10, 10);
        click(35, 10);
        click(60, 10);
        click(85, 60);
        type(KeyEvent.VK_S);
        drag(1, 2, 40, 45, 5);
        assertEquals(points(0, 0, 25, 0), selectedLocs());
        // With Ctrl held the same box takes (0,0) back out.
        key(KeyEvent.VK_CONTROL, true);
        drag(1, 2, 40, 20, 5);
        assertEquals(points(25, 0), selectedLocs(), "Ctrl removes");
        key(KeyEvent.VK_SHIFT, true);
        key(KeyEvent.VK_CONTROL, false);
        drag(1, 55, 40, 70, 5);
        assertEquals(points(25, 0, 50, 0), selectedLocs(), "Shift adds");
        // Shift and Ctrl together flip each cell in the box: (0,0) comes in while (25,0) goes,
        // leaving {(0,0), (50,0)}.
        key(KeyEvent.VK_CONTROL, true);
        drag(1, 2, 40, 45, 5);
        key(KeyEvent.VK_SHIFT, false);
        key(KeyEvent.VK_CONTROL, false);
        assertEquals(points(0, 0, 50, 0), selectedLocs(), "Shift+Ctrl toggles");

        // Dragging (10,10) to (35,10) shifts the selection one cell right; (0,0) would land on the
        // unselected block at (25,0), so neither selected block moves.
        drag(1, 10, 10, 35, 10);
        assertEquals(points(0, 0, 50, 0), selectedLocs(), "one bad cell stops the whole move");
        // A 25-unit drag down finds free cells, so both blocks move to y 25.
        drag(1, 10, 10, 10, 35);
        assertEquals(points(0, 25, 50, 25), selectedLocs());
        // Up 65 units would put them at y -40, outside the level, so they stay.
        drag(1, 10, 35, 10, -30);
        assertEquals(points(0, 25, 50, 25), selectedLocs(), "nothing moves out of the level");

        // Deleting the two selected blocks leaves the unselected (25,0) and (75,50).
        type(KeyEvent.VK_DELETE);
        assertEquals(points(25, 0, 75, 50), new HashSet<>(locs(objects(BLOCK))));
        // The empty-cell click comes before a Shift drag that adds (25,0); Delete must then leave
        // just (75,50).
        click(210, 210);
        key(KeyEvent.VK_SHIFT, true);
        drag(1, 20, 40, 45, 5);
        key(KeyEvent.VK_SHIFT, false);
        type(KeyEvent.VK_DELETE);
        assertEquals(points(75, 50), new HashSet<>(locs(objects(BLOCK))), "a click on an empty cell selects nothing");
    }

    @Test
    void locationsTakeTheFirstFreeIdAndKeepLoadedIds() throws Exception {
        // Three locations at x 0, 50 and 100 take ids 0, 1 and 2; the click at x 60 with the
        // add/remove tool removes the middle one.
        tool(EditorToolbar.Tool.LOCATION);
        click(10, 10);
        click(60, 10);
        click(110, 10);
        tool(EditorToolbar.Tool.ADD_REMOVE);
        click(60, 10, 3);
        tool(EditorToolbar.Tool.LOCATION);
        // The new location at cell 150 fills the freed id 1 instead of taking 3.
        click(160, 10);
        assertEquals(1, edt(() -> ed.getLocationAtPoint(new Point(160, 10)).getLocID()));
        assertEquals(new HashSet<>(Arrays.asList(0L, 1L, 2L)), edt(() -> new HashSet<>(ed.getLocations().keySet())));
        // Clear drops the unsaved locations, so the loaded file starts alone.
        menu("File", "New");
        answer("Changes", "Clear");

        // The file's only location carries id 7; it keeps that id, and the next new location still
        // takes the lowest free id, 0.
        openLevel(write("locs.slv", settings(1000, 1000, 2000, 2000, "")
                + object("Location", "<x>0</x>", "<y>0</y>", "<width>50</width>", "<height>50</height>", "<id>7</id>")));
        assertEquals(new HashSet<>(Arrays.asList(7L)), edt(() -> new HashSet<>(ed.getLocations().keySet())));
        click(110, 10);
        assertEquals(new HashSet<>(Arrays.asList(0L, 7L)), edt(() -> new HashSet<>(ed.getLocations().keySet())));
    }

    @Test
    void eachOptionKindReadsAndChecksItsValues() {
        // Checks each option kind against the texture library: an integer range, a single choice,
        // a set of checkboxes, an image path, and a path of x,y nodes.
        TextureLibrary tex = ed.getTextureLibrary();
        GameObject player = GameObject.getDefaultObject(GameObject.ObjType.PLAYER, false, ed);
        GameObject.Option level = player.getOptionByName("Level");
        assertTrue(level.isValidOption("2", tex));
        assertFalse(level.isValidOption("two", tex));
        // A refused setValues returns false; the later valid one gives 2 as an int.
        assertFalse(level.setValues(vals("two"), tex));
        assertTrue(level.setValues(vals("2"), tex));
        assertEquals(2, level.getIntRangeValue());

        GameObject.Option radio = player.getOptionByName("Player Initial Color");
        assertFalse(radio.isValidOption("Purple", tex));
        assertTrue(radio.setValues(vals("Green"), tex));
        assertEquals(Arrays.asList("Green"), radio.getValues());

        GameObject block = GameObject.getDefaultObject(BLOCK, true, ed);
        GameObject.Option checks = block.getOptionByName("Physics Options");
        assertFalse(checks.isValidOption("Sticky", tex));
        assertTrue(checks.setValues(vals("Pushable", "Falling"), tex));
        assertEquals(Arrays.asList("Pushable", "Falling"), checks.getValues());

        GameObject.Option image = block.getOptionByName("Texture");
        assertTrue(image.isValidOption("gfx/obj/placeholder.png", tex));
        // An empty texture path counts as valid, while a path the library lacks does not.
        assertTrue(image.isValidOption("", tex));
        assertFalse(image.isValidOption("gfx/obj/none.png", tex));
        assertFalse(image.setValues(vals("gfx/obj/none.png"), tex));
        // The refused set leaves no image at index 0.
        assertNull(image.getImage(0));

        GameObject.Option path = GameObject.getDefaultObject(GameObject.ObjType.FLYING, false, ed).getOptionByName("Path");
        // A node needs a comma: 1020 is refused, and one bad node rejects the whole list, leaving
        // no path nodes.
        assertFalse(path.isValidOption("1020", tex));
        assertFalse(path.setValues(vals("10,20", "1020"), tex));
        assertNull(path.getPathNodes());
        assertTrue(path.setValues(vals("10,20", "30,40"), tex));
        assertEquals(Arrays.asList("10,20", "30,40"), path.getValues());
        assertEquals(Arrays.asList("10,20", "30,40"), path.clone().getValues(), "a copied path keeps its nodes");

        // After its texture is set the object is 50 by 50; a deep clone given another image must
        // leave that size alone.
        GameObject texture = GameObject.getDefaultObject(GameObject.ObjType.TEXTURE, false, ed);
        texture.setOption("Texture", "gfx/textures/placeholder.png", tex);
        texture.deepClone().setOption("Texture", "gfx/obj/placeholder.png", tex);
        assertEquals(new java.awt.Dimension(50, 50), texture.getObjWH(), "a copy's new image leaves the original's size");
    }

    /**
     * A level with every object type, a Location with id 3 and two triggers, the second naming
     * location 3; the 1000 and 1500 show up in the saved file as room-width and level-height.
     */
    static final String LEVEL = settings(1000, 750, 3000, 1500,
            "    <gravity>0.3</gravity>\r\n    <background>gfx/bgrnd/placeholder.png</background>\r\n")
            + object("Block", "<x>0</x>", "<y>0</y>", "<option><name>Color</name><value>Red</value></option>",
                    "<option><name>Physics Options</name><value>Visible</value><value>Pushable</value></option>",
                    "<option><name>Texture</name><value>gfx/obj/placeholder.png</value></option>")
            + object("Player", "<x>50</x>", "<y>0</y>", "<option><name>Player Initial Color</name><value>Blue</value></option>",
                    "<option><name>Jump Height</name><value>10</value></option>")
            + object("Turret", "<x>100</x>", "<y>0</y>", "<option><name>Behavior</name><value>Rotating</value></option>",
                    "<option><name>Rate of Fire</name><value>120</value></option>")
            + object("Stationary Turret", "<x>150</x>", "<y>0</y>", "<option><name>Shot Directions</name><value>North</value><value>East</value></option>")
            + object("Patrolling Enemy", "<x>200</x>", "<y>0</y>", "<option><name>Movement Options</name><value>Chasing</value></option>")
            + object("Flying Enemy", "<x>250</x>", "<y>0</y>", "<option><name>Path</name><value>300,100</value><value>350,100</value></option>",
                    "<option><name>Color</name><value>Blue</value></option>")
            + object("Texture", "<x>400</x>", "<y>0</y>", "<option><name>Texture</name><value>gfx/textures/placeholder.png</value></option>")
            + object("Location", "<x>500</x>", "<y>500</y>", "<width>75</width>", "<height>50</height>", "<id>3</id>",
                    "<option><name>Name</name><value>Door</value></option>")
            + "<trigger>\r\n    <name>Paint</name>\r\n    <reusable>0</reusable>\r\n"
            + "    <if>\r\n        <name>Player becomes a color</name>\r\n        <option><name>Color</name><value>Green</value></option>\r\n    </if>\r\n"
            + "    <then>\r\n        <name>Set Player Physics</name>\r\n        <option><name>Speed</name><value>7</value></option>\r\n    </then>\r\n"
            + "</trigger>\r\n"
            + "<trigger>\r\n    <name>Trap</name>\r\n    <reusable>1</reusable>\r\n"
            + "    <if>\r\n        <name>Player gets to a given location</name>\r\n        <option><name>Location</name><value>3</value></option>\r\n    </if>\r\n"
            + "    <then>\r\n        <name>Kill the player</name>\r\n    </then>\r\n"
            + "</trigger>\r\n";

    @Test
    void saveThenOpenGivesTheSameFileAgain() throws Exception {
        // Saving, reopening that save and saving again must give identical text, so anything lost
        // or reordered by load or save would show.
        openLevel(write("all.slv", LEVEL));
        File first = new File(dir, "first.slv"), second = new File(dir, "second.slv");
        save(first);
        openLevel(first);
        save(second);
        String text = read(first);
        assertEquals(text, read(second));
        // Each fragment traces a value from LEVEL through both loads and saves.
        for (String s : new String[] {"<room-width>1000</room-width>", "<level-height>1500</level-height>", "<gravity>0.3</gravity>",
                "<background>gfx/bgrnd/placeholder.png</background>", "<value>Pushable</value>", "<value>gfx/obj/placeholder.png</value>",
                "<value>10</value>", "<value>Rotating</value>", "<value>120</value>", "<value>East</value>", "<value>Chasing</value>",
                "<value>300,100</value>", "<value>350,100</value>", "<value>gfx/textures/placeholder.png</value>",
                "<width>75</width>", "<id>3</id>", "<value>Door</value>", "<name>Paint</name>", "<reusable>0</reusable>",
                "<value>Green</value>", "<value>7</value>", "<name>Trap</name>", "<value>3</value>", "<name>Kill the player</name>"})
            assertTrue(text.contains(s), s);
        // Counts object tags: eight in the text split it into nine pieces, one tag per object in
        // LEVEL.
        assertEquals(8, text.split("<object>").length - 1);
    }

    @Test
    void badFilesAreRefusedNamingLineAndTagAndTheLevelStays() throws Exception {
        // The good level is opened first so each refused file can be shown to leave it in place.
        File good = write("good.slv", settings(1000, 1000, 2000, 2000, "") + object("Block", "<x>0</x>", "<y>0</y>"));
        openLevel(good);
        // Each row pairs a file's text with the line and tag path its error message must name.
        String[][] bad = {
            {settings(1010, 1000, 2000, 2000, ""), "level-settings(0) >> room-width(1)"},
            {settings(1000, 1000, 2000, 2000, "") + "<object>\r\n    <x>25</x>\r\n    <type>Block</type>\r\n</object>\r\n", "(Line 9) object(1) >> x(1)"},
            {settings(1000, 1000, 2000, 2000, "") + "<trigger>\r\n    <name>T</name>\r\n"
                + "    <if>\r\n        <name>Player flies</name>\r\n    </if>\r\n</trigger>\r\n", "(Line 9) trigger(1)"},
        };
        for (String[] b : bad) {
            // startOpen runs the load on its own thread; the test answers the Error dialog,
            // keeping its message, then waits up to 15 seconds for the load to end.
            Thread loader = startOpen(write("bad.slv", b[0]));
            String msg = answer("Error", "OK");
            loader.join(15000);
            assertTrue(msg.contains(b[1]), msg);
        }
        // An empty edt task runs after anything already queued on the event thread, before the
        // title and blocks are read.
        edt(() -> { });
        // The title still names good.slv and its one block at (0,0) remains.
        assertTrue(ed.getTitle().endsWith(" - good.slv"));
        assertEquals(Arrays.asList(new Point(0, 0)), locs(objects(BLOCK)));
    }

    @Test
    void newOpenAndClearMapAskFirstAndCancelKeepsTheLevel() {
        // One block makes the level changed, so each menu action must ask first.
        pick("Block");
        click(10, 10);
        for (String[] m : new String[][] {{"File", "New"}, {"File", "Open"}, {"Edit", "Clear Map"}}) {
            menu(m[0], m[1]);
            answer("Changes", "Cancel");
            edt(() -> { });
            // After Cancel no file chooser is open, the block remains and the level still counts
            // as changed.
            assertNull(edt(EditorTestBase::chooser));
            assertEquals(1, objects(BLOCK).size());
            assertTrue(changed());
        }
    }
}
