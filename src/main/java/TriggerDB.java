import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Keeps the trigger list behind two pages shown in one window: a scrollable list of every trigger
 * and a settings page for the selected one. The `page` field tracks which page is up, and each
 * page rebuilds the contents of `body` from scratch.
 */
class TriggerDB extends JFrame{
	private static final long serialVersionUID = 1L;

	/**
	 * Parent editor, used to centre this window, to initialise the condition/effect mapping, to
	 * build new triggers and to refresh its title after an addition.
	 */
	private SpalvaEdit hWnd;
	/**
	 * List order is both the display order in the list page and the write order in writeXML.
	 */
	private LinkedList<Trigger> triggers = new LinkedList<Trigger>();
	/**
	 * Trigger that is highlighted in the list and edited by the settings page.
	 */
	private Trigger selected = null;
	
	private JLabel lblHeader;
	private JPanel body;
	private JTextField trigNm;
	private JButton btnSv, btnAdd, btnRem, btnEdit, btnClose;
	
	private BtnListener bLtn = new BtnListener();
	
	private int page = 0;//0: all triggers; 1: editing the selected trigger
	
	public TriggerDB(SpalvaEdit parent){
		super("Triggers");
		setSize(400,600);
		setMinimumSize(new Dimension(200,400));
		
		hWnd = parent;
		// Runs once per window, before this object adds any trigger.
		Trigger.ConditionEffect.initMapping(hWnd);
		
		Font fntHeader = new Font("SansSerif", Font.BOLD, 22);
		trigNm = new JTextField();
		lblHeader = new JLabel("All Triggers");
		lblHeader.setFont(fntHeader);
		btnSv = new JButton("Save and Return");
		btnAdd = new JButton("Add");
		btnRem = new JButton("Remove");
		btnEdit = new JButton("Edit");
		btnClose = new JButton("Save & Close");
		
		// Save only appears on the settings page, and Edit and Remove need a selection first.
		btnSv.setVisible(false);
		btnRem.setEnabled(false);
		btnEdit.setEnabled(false);
		
		body = new JPanel();
		body.setLayout(new BorderLayout());
		
		JPanel main = new JPanel();
			main.add(lblHeader);
			main.add(body);
			main.add(btnSv);
			main.add(btnAdd);
			main.add(btnRem);
			main.add(btnEdit);
		main.add(btnClose);
			
		btnSv.addActionListener(bLtn);
		btnAdd.addActionListener(bLtn);
		btnRem.addActionListener(bLtn);
		btnEdit.addActionListener(bLtn);
		btnClose.addActionListener(bLtn);
			
		// The header sits top-left with the body below it. Close is pinned to the right edge, and
		// Remove, Edit and Add are chained leftward from it with 10 px gaps. Save takes the same
		// slot as Close, and the two are never visible together.
		SpringLayout tLay = new SpringLayout();
			tLay.putConstraint(SpringLayout.NORTH, lblHeader, 5, SpringLayout.NORTH, main);
			tLay.putConstraint(SpringLayout.WEST, lblHeader, 5, SpringLayout.WEST, main);
		tLay.putConstraint(SpringLayout.NORTH, body, 10, SpringLayout.SOUTH, lblHeader);
			tLay.putConstraint(SpringLayout.NORTH, btnAdd, 5, SpringLayout.SOUTH, body);
			tLay.putConstraint(SpringLayout.EAST, btnAdd, -10, SpringLayout.WEST, btnEdit);
			tLay.putConstraint(SpringLayout.NORTH, btnEdit, 5, SpringLayout.SOUTH, body);
			tLay.putConstraint(SpringLayout.EAST, btnEdit, -10, SpringLayout.WEST, btnRem);
			tLay.putConstraint(SpringLayout.NORTH, btnRem, 5, SpringLayout.SOUTH, body);
			tLay.putConstraint(SpringLayout.EAST, btnRem, -10, SpringLayout.WEST, btnClose);
		tLay.putConstraint(SpringLayout.NORTH, btnClose, 5, SpringLayout.SOUTH, body);
		tLay.putConstraint(SpringLayout.EAST, btnClose, -10, SpringLayout.EAST, main);
		tLay.putConstraint(SpringLayout.NORTH, btnSv, 5, SpringLayout.SOUTH, body);
		tLay.putConstraint(SpringLayout.EAST, btnSv, -10, SpringLayout.EAST, main);
		
		// Ends main 6 px below the button row, so the row is part of the window's laid-out height.
		tLay.putConstraint(SpringLayout.SOUTH, main, 6, SpringLayout.SOUTH, btnSv);
			SpalvaEdit.setFullWidth(tLay, body, main);
		main.setLayout(tLay);
		
		add(main);
		
		// Starts on the list page with Edit and Remove disabled.
		selectTrigger(null);
		showTriggersGUI();
	}
	
