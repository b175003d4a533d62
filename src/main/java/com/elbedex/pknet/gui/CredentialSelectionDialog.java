/*
 * Shows credentials in a single-selection table inside a dialog and records the one the user
 * picks. setCredentials fills the table but skips null entries, so table rows and array indices
 * can differ. accept maps the selected row back to its array index before storing
 * selectedCredential and hiding the dialog. Cancel stores null and hides it, and OK with no row
 * selected shows a message box and leaves the dialog open.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.Credential;
import com.elbedex.pknet.PKNet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

@SuppressWarnings("javadoc")
class CredentialSelectionDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -2418097296375858353L;
	JPanel contentPanel = new JPanel();
	BorderLayout layout = new BorderLayout();
	JTable table = new JTable();
	JScrollPane scrollPane = new JScrollPane();
	JPanel buttonPanel = new JPanel();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();

	Credential[] credentials = null;
	/**
	 * Null after cancel or before any accept; otherwise it is an element of credentials.
	 */
	Credential selectedCredential = null;
	String messageTitle;
	String messageText;
	final CredentialListDialog owner;

	public CredentialSelectionDialog(CredentialListDialog owner) {
		// Uses no parent frame and a modal dialog, taking the texts from the static strings table.
		this(owner, null, strings[10], strings[9],strings[8], true);
	}

	/**
	 * Creates a new credential Selection Dialog.
	 * 
	 * @param owner
	 *        The owner of this object
	 * @param parent
	 *        The parent frame
	 * @param messageTitle
	 *        the title displayed in case of incorrect input data
	 * @param messageText
	 *        the text displayed in case of incorrect input data
	 * @param title
	 *        the title of the dialog
	 * @param modal
	 *        if <b>true
	 * </b> the dialog is modal, <b>false
	 * </b> otherwise
	 */
	public CredentialSelectionDialog(CredentialListDialog owner, Frame parent,String messageTitle, String messageText, String title,
			boolean modal) {
		super(parent, title, modal);

		this.owner = owner;
		// A failure while building the layout is only printed, and the dialog is still
		// constructed.
		try {
			this.messageTitle = messageTitle;
			this.messageText = messageText;
			initComponents();
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		ResourceBundle bundle = PKNet.getBundle(strings[4]);
		// The action's only job is to call accept on this dialog.
		CredentialSelectAction selectAction = new CredentialSelectAction(owner, this);
		// Replaces the field-initialised table, and every setting below applies to this instance.
		table = new JTable();

		contentPanel.setLayout(layout);

		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setMinimumSize(new Dimension(24, 28));
		scrollPane.setPreferredSize(new Dimension(500, 90));
		// Single selection means getSelectedRow in accept gives the whole choice.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setPreferredScrollableViewportSize(new Dimension(500, 70));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.setFocusable(true);

		ActionMap tableActionMap = table.getActionMap();
		tableActionMap.put(strings[6], selectAction);
		table.setActionMap(tableActionMap);
		KeyStroke enterKs = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		// Overrides JTable's default Enter binding in the same input map, so Enter accepts instead
		// of moving to the next row.
		table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enterKs, strings[6]);

		cancelButton.setActionCommand(strings[1]);
		cancelButton.setText(bundle.getString(strings[7]));
		cancelButton.addActionListener(this);
		cancelButton.setMinimumSize(new Dimension(75, 25));
		cancelButton.setMaximumSize(new Dimension(75, 25));
		cancelButton.setPreferredSize(new Dimension(75, 25));
		// Zero side margins let the button text fit inside the fixed 75-pixel width.
		Insets in = cancelButton.getMargin();
		in.left = 0;
		in.right = 0;
		cancelButton.setMargin(in);

		okButton.setActionCommand(strings[3]);
		okButton.setSelected(true);
		okButton.setText(bundle.getString(strings[2]));
		okButton.addActionListener(this);
		okButton.setMinimumSize(new Dimension(75, 25));
		okButton.setMaximumSize(new Dimension(75, 25));
		okButton.setPreferredSize(new Dimension(75, 25));
		in = okButton.getMargin();
		in.left = 0;
		in.right = 0;
		okButton.setMargin(in);

		this.getContentPane().add(contentPanel);
		this.getContentPane().add(scrollPane, strings[0]);
		this.getContentPane().add(buttonPanel, strings[5]);

		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);

		scrollPane.getViewport().add(table, null);

	}

	/**
	 * Sets a new list of credentials.
	 * 
	 * @param credentials
	 *        the new list of credentials
	 */
	void setCredentials(Credential[] credentials) {
		this.credentials = credentials;
		// A fresh model per call discards old rows; a null array leaves the table's previous model
		// in place.
		CredentialsListTable model = new CredentialsListTable();
		model.removeAll();
		if (this.credentials != null) {			
			for (int i = 0; i < this.credentials.length; i++) {
				// Null entries get no row, so after a null the row number falls behind the array
				// index, and accept corrects for this.
				if (this.credentials[i]!=null)
				{
					CredentialsListTable.CredentialsListRow row=new CredentialsListTable.CredentialsListRow(this.credentials[i]);
					model.addRow(row);
				}
			}
			table.setModel(model);			
		}	
	}

	/**
	 * Implements java.awt.event.ActionListener, listens for clicks on the
	 * OK and Cancel buttons and acts accordingly.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Matches only the commands given to the OK and Cancel buttons; other commands do nothing.
		if ((e.getActionCommand().compareTo(strings[3])) == 0) {
			accept();
		} else if ((e.getActionCommand().compareTo(strings[1])) == 0) {
			cancel();
		}
	}

	void cancel() {
		selectedCredential = null;
		setVisible(false);
	}

	void accept() {
		int sel = table.getSelectedRow();
		// With nothing selected the message is shown over the shared window parent, and the dialog
		// stays open for another try.
		if ((sel == -1) || (credentials == null)) {
			MessageBox messageBox=new MessageBox();
			messageBox.showMessage(PKNet.getWindowsParent(), messageTitle,  messageText);
		} else {
			// the table shows no row for a null entry
			for (int i = 0; i <= sel; i++)
				if (credentials[i] == null) sel++;
			selectedCredential = credentials[sel]; 
			setVisible(false);
		}
	}
	
	/**
	 * Static, so it is filled at class initialisation, before the delegating constructor reads
	 * from it.
	 */
	@SuppressWarnings("serial")
	private static final String[] strings=new String[] {decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),
		decode(""),decode(""),decode(""),decode("")};

	// XOR-decodes an obfuscated string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The index modulo 5 picks one of five keys; the char at index 6, for instance, uses
			// case 1, key 66.
			switch (i % 5) {
			case 0:
				key = 77;
				break;
			case 1:
				key = 66;
				break;
			case 2:
				key = 116;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 14;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning gives back the canonical shared instance for equal text.
		return new String(chars).intern();
	}
}
