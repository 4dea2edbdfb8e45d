/*
 * A modal dialog for editing a level's size, gravity and background image, plus two editor display
 * toggles. It reads its values from the owning editor window and writes them back on Save.
 * showSettings reloads every field from the editor before showing the dialog. The inner listener
 * handles the three buttons and clamps all fields whenever one loses focus. On Save, inputs are
 * clamped and parsed, falling back to the current values, and a smaller pixel size is checked
 * against object positions, asking the user before objects outside the new bounds are removed.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;

class SettingsWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	private SpalvaEdit parent;
	/**
	 * Editor window that supplies every value shown here and receives every value saved.
	 */
	private SpalvaEdit hWnd;

	private JButton btnSv, btnCn, btnBS;
	private JFormattedTextField txtLW, txtLH, txtRW, txtRH, txtGrav;
	private JCheckBox cbAB, cbBS;

	private SettingsListener sL;
	/**
	 * Pending background path, applied to the editor only on Save; null shows as "[none]", and
	 * Cancel resets it.
	 */
	private String tempBgrndURI = null;
	JLabel lblBgrnd;

	public SettingsWindow(SpalvaEdit parent) {
		// The dialog is modal, so the setVisible(true) call in showSettings blocks until Save or
		// Cancel hides the dialog.
		super(parent, "Level Settings", true);
		hWnd = parent;
		sL = new SettingsListener(this);

		Font tFont = new Font("SansSerif", Font.PLAIN, 13);
		Font tFontSub = new Font("SansSerif", Font.PLAIN, 11);
		
		Insets padL = new Insets(5, 5, 0, 0), padR = new Insets(9, 10, 0, 20), padC = new Insets(5, 10, 0,
				5), padD = new Insets(0, 20, 5, 0);
		JTabbedPane tp = new JTabbedPane();
		JPanel levSettings = new JPanel();
		
		// Formatter used only by the gravity field, allowing at most one integer digit and two
		// fraction digits.
		NumberFormat doubleFormat = NumberFormat.getInstance();
		doubleFormat.setParseIntegerOnly(false);
		doubleFormat.setMaximumFractionDigits(2);
		doubleFormat.setMaximumIntegerDigits(1);
		
		levSettings.setLayout(new GridBagLayout());
		// Counts are derived from pixel sizes: a 2560 px level with 640 px rooms shows "4" rooms,
		// and 640 px rooms with 32 px cells show "20" blocks.
		String[] txt = { Integer.toString(hWnd.getLevelWH().width / hWnd.getRoomWH().width),
				Integer.toString(hWnd.getLevelWH().height / hWnd.getRoomWH().height),
				Integer.toString(hWnd.getRoomWH().width / hWnd.getGridCellWH().width),
				Integer.toString(hWnd.getRoomWH().height / hWnd.getGridCellWH().height),
				"0.50",
		};
		String[] lblTxt = { "Level Width (Rooms)", "Level Height (Rooms)", "Room Width (Blocks)",
				"Room Height (Blocks)", "Gravity", };

		// The order of the fields must match txt and lblTxt, because the loop below pairs them by
		// index.
		JFormattedTextField[] ftxt = {
				(txtLW = new JFormattedTextField(NumberFormat.getNumberInstance())),
				(txtLH = new JFormattedTextField(NumberFormat.getNumberInstance())),
				(txtRW = new JFormattedTextField(NumberFormat.getNumberInstance())),
				(txtRH = new JFormattedTextField(NumberFormat.getNumberInstance())),
				(txtGrav = new JFormattedTextField(doubleFormat)) };

		JLabel[] lbls = new JLabel[txt.length];
		// Row i+1 puts the field in column 1 and its label in column 2, and the label's weightx of
		// 1.0 takes up the spare width.
		for (int i = 0; i < txt.length; i++) {
			ftxt[i].setText(txt[i]);
			ftxt[i].setColumns(4);

			// Every numeric field shares the listener, so leaving any one of them clamps all five.
			ftxt[i].addFocusListener(sL);

			lbls[i] = new JLabel(lblTxt[i]);
			lbls[i].setFont(tFont);
			levSettings.add(lbls[i], new GridBagConstraints(2, i + 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
					GridBagConstraints.NONE, padR, 0, 0));
			levSettings.add(ftxt[i], new GridBagConstraints(1, i + 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
					GridBagConstraints.NONE, padL, 0, 0));
		}

		btnBS = new JButton("Set");
		btnBS.addActionListener(sL);

		lblBgrnd = new JLabel("Level Background");
		lblBgrnd.setFont(tFont);
		// The background row goes directly under the last numeric row, at row lbls.length + 1 = 6.
		levSettings.add(lblBgrnd, new GridBagConstraints(2, lbls.length + 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padR, 0, 0));
		levSettings.add(btnBS, new GridBagConstraints(1, lbls.length + 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, padL, 0, 0));


		JPanel edSettings = new JPanel();
		JLabel lblABD = new JLabel("Disabling this may speed up selections.");
		lblABD.setFont(tFontSub);
		JLabel lblBS = new JLabel("Disabling this speeds up/clarifies the editor.");
		lblBS.setFont(tFontSub);
		
		cbAB = new JCheckBox("Alpha Blending");
		cbAB.setSelected(true);
		cbAB.setFont(tFont);
		
		cbBS = new JCheckBox("Show Background");
		cbBS.setSelected(true);
		cbBS.setFont(tFont);
		
		edSettings.setLayout(new GridBagLayout());
		
		edSettings.add(cbAB, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, padL, 0, 0));	
		edSettings.add(lblABD, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, padD, 0, 0));
		
		edSettings.add(cbBS, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, padL, 0, 0));	
		// A weighty of 1.0 on the last row pushes the editor options to the top of the tab.
		edSettings.add(lblBS, new GridBagConstraints(1, 4, 2, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, padD, 0, 0));
		
		btnSv = new JButton("Save");
		btnCn = new JButton("Cancel");
		btnSv.addActionListener(sL);
		btnCn.addActionListener(sL);

		JPanel mn = new JPanel();
		tp.addTab("Level", levSettings);
		tp.addTab("Editor", edSettings);

		SpringLayout gLay = new SpringLayout();
		mn.add(tp);
		mn.add(btnCn);
		mn.add(btnSv);

		// The tabs run from the top of the panel down to the button row; Cancel sits 5 px inside
		// the bottom-right corner, with Save 10 px to its left.
		gLay.putConstraint(SpringLayout.NORTH, tp, 0, SpringLayout.NORTH, mn);
		gLay.putConstraint(SpringLayout.SOUTH, tp, 0, SpringLayout.NORTH, btnSv);
		gLay.putConstraint(SpringLayout.SOUTH, tp, 0, SpringLayout.NORTH, btnCn);
		gLay.putConstraint(SpringLayout.EAST, btnCn, -5, SpringLayout.EAST, mn);
		gLay.putConstraint(SpringLayout.EAST, btnSv, -10, SpringLayout.WEST, btnCn);
		gLay.putConstraint(SpringLayout.SOUTH, btnCn, -5, SpringLayout.SOUTH, mn);
		gLay.putConstraint(SpringLayout.SOUTH, btnSv, -5, SpringLayout.SOUTH, mn);
		SpalvaEdit.setFullWidth(gLay, tp, mn);

		mn.setLayout(gLay);

		setMinimumSize(new Dimension(400, 275));
		add(mn);
		this.setResizable(false);
	}

	public void setTempBackground(String tmp) {
		tempBgrndURI = tmp;
		if(tmp != null) {
			// The regex removes everything up to the last slash or backslash, so
			// "textures/bg/sky.png" is shown as "sky.png".
			lblBgrnd.setText("Level Background: " + tmp.replaceAll("(.*\\/)|(.*\\\\)", ""));
		}
		else {
			lblBgrnd.setText("Level Background: [none]");
		}
	}
	
	public void showSettings() {
		Point p = hWnd.getLocation();
		Dimension s_Wh = this.getSize(), m_Wh = hWnd.getSize();
		// Centres the dialog on the editor: with the editor at x=100 and 800 px wide and a 400 px
		// dialog, x = 100 - 200 + 400 = 300.
		this.setLocation((p.x - s_Wh.width / 2) + (m_Wh.width / 2), (p.y - s_Wh.height / 2) + (m_Wh.height / 2));
		txtLW.setText(Integer.toString(hWnd.getLevelWH().width / hWnd.getRoomWH().width));
		txtLH.setText(Integer.toString(hWnd.getLevelWH().height / hWnd.getRoomWH().height));
		txtRW.setText(Integer.toString(hWnd.getRoomWH().width / hWnd.getGridCellWH().width));
		txtRH.setText(Integer.toString(hWnd.getRoomWH().height / hWnd.getGridCellWH().height));
		// Gravity is written with Double.toString, so "0.50" from the constructor is only shown
		// until the first call.
		txtGrav.setText(Double.toString(hWnd.getGravity()));
		
		cbAB.setSelected(hWnd.isUsingAlpha());
		cbBS.setSelected(hWnd.isDrawingBgrnd());
		
		setTempBackground(hWnd.getLevelBgrndURI());
		
		this.setVisible(true);
	}

	class SettingsListener implements ActionListener, FocusListener {

		/**
		 * The same dialog as the enclosing instance, used here to hide it.
		 */
		private SettingsWindow sWnd;

		public SettingsListener(SettingsWindow parent) {
			sWnd = parent;
		}

		public void actionPerformed(ActionEvent ev) {
			if (ev.getSource() == btnCn) {
				// Only the pending background needs discarding, because showSettings reloads every
				// other field the next time it runs.
				tempBgrndURI = null;
				sWnd.setVisible(false);
			} else if (ev.getSource() == btnSv) {
				boolean changed = false;
				// Out-of-range numbers are clamped first; text that cannot be parsed is left as it
				// is and falls back to the current values below.
				constrainAllInputs();
				
				// The display toggles are applied directly and never count as a level change.
				hWnd.setDrawingBgrnd(cbBS.isSelected());
				hWnd.setUsingAlpha(cbAB.isSelected());
				
				// Unparsable text keeps the current gravity.
				double grav = hWnd.getGravity();
				try { grav = Double.parseDouble(txtGrav.getText()); } catch (NumberFormatException nfex) { }
				
				if(grav != hWnd.getGravity()) {
					hWnd.setGravity(grav);
					changed = true;
				}
				
				// An empty or unparsable field keeps the current count for that dimension.
				int nLW = getIntOrDefault(txtLW, hWnd.getLevelWH().width / hWnd.getRoomWH().width);
				int nLH = getIntOrDefault(txtLH, hWnd.getLevelWH().height / hWnd.getRoomWH().height);
				int nRW = getIntOrDefault(txtRW, hWnd.getRoomWH().width / hWnd.getGridCellWH().width);
				int nRH = getIntOrDefault(txtRH, hWnd.getRoomWH().height / hWnd.getGridCellWH().height);
				
				// Pixel size is rooms × blocks × cell pixels, for example 4 × 20 × 32 = 2560.
				int newW = nLW * nRW * hWnd.getGridCellWH().width, newH = nLH * nRH * hWnd.getGridCellWH().height;
				
				// If the user refuses to lose objects, the size stays the same, but gravity and
				// the background are still applied.
				if(checkForClipping(newW, newH)) {
					if(nRW != (hWnd.getRoomWH().width / hWnd.getGridCellWH().width) 
							|| nRH != (hWnd.getRoomWH().height / hWnd.getGridCellWH().height) 
							|| nLW != (hWnd.getLevelWH().width / hWnd.getRoomWH().width) 
							|| nLH != (hWnd.getLevelWH().height / hWnd.getRoomWH().height)) {
						changed = true;
					}
					
					hWnd.setRoomAndLevelWH(nRW, nRH, nLW, nLH);
				}
				// setLevelBgrnd is placed before the || so that it runs even when changed is
				// already true.
				changed = hWnd.setLevelBgrnd(tempBgrndURI) || changed;
				
				sWnd.setVisible(false);
				
				if(changed) {
					hWnd.refreshTitle(hWnd.getCurFile(), true);
				}
				hWnd.repaintCanvas();
			}
			else if(ev.getSource() == btnBS) {
				// The Set button opens the texture library's background chooser.
				hWnd.getTextureLibrary().showBgrndTextureChooser();
			}
		}

		public void focusLost(FocusEvent ev) {
			constrainAllInputs();
		}

		public void focusGained(FocusEvent ev) {
			
		}

		private boolean checkForClipping(int newW, int newH) {
			// Objects are scanned only if at least one dimension shrinks.
			if(newW >= hWnd.getLevelWH().width && newH >= hWnd.getLevelWH().height) { return true; }		// not going to lose anything

			// Objects to delete are collected first and removed only after the loop, and only if
			// the user agrees.
			LinkedList<GameObject> toDel = new LinkedList<GameObject>();
			Iterator<GameObject> oIt = hWnd.getObjects().iterator();
			
			while(oIt.hasNext()) {
				GameObject cur = oIt.next();
				// An object is lost if its location is at or past either new edge; with newW =
				// 1280, an object at x = 1300 is removed.
				if(cur.getLoc().x >= newW || cur.getLoc().y >= newH) {
					toDel.add(cur);
				}
			}
			
			// When nothing would be lost, n stays 1, so the resize goes ahead and the empty list
			// deletes nothing.
			int n = 1;	// resize anyway
			if(!toDel.isEmpty()) {
				Object[] options = { "Don't Resize", "Resize Anyway" };
			    // Index 0 is "Don't Resize" and index 1 is "Resize Anyway"; closing the dialog
			    // returns JOptionPane.CLOSED_OPTION (-1), which is handled the same as refusing.
			    n = JOptionPane.showOptionDialog(hWnd,
			    "Resizing this map will result in objects being deleted.",
			    "Object Loss",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.QUESTION_MESSAGE,
			    null,
			    options,
			    options[1]);
			}

		    if(n == 1) {	// "Resize Anyway" is chosen
		    	for(GameObject obj : toDel) {
		    		hWnd.remObject(obj);
		    	}
		    	return true;
		    }

			return false;
		}
		
		/**
		 * Integer.parseInt reads the raw text, so empty text or grouped text such as "1,000"
		 * returns def instead.
		 */
		private int getIntOrDefault(JFormattedTextField txt, int def) {
			int ret = 0;
			try {
				ret = Integer.parseInt(txt.getText());
			}
			catch(NumberFormatException nfex) {
				ret = def;
			}
			
			return ret;
		}
		
		/**
		 * Level sizes are limited to between 1 and the editor's maximum in rooms, room sizes to
		 * the editor's minimum and maximum blocks, and gravity to its minimum and maximum.
		 */
		private void constrainAllInputs() {
			constrainTextInput(txtLW, 1, hWnd.getLevelMaxWH().width);
			constrainTextInput(txtLH, 1, hWnd.getLevelMaxWH().height);
			constrainTextInput(txtRW, hWnd.getRoomMinWH().width, hWnd.getRoomMaxWH().width);
			constrainTextInput(txtRH, hWnd.getRoomMinWH().height, hWnd.getRoomMaxWH().height);
			constrainTextInput(txtGrav, hWnd.getMinGravity(), hWnd.getMaxGravity());
		}
		
		/**
		 * The text is rewritten only when the number is out of range (with max 50, "80" becomes
		 * "50"); unparsable text is left unchanged.
		 */
		private void constrainTextInput(JFormattedTextField txt, int min, int max) {
			try {
				int val = Integer.parseInt(txt.getText());
				
				if(val > max) { txt.setText(Integer.toString(max)); }
				if(val < min) { txt.setText(Integer.toString(min)); }
			}
			catch(NumberFormatException nfex) { }
		}
		
		/**
		 * The decimal version of the clamp: with a minimum of 0.0, an entry of "-1" becomes "0.0".
		 */
		private void constrainTextInput(JFormattedTextField txt, double min, double max) {
			try {
				double val = Double.parseDouble(txt.getText());
				
				if(val > max) { txt.setText(Double.toString(max)); }
				if(val < min) { txt.setText(Double.toString(min)); }
			}
			catch(NumberFormatException nfex) { }
		}
	}
}
