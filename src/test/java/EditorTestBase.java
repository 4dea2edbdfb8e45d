/*
 * Gives GUI tests a harness around a fresh SpalvaEdit for each test. Most reads and changes of
 * Swing state go through edt, which runs them on the event dispatch thread and rethrows their
 * failures. Actions that may block on a modal dialog are queued with later, so the test thread
 * stays free to wait for that dialog and answer it. Component lookups walk the tree recursively
 * and match buttons, trees and dialogs by their text, and waitFor polls a condition on the event
 * thread. Mouse and key events are built here and handed straight to the canvas or to the frame's
 * key listeners.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives a real editor window the way a user does: its menus, tool buttons, trees, dialogs, and
 * mouse and key events sent to the editor's own listeners. Modal dialogs are opened with
 * {@link #later} and answered from the test thread.
 */
abstract class EditorTestBase {
    /**
     * Replaced before each test; every editor helper below acts on this instance.
     */
    SpalvaEdit ed;
    /**
     * JUnit fills this with a new temporary directory for each test; write and the save tests put
     * their level files here.
     */
    @TempDir File dir;

    @BeforeEach
    void open() {
        ed = new SpalvaEdit();
    }

    @AfterEach
    void closeAll() {
        // Disposes every window still open, including dialogs and frames a test left showing, so
        // showingDialog and chooser in the next test cannot match a leftover.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    // ---- event thread ----
    static void edt(Runnable r) {
        // Wraps the runnable as a Callable returning null, so both overloads share one dispatch
        // path.
        edt(() -> { r.run(); return null; });
    }

    static <T> T edt(Callable<T> c) {
        try {
            // invokeAndWait throws when called from the event thread itself, so in that case the
            // callable runs directly.
            if (SwingUtilities.isEventDispatchThread()) return c.call();
            // A one-element array carries the result out of the lambda, because a captured local
            // must be effectively final.
            final Object[] out = new Object[1];
            SwingUtilities.invokeAndWait(() -> {
                // Checked exceptions are wrapped here; invokeAndWait then reports any exception as
                // an InvocationTargetException.
                try { out[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); }
            });
            @SuppressWarnings("unchecked") T t = (T) out[0];
            return t;
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the InvocationTargetException so the trace leads to the failure inside the
            // callable, such as the AssertionError from button.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs an action that may open a modal dialog, without waiting for it. */
    static void later(Runnable r) {
        // invokeAndWait would not return while a modal dialog is open, because setVisible blocks
        // until the dialog closes, and the test thread must stay free to answer it.
        SwingUtilities.invokeLater(r);
    }

    static void waitFor(BooleanSupplier cond) {
        // Deadline of 15 seconds. The condition is checked on the event thread every 20 ms, and
        // fail ends the test when the deadline passes.
        long end = System.currentTimeMillis() + 15000;
        while (!edt(() -> cond.getAsBoolean())) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    // ---- components ----
    static <T extends Component> List<T> all(Container c, Class<T> k) {
        // Depth-first and in component order, so get(0) on the result is the first match in that
        // walk; the container passed in is not itself included.
        List<T> ret = new ArrayList<>();
        for (Component ch : c.getComponents()) {
            if (k.isInstance(ch)) ret.add(k.cast(ch));
            // A matching component is also searched into when it is a container, so nested matches
            // follow their parent in the list.
            if (ch instanceof Container) ret.addAll(all((Container) ch, k));
        }
        return ret;
    }

    static AbstractButton button(Container c, String text) {
        // Returns the first button whose text equals the given text exactly; a button with null
        // text never matches.
        for (AbstractButton b : all(c, AbstractButton.class))
            if (text.equals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    static void press(Container c, String text) {
        // doClick runs the listeners synchronously on the event thread, so this call blocks while
        // any modal dialog it opens is showing; such buttons are clicked through later instead.
        edt(() -> button(c, text).doClick());
    }

    static JDialog showingDialog(String title) {
        // A null title matches any showing dialog. Hidden or disposed dialogs from earlier steps
        // are skipped because isShowing is false for them.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle())))
                return (JDialog) w;
        return null;
    }

    /** Waits for a showing window that matches and returns it. */
    static Window window(Predicate<Window> p) {
        // The search runs once more after the wait, since waitFor returns no value; if the window
        // closes in between, null is returned.
        Callable<Window> find = () -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && p.test(w)).findFirst().orElse(null);
        waitFor(() -> edt(find) != null);
        return edt(find);
    }

    static JDialog dialog(String title) {
        waitFor(() -> showingDialog(title) != null);
        return edt(() -> showingDialog(title));
    }

    /** Waits for an option pane, returns its message and presses one of its buttons. */
    static String answer(String title, String buttonText) {
        JDialog d = dialog(title);
        // Reads the message of the first option pane in the dialog before pressing a button;
        // String.valueOf turns a non-string message into text.
        String msg = edt(() -> String.valueOf(all(d, JOptionPane.class).get(0).getMessage()));
        press(d, buttonText);
        // Waits until the dialog hides, so the next lookup by the same title cannot find this one
        // again.
        waitFor(() -> !d.isShowing());
        return msg;
    }

    /** Picks a file in the file chooser the editor has opened. */
    static void choose(File f) {
        waitFor(() -> chooser() != null);
        // Setting the file and approving acts like a user typing the name and pressing the approve
        // button; the editor's chooser call then returns as approved.
        edt(() -> { JFileChooser fc = chooser(); fc.setSelectedFile(f); fc.approveSelection(); });
    }

    static JFileChooser chooser() {
        // Returns the chooser inside the first showing dialog that holds one.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JFileChooser.class).isEmpty())
                return all((JDialog) w, JFileChooser.class).get(0);
        return null;
    }

    static void select(JTree t, String label) {
        edt(() -> {
            // Breadth-first from the root, so the shallowest node with the label wins, and the
            // root itself can match. The root must be a DefaultMutableTreeNode or the cast fails.
            Enumeration<?> en = ((DefaultMutableTreeNode) t.getModel().getRoot()).breadthFirstEnumeration();
            while (en.hasMoreElements()) {
                DefaultMutableTreeNode nd = (DefaultMutableTreeNode) en.nextElement();
                // Setting the selection path fires the tree's selection listeners, which is how
                // the editor learns of the pick.
                if (label.equals(nd.toString())) { t.setSelectionPath(new TreePath(nd.getPath())); return; }
            }
            throw new AssertionError("no tree node " + label);
        });
    }

    static JTree tree(Container c, String rootLabel) {
        for (JTree t : all(c, JTree.class))
            if (rootLabel.equals(t.getModel().getRoot().toString())) return t;
        throw new AssertionError("no tree " + rootLabel);
    }

    static Object field(Object o, String name) {
        // getDeclaredField sees only the fields one class declares, so the walk climbs
        // superclasses, and the first class that declares the name wins.
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                // Needed to read private fields such as the toolbar's toolBtns or the editor's
                // tdb.
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    // ---- editor ----
    JMenuItem menuItem(String menu, String item) {
        // Only the direct items of each top-level menu whose text matches are searched; the first
        // item with equal text is returned.
        for (int i = 0; i < ed.getJMenuBar().getMenuCount(); i++) {
            JMenu m = ed.getJMenuBar().getMenu(i);
            if (!m.getText().equals(menu)) continue;
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j).getText().equals(item)) return m.getItem(j);
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    /** Chooses a menu item; returns at once, as the item may open a modal dialog. */
    void menu(String menu, String item) {
        JMenuItem mi = menuItem(menu, item);
        // Queued with later because items such as Open or Settings open a modal dialog.
        later(mi::doClick);
    }

    void pick(String type) {
        select(tree(ed.getToolbar(), "Objects"), type);
    }

    void tool(EditorToolbar.Tool t) {
        // The toolbar's button for each tool is read from its private toolBtns map; doClick
        // selects that toggle button as a click would.
        @SuppressWarnings("unchecked")
        Map<EditorToolbar.Tool, JToggleButton> btns = (Map<EditorToolbar.Tool, JToggleButton>) field(ed.getToolbar(), "toolBtns");
        edt(() -> btns.get(t).doClick());
    }

    void mouse(int id, int x, int y, int button) {
        EditorCanvas c = ed.getCanvas();
        // Button 1 gives the left button; any other value, such as 3, gives the right one.
        int mask = button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        int btn = button == 1 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3;
        // Press and drag events carry the button-down mask, while release and click carry none, as
        // no button is held after release. dispatchEvent delivers the event to the canvas's own
        // mouse listeners.
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : mask, x, y, 1, false, btn)));
    }

    void click(int x, int y, int button) {
        // Press, release, click is the order AWT sends for a real click.
        mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, button);
    }

    void click(int x, int y) {
        click(x, y, 1);
    }

    /** Presses at the first point, drags through the others and releases at the last. */
    void drag(int button, int... xy) {
        // Coordinates come in pairs. drag(1, 10,160, 35,160, 60,160) presses at (10,160), drags to
        // (35,160) and (60,160), and releases at (60,160). A single pair gives press and release
        // with no drag.
        mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], button);
        for (int i = 2; i < xy.length; i += 2) mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], button);
        mouse(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], button);
    }

    void key(int code, boolean down) {
        edt(() -> {
            // The event comes from the editor frame and carries no modifiers. Calling the
            // listeners directly skips focus handling, so the keys work whichever component has
            // focus; keyTyped is never called.
            KeyEvent e = new KeyEvent(ed, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
            for (KeyListener l : ed.getKeyListeners()) {
                if (down) l.keyPressed(e);
                else l.keyReleased(e);
            }
        });
    }

    void type(int code) {
        key(code, true);
        key(code, false);
    }

    /** The objects of the level at a cell, textures and normal objects. */
    List<GameObject> at(int x, int y) {
        // Copied on the event thread, so the test can walk the list while the editor keeps
        // changing its own.
        return edt(() -> new ArrayList<>(ed.getObjectsAtPoint(new Point(x, y))));
    }

    List<GameObject> objects(GameObject.ObjType type) {
        // Keeps only objects whose type equals the given one.
        return edt(() -> ed.getObjects().stream().filter(o -> o.getType() == type).collect(Collectors.toList()));
    }

    String color(GameObject o) {
        // The colour of an object is the first enabled value of its "Color" option.
        return o.getOptionByName("Color").getFirstEnabledValue();
    }

    @SuppressWarnings("unchecked")
    List<Trigger> triggers() {
        // Reaches the editor's private tdb, then that object's triggers list, and returns a copy.
        return edt(() -> new ArrayList<>((List<Trigger>) field(field(ed, "tdb"), "triggers")));
    }

    boolean changed() {
        // A trailing asterisk in the title marks unsaved changes, as in " - new.slv*".
        return edt(() -> ed.getTitle().endsWith("*"));
    }

    void save(File f) {
        menu("File", "Save As");
        choose(f);
        // The title ends with " - " and the file name once the save has gone through, so the wait
        // holds the test until then.
        waitFor(() -> ed.getTitle().endsWith(" - " + f.getName()));
    }

    /** File > Open of f; returns the thread that loads it, or an unstarted one when the load has already ended. */
    Thread startOpen(File f) {
        // Snapshot of live threads before opening. The loader is then spotted as a new thread
        // whose name starts with "Thread-", the default name of an unnamed Thread.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        menu("File", "Open");
        choose(f);
        // The empty call flushes events queued before it, so the editor has handled the approved
        // chooser before the thread sets are compared.
        edt(() -> { });
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) return t;
        // join on an unstarted thread returns at once, so callers may join the result either way.
        return new Thread();
    }

    void openLevel(File f) throws InterruptedException {
        // Waits up to 15 seconds for the loader, then flushes the event queue so that GUI updates
        // the loader queued have run.
        startOpen(f).join(15000);
        edt(() -> { });
    }

    static String settings(int rw, int rh, int lw, int lh, String more) {
        // Lines end in CRLF. The more text goes in before the closing tag and must end with its
        // own line break. settings(…, "") gives six lines and then a blank seventh.
        return "<level-settings>\r\n    <room-width>" + rw + "</room-width>\r\n    <room-height>" + rh
                + "</room-height>\r\n    <level-width>" + lw + "</level-width>\r\n    <level-height>" + lh
                + "</level-height>\r\n" + more + "</level-settings>\r\n\r\n";
    }

    static String object(String type, String... tags) {
        // Each tag gets its own indented line; a blank line follows the closing tag.
        StringBuilder sb = new StringBuilder("<object>\r\n    <type>" + type + "</type>\r\n");
        for (String t : tags) sb.append("    ").append(t).append("\r\n");
        return sb.append("</object>\r\n\r\n").toString();
    }

    File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        // Writes the text as UTF-8, replacing any file of the same name.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static List<Point> locs(List<GameObject> l) {
        List<Point> ret = new ArrayList<>();
        // Copies each location, so a later move of the object does not change the recorded list.
        for (GameObject o : l) ret.add(new Point(o.getLoc()));
        return ret;
    }
}