	/**
	 * Centres this window over the parent. For example, a parent at (100,50) sized 800x600 and
	 * this 400x600 window gives x = 100+400-200 = 300 and y = 50+300-300 = 50.
	 */
	public void showTriggerMenu(){
		Point loc = hWnd.getLocation();
		loc.x += hWnd.getWidth()/2-getWidth()/2;
		loc.y += hWnd.getHeight()/2-getHeight()/2;
		setLocation(loc);
		setVisible(true);
	}
	
	public void showTriggersGUI(){
		btnSv.setVisible(false);
		btnAdd.setVisible(true);
		btnRem.setVisible(true);
		btnEdit.setVisible(true);
		btnClose.setVisible(true);
		lblHeader.setText("All Triggers");
		page = 0;
		
		body.removeAll();
		JPanel addTo = new JPanel();
		// With no triggers, addTo keeps its default layout and the scroll pane shows an empty
		// panel.
		if(triggers.size() > 0){
			SpringLayout bLay = new SpringLayout();
			Component last = addTo, next;
			// The first row is anchored to the top of addTo, and every later row to the bottom of
			// the previous row. "North" and "South" are the values of SpringLayout.NORTH and
			// SOUTH.
			String dir = "North";
			for(Trigger t : triggers){
				// Each trigger's representation is updated before it is fetched and placed.
				t.updateGuiRepresentation();
				next = t.getGuiRepresentation();
			
					bLay.putConstraint(SpringLayout.NORTH, next, 10, dir, last);
					bLay.putConstraint(SpringLayout.WEST, next, 10, SpringLayout.WEST, addTo);
					bLay.putConstraint(SpringLayout.EAST, next, -10, SpringLayout.EAST, addTo);
				addTo.add(next);
				last = next;
				dir = "South";
			}
			
				// Tying the panel's bottom to the last row gives it a preferred height that covers
				// all rows, so the scroll pane can scroll through them.
				bLay.putConstraint(SpringLayout.SOUTH, addTo, 0, SpringLayout.SOUTH, last);
			addTo.setLayout(bLay);
		}
		
		JScrollPane disp = new JScrollPane(addTo);
		body.add(disp, BorderLayout.CENTER);
		
		// Components were removed and added on a shown container, so layout and painting must be
		// redone by hand.
		body.revalidate();
		body.repaint();
	}
	/**
	 * Does nothing without a selection. Otherwise it switches to page 1, where Save and Return is
	 * the only button left.
	 */
	public void showSettingsGUI(){
		if(selected == null)
			return;
		
		btnEdit.setEnabled(true);
		btnRem.setEnabled(true);
		btnSv.setVisible(true);
		btnAdd.setVisible(false);
		btnRem.setVisible(false);
		btnEdit.setVisible(false);
		btnClose.setVisible(false);
		lblHeader.setText("Editing: "+selected.getName());
		page = 1;
		
		selected.updateGuiRepresentation();
		Component ifSet = selected.getConditionGui();
		Component thenSet = selected.getEffectGui();
		
		JPanel editor = new JPanel();
			editor.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		Font fntNm = new Font("SansSerif", Font.BOLD, 12);
		JLabel lblNm = new JLabel("Trigger Name:");
			lblNm.setFont(fntNm);
		JTextField txtNm = new JTextField(selected.getName(), 16);
			// Replacing the document drops the text passed to the constructor. The listener is
			// attached to the new document, and the text is set again, which fires the listener
			// once with the unchanged name.
			txtNm.setDocument(new SpalvaEdit.CharLimitDoc(50));
			txtNm.getDocument().addDocumentListener(new NameListener(txtNm, selected));
			txtNm.setText(selected.getName());
			
		editor.add(lblNm);
		editor.add(txtNm);
		
		// The box is the inverse of the reusable flag, so checked means not reusable.
		// ReusableListener inverts it back.
		JCheckBox chkRe = new JCheckBox("Can only happen once", !selected.isReusable());
			ReusableListener rl = new ReusableListener(chkRe, selected);
			chkRe.setFont(fntNm);
			chkRe.addActionListener(rl);
		editor.add(chkRe);
		
		JTabbedPane condEff = new JTabbedPane();
			condEff.addTab("Condition", ifSet);
			condEff.addTab("Effect", thenSet);
		editor.add(condEff);
		
		SpringLayout eLay = new SpringLayout();
			eLay.putConstraint(SpringLayout.NORTH, lblNm, 0, SpringLayout.NORTH, editor);
			eLay.putConstraint(SpringLayout.WEST, lblNm, 10, SpringLayout.WEST, editor);
			
			eLay.putConstraint(SpringLayout.NORTH, txtNm, 0, SpringLayout.NORTH, editor);
			eLay.putConstraint(SpringLayout.WEST, txtNm, 10, SpringLayout.EAST, lblNm);
			
		eLay.putConstraint(SpringLayout.NORTH, chkRe, 0, SpringLayout.SOUTH, txtNm);
		eLay.putConstraint(SpringLayout.WEST, chkRe, 10, SpringLayout.WEST, editor);
		
		eLay.putConstraint(SpringLayout.NORTH, condEff, 5, SpringLayout.SOUTH, chkRe);
		eLay.putConstraint(SpringLayout.SOUTH, condEff, 0, SpringLayout.SOUTH, editor);
		SpalvaEdit.setFullWidth(eLay, condEff, editor);
		
		editor.setLayout(eLay);
		
		body.removeAll();
		body.add(editor, BorderLayout.CENTER);
		
		body.revalidate();
		body.repaint();
	}
	/**
	 * Each trigger is refreshed against the editor passed in, not the hWnd field.
	 */
	public void refreshTriggers(SpalvaEdit hWnd){
		for(Trigger t : triggers)
			t.refreshTrigger(hWnd);
	}
	
