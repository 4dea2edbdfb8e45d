/*
 * Defines a trigger, an if-then rule pairing one condition with one effect, along with the Swing
 * panels that show and edit it and an XML text form for saving and loading it. Each kind of
 * condition or effect is a ConditionEffect subclass. It keeps its user settings as named Option
 * objects in a map, and the Types enum maps between those classes, their display names and their
 * XML names. An edit in an Option's widget goes through that Option's listener back to the
 * SpalvaEdit window, which is asked to refresh its triggers and title. Saving nests Trigger.toXML,
 * ConditionEffect.toXML and Option.toXML. Loading runs the matching fromXML methods, and each one
 * peels off one level of tags with the same regex. ConditionEffect.initMapping must run before any
 * load, and a Trigger needs both setCondition and setEffect before it is displayed, refreshed or
 * saved.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Owns one condition and one effect and builds three Swing views in the constructor: the summary
 * card from getGuiRepresentation, and the condition and effect editors from getConditionGui and
 * getEffectGui. updateGuiRepresentation pushes the model's text into all of them.
 */
class Trigger {
    //Note: a Trigger consists of an IF...then statement, these are referred to as "condition" and "effect", respectively
    
    //Conditions and Effects:
    static abstract class ConditionEffect {
        /**
         * Each constant's display text is also its identifier in saved XML. getName writes it and
         * initMapping keys typeMap by it, so changing a string stops files written with the old
         * text from loading.
         */
        private enum Types {
            COND_ENTER_LOCATION {
                public String toString() {
                    return "Player gets to a given location";
                }
            },
            COND_BECOMES_COLOR {
                public String toString() {
                    return "Player becomes a color";
                }
            },
            EFF_MOVE_TO_LOCATION {
                public String toString() {
                    return "Move Player to a given location";
                }
            },
            EFF_PRISM {
                public String toString() {
                    return "Runs a Prism";
                }
            },
            EFF_KILL_PLAYER {
                public String toString() {
                    return "Kill the player";
                }
            },
            EFF_REM_BLOCKS {
                public String toString() {
                    return "Remove Blocks";
                }
            },
            EFF_REM_BLOCKS_PERM {
                public String toString() {
                    return "Remove Blocks Permanently";
                }
            },
            EFF_PHYSICS {
                public String toString() {
                    return "Set Player Physics";
                }
            };
            
            /**
             * Builds a fresh, default-valued instance of the constant's class. The window is
             * passed only to kinds whose options need it to build widgets or report edits. Every
             * call makes a new object, so switching type in a drop-down discards the previous
             * settings.
             */
            public ConditionEffect getInstance(SpalvaEdit hWnd) {
                switch (this) {
                case COND_ENTER_LOCATION: return new EnterLocation(hWnd);
                case COND_BECOMES_COLOR: return new BecomesColor(hWnd);
                case EFF_MOVE_TO_LOCATION: return new ToLocation(hWnd);
                case EFF_PRISM: return new ExecutePrism();
                case EFF_KILL_PLAYER: return new KillPlayer();
                case EFF_REM_BLOCKS: return new DestroyBlocks(hWnd);
                case EFF_REM_BLOCKS_PERM: return new DestroyBlocksPerm(hWnd);
                case EFF_PHYSICS: return new SetPhysics(hWnd);
                }
                return null;
            }
            
            /**
             * Splits the constants into the two lists that getTypesBox offers: the COND_ constants
             * are conditions and the EFF_ ones are effects.
             */
            public boolean isCondition() {
                switch(this) {
                    case COND_ENTER_LOCATION:
                    case COND_BECOMES_COLOR:
                    return true;
                    
                    case EFF_MOVE_TO_LOCATION:
                    case EFF_PRISM:
                    case EFF_KILL_PLAYER:
                    case EFF_REM_BLOCKS:
                    case EFF_REM_BLOCKS_PERM:
                    case EFF_PHYSICS:
                    return false;
                }
                
                return true;
            }
            
            /**
             * Reverse of getInstance, chosen by runtime class. ToLocation and both DestroyBlocks
             * classes extend EnterLocation, so they must be tested before EnterLocation or all of
             * them would map to COND_ENTER_LOCATION. Returns null for null or for any class not
             * listed.
             */
            private static Types fromType(ConditionEffect ce) {
                if (ce instanceof ToLocation) return EFF_MOVE_TO_LOCATION;
                if (ce instanceof Trigger.ConditionEffect.DestroyBlocks) return EFF_REM_BLOCKS;
                if (ce instanceof Trigger.ConditionEffect.DestroyBlocksPerm) return EFF_REM_BLOCKS_PERM;
                if (ce instanceof Trigger.ConditionEffect.EnterLocation) return COND_ENTER_LOCATION;
                if (ce instanceof BecomesColor) return COND_BECOMES_COLOR;
                if (ce instanceof ExecutePrism) return EFF_PRISM;
                if (ce instanceof KillPlayer) return EFF_KILL_PLAYER;
                if (ce instanceof SetPhysics) return EFF_PHYSICS;
                
                return null;
            }
            
            /**
             * Gives the text written in the XML name tag. An unmapped instance gives an empty
             * string, which typeMap will not find when loading.
             */
            public static String getName(ConditionEffect ce) {
                Types t = fromType(ce);
                return t == null ? "" : t.toString();
            }
            
            /**
             * Decides whether toXML wraps the instance in an if or a then element. Unmapped
             * instances count as effects.
             */
            public static boolean isCondition(ConditionEffect ce) {
                Types t = fromType(ce);
                return t == null ? false : t.isCondition();
            }
        }
        
        //COND_BECOMES_COLOR:
        static class BecomesColor extends ConditionEffect {
            /**
             * The colour choice. It is registered in options under its name so that refresh, toXML
             * and fromXML reach it.
             */
            Option col;
            JPanel gui;
            JLabel lblCol;
            
