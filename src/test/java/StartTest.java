/*
 * Starts the editor through main and checks its first window on the event thread: four menus,
 * three tool buttons with icons and the first one chosen, the object tree with its Enemies group,
 * a Textures tab holding the texture tree, and a showing 3200 by 2400 canvas with its minimap.
 * Windows are disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 1: the editor starts the way main starts it. */
class StartTest {
    @AfterEach
    void closeAll() {
        EditorTestBase.edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /**
     * Lists a tree node's direct children by their labels, in order.
     */
    static List<String> children(TreeNode n) {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < n.getChildCount(); i++) ret.add(n.getChildAt(i).toString());
        return ret;
    }

    @Test
    void mainOpensTheEditorWindowWithToolsTreesMinimapAndMenus() {
        SpalvaEdit.main(new String[0]);
        // main returns nothing, so the editor is found among the frames as the showing SpalvaEdit.
        SpalvaEdit ed = EditorTestBase.edt(() -> (SpalvaEdit) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof SpalvaEdit && f.isShowing()).findFirst().orElse(null));
        assertNotNull(ed);
        EditorTestBase.edt(() -> {
            List<String> menus = new ArrayList<>();
            for (int i = 0; i < ed.getJMenuBar().getMenuCount(); i++) menus.add(ed.getJMenuBar().getMenu(i).getText());
            assertEquals(Arrays.asList("File", "Edit", "Filters", "Help"), menus);

            List<JToggleButton> tools = EditorTestBase.all(ed.getToolbar(), JToggleButton.class);
            assertEquals(3, tools.size());
            assertTrue(tools.get(0).isSelected());
            for (JToggleButton b : tools) assertTrue(b.getIcon().getIconWidth() > 0);

            // Enemies is the third child, index 2, and holds the four enemy kinds.
            TreeNode objects = (TreeNode) EditorTestBase.tree(ed.getToolbar(), "Objects").getModel().getRoot();
            assertEquals(Arrays.asList("Block", "Player", "Enemies"), children(objects));
            assertEquals(Arrays.asList("Turret", "Stationary Turret", "Patrolling Enemy", "Flying Enemy"), children(objects.getChildAt(2)));

            JTabbedPane tabs = EditorTestBase.all(ed.getToolbar(), JTabbedPane.class).get(0);
            assertEquals("Textures", tabs.getTitleAt(1));
            JTree textures = ed.getTextureLibrary().getTextureTree();
            // The texture tree must sit inside tab 1, not just exist.
            assertTrue(javax.swing.SwingUtilities.isDescendingFrom(textures, tabs.getComponentAt(1)));
            assertEquals(Arrays.asList("placeholder.png"), children((TreeNode) textures.getModel().getRoot()));

            assertTrue(ed.getCanvas().isShowing());
            assertEquals(new Dimension(3200, 2400), ed.getCanvas().getPreferredSize());
            assertTrue(ed.getToolbar().getMinimap().isShowing());
        });
    }
}