	/**
	 * Resets the old highlight to white first. A non-null trigger is then highlighted light blue
	 * and becomes `selected`, with Edit and Remove enabled.
	 */
	public void selectTrigger(Trigger t){
		if(selected != null)
			selected.getGuiRepresentation().setBackground(Color.white);
		if(t == null){
			btnEdit.setEnabled(false);
			btnRem.setEnabled(false);
		}else{
			btnEdit.setEnabled(true);
			btnRem.setEnabled(true);
			t.getGuiRepresentation().setBackground(new Color(153,204,255));
			selected = t;
		}
	}
	public void clearTriggers(){
		triggers.clear();
	}
	/**
	 * A new trigger starts with an enter-location condition and a to-location effect. It opens
	 * straight into the settings page, and the parent is told to refresh its title for the current
	 * file.
	 */
	public void addNewTrigger(){
		Trigger t = new Trigger("New Trigger", this, hWnd);
		t.setCondition(new Trigger.ConditionEffect.EnterLocation(hWnd));
		t.setEffect(new Trigger.ConditionEffect.ToLocation(hWnd));
		triggers.add(t);
		selectTrigger(t);
		showSettingsGUI();
		
		hWnd.refreshTitle(hWnd.getCurFile(), true);
	}
	
	/**
	 * A write failure stops the loop and is passed on, so the caller learns that the output is
	 * incomplete.
	 */
	public void writeXML(FileWriter f) throws IOException{
		for(Trigger t : triggers){
			f.write(t.toXML());
		}
	}
	/**
	 * When parsing yields null, nothing is added and false is returned. A successful addition does
	 * not redraw the list, which shows it on the next showTriggersGUI.
	 */
	public boolean addTriggerFromXML(String xml, SpalvaEdit.ObjectContainer objs, SpalvaEdit.XMLDebug debug){
		Trigger nt = Trigger.fromXML(xml, this, hWnd, objs, debug);
		if(nt == null)
			return false;
		triggers.add(nt);
		return true;
	}
	
	/**
	 * Shared by all five buttons, and dispatches on which one fired the event.
	 */
	class BtnListener implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent ev) {
			if(ev.getSource() == btnAdd){
				addNewTrigger();
			}else if(ev.getSource() == btnRem){
				if(selected != null){
					btnSv.setVisible(true);
					triggers.remove(selected);
					selectTrigger(null);
					showTriggersGUI();
				}
			}else if(ev.getSource() == btnEdit){
				if(selected != null)
					showSettingsGUI();
			}else if(ev.getSource() == btnSv){
				showTriggersGUI();
			}else if(ev.getSource() == btnClose){
				// Close only hides the window; the triggers stay in memory.
				setVisible(false);
			}
		}
		
	}
	
	/**
	 * Every insert or removal copies the whole field text into the trigger and the header, so the
	 * name follows each keystroke.
	 */
	class NameListener implements DocumentListener{
		JTextField readFrom;
		Trigger update;
		
		public NameListener(JTextField jtf, Trigger t){
			readFrom = jtf;
			update = t;
		}
		private void update(){
			if(readFrom != null && update != null){
				update.setName(readFrom.getText());
				lblHeader.setText("Editing: "+readFrom.getText());
			}
		}
		@Override
		public void changedUpdate(DocumentEvent ev) {
			update();
		}

		@Override
		public void insertUpdate(DocumentEvent ev) {
			update();
		}

		@Override
		public void removeUpdate(DocumentEvent ev) {
			update();
		}
		
	}
	
	class ReusableListener implements ActionListener{
		Trigger update;
		JCheckBox listen;

		public ReusableListener(JCheckBox jcb, Trigger t){
			listen = jcb;
			update = t;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Inverts the checkbox again, so checked stores reusable = false.
			update.setReusable(!listen.isSelected());
		}
		
		
	}
}