            /**
             * Builds a one-row panel with the label in grid column 1 and the colour drop-down in
             * column 2. The drop-down has a 10-pixel left inset and all the spare horizontal
             * weight, so the pair stays left-aligned as the panel widens.
             */
            public BecomesColor(SpalvaEdit hWnd) {
                col = new Option.ColorSelector("Color", hWnd);
                // The superclass field initializer creates options before this constructor body
                // runs, so the map is non-null here.
                options.put(col.getName(), col);
                
                gui = new JPanel();
                Component colGui = col.getGuiSetter(hWnd);
                
                GridBagLayout gbl = new GridBagLayout();
                Insets padL = new Insets(0,0,0,0);
                Insets padR = new Insets(0,10,0,0);
                
                lblCol = new JLabel("Player Becomes Color: ");
                lblCol.setOpaque(false);
                
                gui.setLayout(gbl);
                
                gui.add(lblCol, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL,
                        0, 0));
                gui.add(colGui, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR,
                        0, 0));
            }
            
            /**
             * Returns the panel built once in the constructor. Unlike EnterLocation it does not
             * refresh first, because the colour list is fixed.
             */
            @Override
            public Component getGuiSetter() {
                return gui;
            }

            @Override
            public boolean isCondition() {
                return true;
            }

            @Override
            public String toString() {
                // col.toString gives the selected item's text, e.g. "If the player becomes Red".
                return "If the player becomes " + col.toString();
            }
        }
        
        //COND_ENTER_LOCATION:
        static class EnterLocation extends ConditionEffect {
            /**
             * Protected so the location-based effect subclasses can reuse the option and relabel
             * the panel.
             */
            protected Option loc;
            protected JLabel lblLoc;
            private SpalvaEdit hWnd;
            private JPanel gui; 
            
            
            /**
             * Shared by ToLocation and both DestroyBlocks classes. They call it via super and then
             * change only the label text and toString.
             */
            public EnterLocation(SpalvaEdit parent) {
                hWnd = parent;
                loc = new Option.Location("Location", parent);
                options.put(loc.getName(), loc);
                
                gui = new JPanel();
                // Location.getGuiSetter refreshes its drop-down from the window's current
                // locations before returning it, so the panel starts with the list as it is now.
                Component locGui = loc.getGuiSetter(hWnd);
                
                GridBagLayout gbl = new GridBagLayout();
                Insets padL = new Insets(0,0,0,0);
                Insets padR = new Insets(0,10,0,0);
                
                lblLoc = new JLabel("Player must reach: ");
                lblLoc.setOpaque(false);
                
                gui.setLayout(gbl);
                
                gui.add(lblLoc, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL,
                        0, 0));
                gui.add(locGui, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR,
                        0, 0));
            }
            
            /**
             * Repopulates the location list before handing out the panel. Locations added since
             * construction then appear, and a selection whose location was removed falls back to
             * [Nowhere].
             */
            @Override
            public Component getGuiSetter() {
                refresh(hWnd);
                return gui;
            }
            
            @Override
            public String toString() {
                return "If player gets to location: " + loc;
            }

            @Override
            public boolean isCondition() {
                return true;
            }
            
            /**
             * Delegates to the base refresh, which refreshes every entry in options.
             */
            public void refresh(SpalvaEdit hWnd) {
                super.refresh(hWnd);
            }
        }
        
        /*
         * EFFECTS
         */
        
        //EFF_MOVE_TO_LOCATION:
        static class ToLocation extends EnterLocation {
            /**
             * Uses the same single location option as the condition. Only the label and
             * description change, and Types.fromType tells it apart by class.
             */
            public ToLocation(SpalvaEdit parent) {
                super(parent);
                lblLoc.setText("Move Player To: ");
            }
            
            @Override
            public String toString() {
                return "Move player to location: " + loc;
            }
        }
        
        //EFF_REM_BLOCKS:
        static class DestroyBlocks extends EnterLocation {

            /**
             * Reuses the EnterLocation layout and option. The stored location is where blocks are
             * removed.
             */
            public DestroyBlocks(SpalvaEdit parent) {
                super(parent);
                lblLoc.setText("Destroy Blocks At Location: ");
            }
            
            @Override
            public String toString() {
                return "Destroy Blocks At Location: " + loc;
            }
        }
        
        //EFF_REM_BLOCKS_PERM:
        static class DestroyBlocksPerm extends EnterLocation {

            /**
             * Differs from DestroyBlocks only in its text. In XML the permanent variant is told
             * apart only by its type name.
             */
            public DestroyBlocksPerm(SpalvaEdit parent) {
                super(parent);
                lblLoc.setText("Destroy Blocks At Location (permanently): ");
            }
            
            @Override
            public String toString() {
                return "Destroy Blocks At Location (permanently): " + loc;
            }
        }
        
        //EFF_PRISM:
        static class ExecutePrism extends ConditionEffect {
            /**
             * This kind has no options, so an empty panel fills the editor and toXML writes only
             * the name.
             */
            JPanel blank = new JPanel();
            
            @Override
            public Component getGuiSetter() {
                return blank;
            }

            @Override
            public boolean isCondition() {
                return false;
            }

            @Override
            public String toString() {
                return "Execute a Prism";
            }
        }
        
        //EFF_KILL_PLAYER:
        static class KillPlayer extends ConditionEffect {
            /**
             * No settings. The empty panel keeps getGuiSetter non-null for the editor.
             */
            JPanel blank = new JPanel();
            
            @Override
            public Component getGuiSetter() {
                return blank;
            }

            @Override
            public boolean isCondition() {
                return false;
            }

            @Override
            public String toString() {
                return "Kill the player";
            }
        }
        
        //EFF_PHYSICS:
        static class SetPhysics extends ConditionEffect {
            JPanel gui = new JPanel();
            SpalvaEdit hWnd;
            
            /**
             * Four sliders. Their names double as options keys and as XML option names, so they
             * must stay distinct or one would overwrite another in the map.
             */
            Option maxSpeed, speed, drag, jumpHeight;

            public SetPhysics(SpalvaEdit parent) {
                hWnd = parent;
                
                // The arguments are min, max, tick step and default: speed is 1..10 starting at 1,
                // max speed 1..10 at 4, drag 1..20 at 14, and jump height 4..12 at 8.
                speed = new Option.IntRange("Speed", hWnd, 1, 10, 1, 1);
                maxSpeed = new Option.IntRange("Max Speed", hWnd, 1, 10, 1, 4);
                drag = new Option.IntRange("Drag", hWnd, 1, 20, 1, 14);
                jumpHeight = new Option.IntRange("Jump Height", hWnd, 4, 12, 1, 8);
                
                // Registering each slider in options is what makes the base class save, load and
                // refresh its value.
                options.put(speed.getName(), speed);
                options.put(maxSpeed.getName(), maxSpeed);
                options.put(drag.getName(), drag);
                options.put(jumpHeight.getName(), jumpHeight);
                
                gui = new JPanel();
                
                // IntRange ignores the window argument and returns its own slider.
                Component spGui = speed.getGuiSetter(hWnd);
                Component msGui = maxSpeed.getGuiSetter(hWnd);
                Component drGui = drag.getGuiSetter(hWnd);
                Component jhGui = jumpHeight.getGuiSetter(hWnd);
                GridBagLayout gbl = new GridBagLayout();

                Insets padL = new Insets(0,0,0,0);
                Insets padR = new Insets(0,10,0,0);
                
                JLabel lblSp = new JLabel("Speed: ");
                JLabel lblMs = new JLabel("Max Speed: ");
                JLabel lblDr = new JLabel("Drag: ");
                JLabel lblJh = new JLabel("Jump Height: ");
                
                lblSp.setOpaque(false);
                lblMs.setOpaque(false);
                lblDr.setOpaque(false);
                lblJh.setOpaque(false);
                
                gui.setLayout(gbl);
                
                // Rows 1 to 4 each pair a label in column 1 with its slider in column 2. The
                // slider column takes all the spare horizontal weight.
                gui.add(lblSp, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL,
                        0, 0));
                gui.add(spGui, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR,
                        0, 0));
                
                gui.add(lblMs, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL,
                        0, 0));
                gui.add(msGui, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR,
                        0, 0));
                
                gui.add(lblDr, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL,
                        0, 0));
                gui.add(drGui, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR,
                        0, 0));
                
                gui.add(lblJh, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL,
                        0, 0));
                gui.add(jhGui, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR,
                        0, 0));
            }
            
            @Override
            public Component getGuiSetter() {
                return gui;
            }

            @Override
            public boolean isCondition() {
                return false;
            }

            /**
             * With the defaults this gives "Set Physics Options: (Speed: 1, Max Speed: 4, Drag:
             * 14, Jump Height: 8)".
             */
            @Override
            public String toString() {
                return "Set Physics Options: (Speed: " + speed.toString() + 
                        ", Max Speed: " + maxSpeed.toString() +
                        ", Drag: " + drag.toString() +
                        ", Jump Height: " + jumpHeight.toString() + ")";
            }
        }
        
        /**
         * This instance's Option objects, keyed by Option.getName. Option.fromXML finds the one to
         * update by this key, so the name written in XML must match the key.
         */
        protected HashMap <String, Option> options = new HashMap<String, Option>();
        
        /**
         * Lookup from display name to type, used when loading. It stays null until initMapping
         * runs, so fromXML needs initMapping to be called first.
         */
        private static HashMap<String, Types> typeMap = null;
        
        public abstract boolean isCondition();
        /**
         * Returns the panel placed in the trigger editor's options area. Trigger adds it to
         * condOpts or effOpts each time the editor is opened.
         */
        public abstract Component getGuiSetter();
        /* 
         * This should return what will be displayed as text in the Trigger
         * 
         * E.g. "Player becomes red"
         */
        public abstract String toString();
        
        /*
         * This will refresh all of the user options (e.g. the drop down lists
         * of targets or locations).
         */
        public void refresh(SpalvaEdit hWnd){
            // Each option rebuilds its widget from current data. For example, a Location re-reads
            // the window's locations.
            for (Option opt : options.values())
                opt.refresh();
        }
        
        //These functions will be used to convert to/from XML. This process will be carried out by the respective functions in the Option class
        public String toXML() {
            // Indent levels: tb1 for the if/then element inside the trigger, tb2 for its children.
            // Option.toXML continues at deeper levels.
            final String tb1 = "    ";
            final String tb2 = "        ";
            
            // The wrapping tag comes from the Types mapping, which is what Trigger.fromXML
            // dispatches on when reading it back.
            String ifthen = Types.isCondition(this) ? "if" : "then";
            
            StringBuilder str = new StringBuilder();
            
            str.append(tb1 + "<" + ifthen + ">\r\n");
            str.append(tb2 + "<name>" + Types.getName(this) + "</name>\r\n");
            // HashMap order is unspecified, so options may be written in any order. Loading finds
            // each option by name, so the order does not matter.
            for (Option opt : options.values())
                str.append(opt.toXML());
            str.append(tb1 + "</" + ifthen + ">\r\n");
            
            return str.toString();
        }
        
        /**
         * Rebuilds one condition or effect from the text inside an if or then element. A name tag
         * creates the instance through typeMap, and each later option tag goes to Option.fromXML
         * with this instance's options map. An unknown name, or an option before any name, stops
         * the scan. A failed option also stops it, but the instance built so far is still
         * returned. The result is null only when no valid name was read.
         */
        public static ConditionEffect fromXML(String xml, SpalvaEdit hWnd, SpalvaEdit.ObjectContainer objs, SpalvaEdit.XMLDebug debug) {
            // Group 1 is the tag name and group 2 is the shortest content up to a closing tag with
            // the same name, matched case-insensitively through back-reference \1. Nested elements
            // stay inside group 2 for the next level to parse.
            Pattern extractTag = Pattern.compile("<(.*)>(.*?)(<\\/\\1>)", Pattern.CASE_INSENSITIVE);
            Matcher tagIt = extractTag.matcher(xml);
            boolean success=true;
            
            ConditionEffect build = null;
        
            // Paired with popTag after the loop. Every tag read at this level is reported with
            // nextTag in between.
            debug.pushTag();
            
            // find() runs before the success test, so scanning ends right after the first failure.
            while (tagIt.find() && success) {
                final String tag = tagIt.group(1);
                final String value = tagIt.group(2);
                
                debug.nextTag(tag);
                
                if (tag.equalsIgnoreCase("name")) {
                    // The lookup is by exact display text and is case-sensitive, unlike the tag
                    // names.
                    Types type = typeMap.get(value);
                    if (type == null) {
                        success=false;
                        continue;
                    }
                    build = type.getInstance(hWnd);
                } else if (tag.equalsIgnoreCase("option")) {
                    // An option needs an instance to hold it, so an option that comes before any
                    // name fails the load.
                    if (build == null) {
                        success=false;
                        continue;
                    }
                    
                    // This overwrites success, so one failed option ends the loop. Values already
                    // applied to other options stay in place.
                    success = Option.fromXML(objs, build.options, value, debug);
                }
            }
            
            debug.popTag();
            
            return build;
        }
        
        /**
         * Builds typeMap from each Types constant's display string. It must run before the first
         * fromXML.
         */
        public static void initMapping(SpalvaEdit hWnd) {
            typeMap = new HashMap<String, Trigger.ConditionEffect.Types>();
            for (Types c : Types.values())
                typeMap.put(c.toString(), c);
        }
        
        /**
         * Builds a drop-down holding only conditions (when cond is true) or only effects. Swing's
         * default model selects the first item added. current overrides that when it is in the
         * list, while null or a type of the other kind leaves the first item selected. No listener
         * is attached here, so these selections notify nothing.
         */
        public static JComboBox getTypesBox(boolean cond, Types current) {
            JComboBox ret = new JComboBox();
            
            for (Types c : Types.values()) {
                if (c.isCondition() == cond)
                    ret.addItem(c);
                // Checked after the add, so the item is already in the list when it is selected.
                if (c == current)
                    ret.setSelectedItem(c);
            }
            
            return ret;
        }
    }
    
    /*
     * An Option holds one user-settable value of a Trigger.ConditionEffect.
     * 
     * E.g. A location used as a condition/effect would be stored by the Option Location. Note that multiple instances
     * of this Option can be used.
     */
    static abstract class Option {
        //Implementations
        static class IntRange extends Option implements ChangeListener {
            /**
             * The slider holds the stored value, and makeXMLValues and toString read it directly.
             */
            JSlider gui;
            SpalvaEdit hWnd; //The parent window, notified when the value changes
            /**
             * Mirror of the slider value, kept current by stateChanged. refresh writes it back to
             * the slider.
             */
            int val = 0;
            
            public IntRange (String nm, SpalvaEdit parent, int start, int end, int step, int def) {
                name = nm;
                hWnd = parent;
                // Ticks every step with snapping on, so a drag lands only on values of the form
                // start + k*step.
                gui = new JSlider(JSlider.HORIZONTAL, start, end, def);
                gui.setSnapToTicks(true);
                gui.setPaintTicks(true);
                gui.setMajorTickSpacing(step);
                gui.addChangeListener(this);
                // The slider already holds def and no event has fired yet, so val is copied from
                // def directly.
                val = def;
            }
            
            @Override
            protected
            boolean fromReadXML(SpalvaEdit.ObjectContainer objs, LinkedList<String> values) {
                // Only the first value is used, and any extra values are ignored.
                if (values == null || values.isEmpty())
                    return false;
                
                int val = Integer.parseInt(values.get(0));
                
                // Out-of-range values are rejected rather than clamped. For example, Jump Height
                // (4..12) given 3 returns false and stops the load.
                if (val < gui.getMinimum() || val > gui.getMaximum())
                    return false;
                
                // setValue fires stateChanged when the value differs. That updates the field val
                // (the local val here shadows it) and asks the window to refresh.
                gui.setValue(val);
                return true;
            }
            
            @Override
            public Component getGuiSetter(SpalvaEdit wnd) {
                return gui;
            }
            
            /**
             * stateChanged keeps val equal to the slider, so this normally leaves the value as it
             * is and just repaints.
             */
            @Override
            public void refresh() {
                gui.setValue(val);
                gui.repaint();
            }

            @Override
            public String toString() {
                return Integer.toString(gui.getValue());
            }

            @Override
            public LinkedList<String> makeXMLValues() {
                LinkedList<String> ret = new LinkedList<String>();
                ret.add(Integer.toString(gui.getValue()));
                return ret;
            }
            
            /**
             * Runs on every movement while dragging and on programmatic setValue, loading
             * included, so each change refreshes the window's triggers and title.
             */
            @Override
            public void stateChanged(ChangeEvent ev) {
                val = gui.getValue();
                hWnd.refreshTriggers();
                hWnd.refreshTitle(hWnd.getCurFile(), true);
            }
        }

        static class ColorSelector extends Option implements ItemListener {
            /**
             * Items are added as Black, Red, Green, Blue, and fromReadXML selects by those
             * indices, so the two lists must stay in step. The first item added is selected by
             * default.
             */
            JComboBox gui = new JComboBox();
            SpalvaEdit hWnd;
            
            public ColorSelector(String nm, SpalvaEdit parent) {
                name = nm;
                hWnd = parent;
                gui.addItem("Black");
                gui.addItem("Red");
                gui.addItem("Green");
                gui.addItem("Blue");
                
                gui.addItemListener(this);
            }
            
            @Override
            public Component getGuiSetter(SpalvaEdit wnd) {
                return gui;
            }
            
            /**
             * The colour list is fixed, so nothing needs reloading; only the layout is
             * invalidated.
             */
            @Override
            public void refresh() {
                gui.invalidate();
            }

            /**
             * The box is filled in the constructor and never emptied here, so a selected item
             * exists.
             */
            @Override
            public String toString() {
                return gui.getSelectedItem().toString();
            }

            @Override
            public LinkedList<String> makeXMLValues() {
                LinkedList<String> ret = new LinkedList<String>();
                ret.add(gui.getSelectedItem().toString());
                return ret;
            }
            
            protected
            boolean fromReadXML(SpalvaEdit.ObjectContainer objs, LinkedList<String> values) {
                // Each recognised name, compared case-insensitively, selects its index, so with
                // several values the last recognised one wins. Unrecognised names are skipped and
                // leave the current colour.
                for (String s : values)
                    if (s.equalsIgnoreCase("Black"))
                        gui.setSelectedIndex(0);
                    else if (s.equalsIgnoreCase("Red"))
                        gui.setSelectedIndex(1);
                    else if (s.equalsIgnoreCase("Green"))
                        gui.setSelectedIndex(2);
                    else if (s.equalsIgnoreCase("Blue"))
                        gui.setSelectedIndex(3);
                
                // Reports success even when no value matched.
                return true;
            }

            @Override
            public void itemStateChanged(ItemEvent e) {
                // JComboBox fires a DESELECTED event for the old item and a SELECTED one for the
                // new item. Reacting only to SELECTED refreshes the window once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    hWnd.refreshTriggers();
                    hWnd.refreshTitle(hWnd.getCurFile(), true);
                }
            }
        }
        
        static class Location extends Option implements ItemListener {
            /**
             * The chosen location object, where null means [Nowhere]. refresh and itemStateChanged
             * compare it by identity with the window's objects.
             */
            private GameObject selected = null; //The object that has been selected by the drop down
            private SpalvaEdit hWnd = null; //The parent window that allows edit (NOTE: must be set for DropDown to function)
            /**
             * Holds the [Nowhere] string followed by GameObject locations, and refresh rebuilds
             * it.
             */
            private JComboBox gui = new JComboBox();
            
            public Location(String nm, SpalvaEdit parent) {
                name = nm;
                hWnd = parent;
                gui.addItemListener(this);
            }
            
            /**
             * Parses the first value as a location ID and looks it up in objs' locations, not the
             * window's. A non-numeric value fails. An ID missing from the map leaves selected null
             * and still succeeds; -1 is the ID written for none. The drop-down is not touched
             * until the next refresh.
             */
            @Override
            protected
            boolean fromReadXML(SpalvaEdit.ObjectContainer objs, LinkedList<String> values) {
                if (values == null || values.isEmpty())
                    return false;
                
                long locID = 0;

                try {
                    locID = Long.parseLong(values.get(0));
                } catch (NumberFormatException e) {
                    return false;
                }
                
                AbstractMap<Long, GameObject> map = objs.getLocations();
                if (map.containsKey(locID))
                    selected = map.get(locID);
                else
                    selected = null;
                
                return true;
            }
            
            @Override
            public Component getGuiSetter(SpalvaEdit hWnd) {
                refresh();
                return gui;
            }
            
            @Override
            public String toString(){
                if (selected == null)
                    return "[Nowhere]";
                return selected.toString();
            }
            
            public LinkedList<String> makeXMLValues() {
                // -1 marks no location. fromReadXML turns it back into null as long as no location
                // has the ID -1.
                long selVal = selected == null ? -1 : selected.getLocID();
                LinkedList<String> ret = new LinkedList<String>();
                ret.add(Long.toString(selVal));
                return ret;
            }
            
            /**
             * Handles both halves of a change. For a GameObject item, the identity check skips the
             * DESELECTED event of the current selection, so only a newly chosen location is
             * stored. A String item can only be [Nowhere]. It clears the selection when something
             * was set, so choosing [Nowhere] while already at none does nothing.
             */
            @Override
            public void itemStateChanged(ItemEvent ev) {
                if (ev.getItem() instanceof GameObject && selected != ev.getItem()) {
                    selected = (GameObject)ev.getItem();
                    hWnd.refreshTriggers();
                    hWnd.refreshTitle(hWnd.getCurFile(), true);
                } else if (ev.getItem() instanceof String && selected != ev.getItem() && selected != null) {
                    selected = null;
                    hWnd.refreshTriggers();
                    hWnd.refreshTitle(hWnd.getCurFile(), true);
                }
            }
            
            @Override
            public void refresh() {
                // The listener is removed because the rebuild below fires item events that would
                // otherwise change selected and notify the window.
                gui.removeItemListener(this);
                GameObject tmpSel = null;
                
                AbstractMap<Long, GameObject> locs = hWnd.getLocations();
                
                // Starts with [Nowhere] selected, which stays selected unless the loop finds the
                // previous location.
                gui.removeAllItems();
                gui.addItem("[Nowhere]");
                gui.setSelectedIndex(0);
                
                for (GameObject loc : locs.values()) {
                    gui.addItem(loc);
                    
                    // Matches by identity, so the previous selection survives only if the very
                    // same object is still in the window's map. After that location is deleted,
                    // selected becomes null.
                    if (loc == selected) {
                        gui.setSelectedItem(loc);
                        tmpSel = loc;
                    }
                }
                
                // Drops a selection that no longer exists, so toString and makeXMLValues agree
                // with the drop-down.
                selected = tmpSel;
                
                // Re-attached only once the list and selection are final, so later user choices
                // are heard again.
                gui.addItemListener(this);
            }
        }
        
        /**
         * The key under which the owner stores this option and the name that toXML writes. fromXML
         * finds the option by it.
         */
        protected String name = "";
        
        public String getName() {
            return name;
        }
        
        public void setName(String nm) {
            name = nm;
        }
        
        /**
         * Applies the value strings read for this option. Returning false makes the enclosing
         * ConditionEffect.fromXML stop reading further options.
         */
        protected
        abstract boolean fromReadXML(SpalvaEdit.ObjectContainer objs, LinkedList<String> values);
        
        /**
         * Parses the text inside one option element. A name tag picks the option from opts, and
         * every value tag is collected in order; the list is then applied once. If several names
         * appear, the last one decides which option receives all the values. An unknown name
         * leaves nothing to apply and still returns true.
         */
        public static boolean fromXML(SpalvaEdit.ObjectContainer objs, HashMap<String, Option> opts, String xml, SpalvaEdit.XMLDebug debug) {
            Pattern extractTag = Pattern.compile("<(.*)>(.*?)(<\\/\\1>)", Pattern.CASE_INSENSITIVE);
            Matcher tagIt = extractTag.matcher(xml);
            
            boolean success=true;

            Option editing = null;
            LinkedList<String> vals = new LinkedList<String>();
        
            debug.pushTag();
            
            while (tagIt.find() && success) {
                final String tag = tagIt.group(1);
                final String value = tagIt.group(2);
                
                debug.nextTag(tag);
                
                if (tag.equalsIgnoreCase("name"))
                    editing = opts.get(value);
                else if (tag.equalsIgnoreCase("value"))
                    vals.add(value);
            }
            
            debug.popTag();
            
            if (success && editing != null) {
                success = editing.fromReadXML(objs, vals);
            }
            
            return success;
        }
        
        /**
         * Returns the widget that edits this option. The three implementations here hand back the
         * same component each time, and Location refreshes it first.
         */
        public abstract Component getGuiSetter(SpalvaEdit wnd);
        
        /**
         * These values are written as value lines by toXML and fed back to fromReadXML when
         * loading, so both must use the same format. For example, IntRange writes one decimal
         * integer.
         */
        public abstract LinkedList<String> makeXMLValues();
        
        /**
         * Writes at indents tb2 and tb3, one level deeper than ConditionEffect.toXML. For example,
         * a Drag option at 14 gives option, Drag name, value 14 and the closing option tag on four
         * CRLF-ended lines.
         */
        public String toXML() {
            final String tb2 = "        ";
            final String tb3 = "            ";
            
            LinkedList<String> vals = makeXMLValues();
            StringBuilder str = new StringBuilder();
            
            str.append(tb2 + "<option>\r\n");
            str.append(tb3 + "<name>" + name + "</name>\r\n");
            for (String s : vals)
                str.append(tb3 + "<value>" + s + "</value>\r\n");
            str.append(tb2 + "</option>\r\n");
            
            return str.toString();
        }
        
        /*
         * This will refresh all of the user options (e.g. the drop down lists
         * of targets or locations).
         */
        public abstract void refresh();
        
        public abstract String toString();
    }
    //Basic info
    private String name = "";
    
    //The condition and effect defined by this trigger
    private ConditionEffect condition = null;
    /**
     * Both start null. updateGuiRepresentation, getConditionGui, getEffectGui, refreshTrigger and
     * toXML all dereference them, so they must be set first.
     */
    private ConditionEffect effect = null;
    
    //These are used for displaying the Trigger in the main window
    private JTextArea txtCond = new JTextArea("");
    /**
     * txtCondOpt and txtEffOpt show the texts in the editors, while txtCond and txtEff show them
     * on the summary card.
     */
    private JTextArea txtCondOpt = new JTextArea("");
    private JTextArea txtEff = new JTextArea("");
    private JTextArea txtEffOpt = new JTextArea("");
    private JLabel txtTitle = new JLabel("");
    private JLabel lblReuse = new JLabel("");
    /**
     * guiRep is the summary card and condGui and effGui are the editors. condOpts and effOpts
     * receive the current ConditionEffect's own panel.
     */
    private JPanel guiRep = null;
    private JPanel condGui = null;
    private JPanel effGui = null;
    private JPanel condOpts = null;
    private JPanel effOpts = null;
    private TriggerSelectionListener tsl = null;
    /**
     * Type pickers and their listeners. getConditionGui and getEffectGui detach the listener while
     * syncing the picker to the model.
     */
    private JComboBox condDD, effDD;
    private DropDownCondEffSetter condLtn, effLtn;
    
    /**
     * Written as 1 or 0 in the reusable tag. New triggers start as reusable.
     */
    private boolean reusable = true;
    
    //Displays the text for this Trigger
    public Trigger(String nm, TriggerDB tdb, SpalvaEdit hWnd) {
        // Builds every view up front and leaves the condition and effect null, so the caller must
        // set both before the first updateGuiRepresentation.
        guiRep = new JPanel();
        name = nm;
        
        tsl = new TriggerSelectionListener(tdb, this);
        
        //Displays the content
        JLabel lblIf = new JLabel("If:");
        JLabel lblThen = new JLabel("Then:");
        txtTitle = new JLabel("Trigger");

        Font fontCol = new Font("SansSerif", Font.BOLD, 14);
        lblIf.setFont(fontCol);
        lblThen.setFont(fontCol);
        Font fontTxt = new Font("SansSerif", Font.PLAIN, 12);
        
        txtTitle.setBorder(null);
        txtTitle.setOpaque(false);
        txtTitle.setFont(fontCol);
        
        SpalvaEdit.setupTxtAreaDisplay(txtCond, fontTxt);
        SpalvaEdit.setupTxtAreaDisplay(txtEff, fontTxt);
        
        lblReuse.setBorder(null);
        lblReuse.setOpaque(false);
        lblReuse.setFont(fontTxt);
        
        // padT adds space above the title, padL indents the left column by 15, and padB leaves 20
        // pixels below the last row.
        Insets padT = new Insets(10,5,0,0);
        Insets padL = new Insets(5,15,0,0);
        Insets padR = new Insets(5,5,0,0);
        Insets padB = new Insets(5,5,20,0);
        
        guiRep.setLayout(new GridBagLayout());
        
        // Summary card grid: the title and reuse label span two columns in rows 1 and 2. The If
        // and Then labels then sit in column 1 with their texts in column 2. Only row 4 has
        // vertical weight, so any extra height gathers below the effect.
        guiRep.add(txtTitle, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padT, 5, 0));
        guiRep.add(lblReuse, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 5, 0));
        guiRep.add(lblIf, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 5, 0));
        guiRep.add(txtCond, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, padR, 0, 0));
        guiRep.add(lblThen, new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 5, 0));
        guiRep.add(txtEff, new GridBagConstraints(2, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, padB, 0, 0));
        guiRep.setBackground(Color.white);
        guiRep.setBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.black));
        guiRep.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Added to the card and to each child, so a press anywhere on it selects this trigger.
        guiRep.addMouseListener(tsl);
        txtCond.addMouseListener(tsl);
        txtEff.addMouseListener(tsl);
        lblIf.addMouseListener(tsl);
        lblThen.addMouseListener(tsl);
        txtTitle.addMouseListener(tsl);
        
        guiRep.addComponentListener(new Resizer());
        
        //Extended Options View
        Insets padB2 = new Insets(20,30,0,0);
        
        //The condition portion of the popup
        condGui = new JPanel();
        condOpts = new JPanel();
        // FlowLayout LEFT keeps the single ConditionEffect panel at the top-left inside its scroll
        // pane.
        condOpts.setLayout(new FlowLayout(FlowLayout.LEFT));
        JScrollPane cOptScr = new JScrollPane(condOpts);
        
        Font fntSub = new Font("SansSerif", Font.BOLD, 12);
        JLabel lblCTyp = new JLabel("Condition Type:");
        JLabel lblCon = new JLabel("Condition:");
        JLabel lblCOpt = new JLabel("Conditions Options:");

        lblCTyp.setFont(fntSub);
        lblCon.setFont(fntSub);
        lblCOpt.setFont(fntSub);
    
        // The first condition type is preselected, but the listener is attached afterwards, so no
        // condition is created here.
        condDD = ConditionEffect.getTypesBox(true, null);
        condLtn = new DropDownCondEffSetter(hWnd, this, true);
        condDD.addItemListener(condLtn);
        SpalvaEdit.setupTxtAreaDisplay(txtCondOpt, fontTxt);
        
        condGui.setLayout(new GridBagLayout());
        condGui.add(lblCTyp, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 5, 0));
        condGui.add(condDD, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR, 5, 0));
        condGui.add(lblCon, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 0, 0));
        condGui.add(txtCondOpt, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, padR, 0, 0));
        condGui.add(lblCOpt, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 0, 0));

        // Shares row 3 with the options label. The 20-pixel top inset and 30-pixel left inset of
        // padB2 place the scroll pane below the label and indented from it, and its weights let it
        // take the remaining space.
        condGui.add(cOptScr, new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, padB2, 0, 0));
        
        //The effect portion of the popup
        effGui = new JPanel();
        effOpts = new JPanel();
        effOpts.setLayout(new FlowLayout(FlowLayout.LEFT));
        JScrollPane eOptScr = new JScrollPane(effOpts);
        
        JLabel lblETyp = new JLabel("Effect Type:");
        JLabel lblEff = new JLabel("Effect:");
        JLabel lblEOpt = new JLabel("Effect Options:");
        
        lblETyp.setFont(fntSub);
        lblEff.setFont(fntSub);
        lblEOpt.setFont(fntSub);
        
        // Mirrors the condition editor, but lists effect types only.
        effDD = ConditionEffect.getTypesBox(false, null);
        effLtn = new DropDownCondEffSetter(hWnd, this, false);
        effDD.addItemListener(effLtn);
        SpalvaEdit.setupTxtAreaDisplay(txtEffOpt, fontTxt);
        
        effGui.setLayout(new GridBagLayout());
        effGui.add(lblETyp, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 5, 0));
        effGui.add(effDD, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR, 5, 0));
        effGui.add(lblEff, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 0, 0));
        effGui.add(txtEffOpt, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, padR, 0, 0));
        effGui.add(lblEOpt, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 0, 0));

        effGui.add(eOptScr, new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, padB2, 0, 0));
    }
    
    public Component getGuiRepresentation() {
        return guiRep;
    }
    
    /**
     * Copies the model's text into every view and marks them for relayout. The condition and
     * effect must already be set.
     */
    public void updateGuiRepresentation() {
        txtCond.setText(condition.toString());
        txtEff.setText(effect.toString());
        txtCondOpt.setText(condition.toString());
        txtEffOpt.setText(effect.toString());
        txtTitle.setText(name);
        lblReuse.setText(reusable ? "Reusable" : "Occurs Once");
        guiRep.invalidate();
        effGui.invalidate();
        condGui.invalidate();
    }
    
    public void setName(String nm) {
        name = nm;
    }
    
    /**
     * Only stores the reference. The views keep the old text until updateGuiRepresentation or
     * refreshTrigger runs, and the editor keeps its old options panel until getConditionGui runs.
     */
    public void setCondition(ConditionEffect c) {
        condition = c;
    }
    
    public void setEffect(ConditionEffect e) {
        effect = e;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Syncs the type picker to the current condition without firing condLtn, which would otherwise
     * replace the condition with a fresh default instance. It then swaps in the condition's own
     * options panel.
     */
    public Component getConditionGui() {
        condDD.removeItemListener(condLtn);
        condDD.setSelectedItem(ConditionEffect.Types.fromType(condition));
        condDD.addItemListener(condLtn);
        
        // removeAll comes first so that only the current condition's panel is shown.
        condOpts.removeAll();
        condOpts.add(condition.getGuiSetter());
        
        return condGui;
    }
    
    /**
     * Same sequence as getConditionGui, for the effect side.
     */
    public Component getEffectGui() {
        effDD.removeItemListener(effLtn);
        effDD.setSelectedItem(ConditionEffect.Types.fromType(effect));
        effDD.addItemListener(effLtn);
        
        effOpts.removeAll();
        effOpts.add(effect.getGuiSetter());
        
        return effGui;
    }
    
    /**
     * Refreshes the options first, for example to drop deleted locations, and then redraws the
     * text from the updated values.
     */
    public void refreshTrigger(SpalvaEdit hWnd) {
        condition.refresh(hWnd);
        effect.refresh(hWnd);
        
        updateGuiRepresentation();
    }
    
    /**
     * A light-blue background marks the selected trigger, and deselectGUI restores white.
     */
    public void selectGUI() {
        guiRep.setBackground(new Color(153, 204, 255));
    }
    
    public void deselectGUI() {
        guiRep.setBackground(Color.white);
    }
    
    /**
     * A reusable trigger named Door gives a trigger line, then indented name Door and reusable 1
     * lines, then the if and then blocks, then the closing trigger line, each ending in CRLF.
     */
    public String toXML() {
        final String tb1 = "    ";
        StringBuilder sb = new StringBuilder();
        
        sb.append("<trigger>\r\n");
        sb.append(tb1 + "<name>" + name + "</name>\r\n");
        sb.append(tb1 + "<reusable>" + (reusable ? "1" : "0") + "</reusable>\r\n");
        sb.append(condition.toXML());
        sb.append(effect.toXML());
        sb.append("</trigger>\r\n");
        
        return sb.toString();
    }
    
    /**
     * Parses the contents of one trigger element. The name and reusable tags set fields, and if
     * and then tags parse a condition or effect through ConditionEffect.fromXML; other tags are
     * ignored. A null condition or effect discards the trigger: ret becomes null, which also ends
     * the loop, and null is returned. A missing if or then leaves that part null, and a missing
     * reusable tag keeps the default of true.
     */
    public static Trigger fromXML(String xml, TriggerDB in, SpalvaEdit inEditor, SpalvaEdit.ObjectContainer objs, SpalvaEdit.XMLDebug debug) {
        // Built with the database and editor first so its views and selection listener exist. The
        // name is filled in from the XML.
        Trigger ret = new Trigger("", in, inEditor);
        Pattern extractTag = Pattern.compile("<(.*)>(.*?)(<\\/\\1>)", Pattern.CASE_INSENSITIVE);
        Matcher tagIt = extractTag.matcher(xml);
        
        debug.pushTag();
        
        while (tagIt.find() && ret != null) {
            final String tag = tagIt.group(1);
            final String value = tagIt.group(2);
            
            debug.nextTag(tag);
            
            if (tag.equalsIgnoreCase("name")) {
                ret.setName(value);
            } else if (tag.equalsIgnoreCase("reusable")) {
                // Only the text 1 means reusable; anything else gives false.
                ret.setReusable(value.equalsIgnoreCase("1"));
            } else if (tag.equalsIgnoreCase("if")) {
                ConditionEffect nce = ConditionEffect.fromXML(value, inEditor, objs, debug);
                if (nce == null) {
                    ret = null;
                    continue;
                }
                
                ret.setCondition(nce);
            } else if (tag.equalsIgnoreCase("then")) {
                ConditionEffect nce = ConditionEffect.fromXML(value, inEditor, objs, debug);
                if (nce == null) {
                    ret = null;
                    continue;
                }
                
                ret.setEffect(nce);
            }
        }
        
        debug.popTag();
        
        return ret;
    }
    
    public void setReusable(boolean reusable) {
        this.reusable = reusable;
    }
    
    public boolean isReusable() {
        return reusable;
    }
    
    /**
     * Listener on a type picker. Picking a type replaces the trigger's condition or effect with a
     * new default instance of that type and redisplays the options panel.
     */
    private class DropDownCondEffSetter implements ItemListener {
        Trigger listening;
        SpalvaEdit hWnd;
        boolean isCondition = true;
        
        public DropDownCondEffSetter(SpalvaEdit parent, Trigger lis, boolean isCond) {
            listening = lis;
            hWnd = parent;
            isCondition = isCond;
        }
        
        /**
         * Swing reports both the DESELECTED old item and the SELECTED new one here. The select
         * event comes last, so the instance left in place matches the new choice.
         */
        @Override
        public void itemStateChanged(ItemEvent ev) {
            if (listening == null)
                return;
            
            // isCondition decides which half of the trigger this listener edits.
            if (isCondition && ev.getItem() instanceof ConditionEffect.Types) {
                ConditionEffect.Types t = (ConditionEffect.Types)ev.getItem();
                
                // Ignores a type of the other kind; the boxes are built to hold only one kind.
                if (!t.isCondition())
                    return;
                
                // The previous settings are lost, and the new instance starts with defaults.
                listening.setCondition(t.getInstance(hWnd));
                // Called for its side effect of putting the new panel into condOpts; the returned
                // panel is not needed.
                listening.getConditionGui();
                hWnd.refreshTriggers();
                condOpts.repaint();
            }
            else if (!isCondition && ev.getItem() instanceof ConditionEffect.Types) {
                ConditionEffect.Types t = (ConditionEffect.Types)ev.getItem();
                
                if (t.isCondition())
                    return;
                
                listening.setEffect(t.getInstance(hWnd));
                listening.getEffectGui();
                hWnd.refreshTriggers();
                effOpts.repaint();
            }
        }
    }
    
    /**
     * Keeps the card's maximum height equal to its preferred height on every resize, so layouts
     * that honour maximum size do not stretch it vertically. The width is left unchanged.
     */
    private class Resizer implements ComponentListener {
        @Override
        public void componentResized(ComponentEvent event) {
            guiRep.setMaximumSize(new Dimension(guiRep.getMaximumSize().width, guiRep.getPreferredSize().height));
        }

        @Override
        public void componentHidden(ComponentEvent event) {}
        @Override
        public void componentMoved(ComponentEvent event) {}
        @Override
        public void componentShown(ComponentEvent event) {}
    }
    
    /**
     * Only a press acts. Selecting on press rather than on click reacts even if the mouse moves
     * before release, and the TriggerDB is told which trigger was chosen.
     */
    class TriggerSelectionListener implements MouseListener {
        TriggerDB update = null;
        Trigger read = null;
        
        public TriggerSelectionListener(TriggerDB toUpdate, Trigger lstn) {
            update = toUpdate;
            read = lstn;
        }
        
        @Override
        public void mouseClicked(MouseEvent ev) {
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
        }

        @Override
        public void mousePressed(MouseEvent event) {
            update.selectTrigger(read);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
        }
    }
}
