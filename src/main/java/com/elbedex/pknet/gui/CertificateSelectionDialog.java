/*
 * Shows X509 certificates in a table inside a dialog, modal by default, and lets the user pick one
 * or more of them. setCertificates fills the table, and each array entry becomes the row with the
 * same index. The OK button and the Enter key both lead to accept, which copies the chosen
 * certificates into selectedCertificates and hides the dialog. Cancel clears that field and hides
 * the dialog. OK with nothing selected shows a message box and keeps the dialog open.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.security.cert.X509Certificate;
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
class CertificateSelectionDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 6463527373872901701L;
	JPanel contentPanel = new JPanel();
	BorderLayout layout = new BorderLayout();
	JTable table = new JTable();
	JScrollPane scrollPane = new JScrollPane();
	JPanel buttonPanel = new JPanel();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();

	/**
	 * certificates is the array behind the table rows; selectedCertificates is the outcome, null
	 * after cancel or before any accept.
	 */
	X509Certificate[] certificates = null;
	X509Certificate[] selectedCertificates = null;
	String messageTitle;
	String messageText;
	final CertificateListDialog owner;

	public CertificateSelectionDialog(CertificateListDialog owner) {
		// Uses no parent frame and a modal dialog, taking the title and message texts from the
		// static strings table.
		this(owner, null, strings[9], strings[8], strings[10], true);
	}

	/**
	 * Creates a new certificate Selection Dialog.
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
	public CertificateSelectionDialog(CertificateListDialog owner, Frame parent, String messageTitle, String messageText, String title, boolean modal) {
		super(parent, title, modal);

		this.owner = owner;
		// Any exception while building the layout is only printed, so the constructor still
		// returns a dialog that may be only partly built.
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
		ResourceBundle bundle = PKNet.getBundle(strings[6]);
		// The action holds this dialog and calls accept when it runs, so Enter behaves like the OK
		// button.
		CertificateListAction selectAction = new CertificateListAction(owner, this);
		// Replaces the table made by the field initialiser; every setting below and the scroll
		// pane's view use this new instance.
		table = new JTable();
		contentPanel.setLayout(layout);

		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setMinimumSize(new Dimension(24, 28));
		scrollPane.setPreferredSize(new Dimension(500, 90));
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setPreferredScrollableViewportSize(new Dimension(500, 70));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

		ActionMap tableActionMap = table.getActionMap();
		tableActionMap.put(strings[7], selectAction);
		table.setActionMap(tableActionMap);
		KeyStroke enterKs = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		// JTable's own Enter binding lives in this same input map, so putting the key here
		// replaces it for the table with selectAction.
		table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enterKs, strings[7]);

		cancelButton.setActionCommand(strings[0]);
		cancelButton.setText(bundle.getString(strings[5]));
		cancelButton.addActionListener(this);
		cancelButton.setMinimumSize(new Dimension(75, 25));
		cancelButton.setMaximumSize(new Dimension(75, 25));
		cancelButton.setPreferredSize(new Dimension(75, 25));
		// Zeroing the side margins lets the label fit in the fixed 75-pixel width set above.
		Insets in = cancelButton.getMargin();
		in.left = 0;
		in.right = 0;
		cancelButton.setMargin(in);

		okButton.setActionCommand(strings[1]);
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
		this.getContentPane().add(scrollPane, strings[4]);
		this.getContentPane().add(buttonPanel, strings[3]);

		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);

		// Putting the table in the viewport is what lets it scroll vertically; horizontal
		// scrolling is turned off above.
		scrollPane.getViewport().add(table, null);

	}

	/**
	 * Sets a new list of certificates.
	 * 
	 * @param certificates
	 *        the new list of certificates
	 */
	void setCertificates(X509Certificate[] certificates) {
		this.certificates = certificates;

		// A new model on each call drops the old rows; when certificates is null, the table keeps
		// its previous model.
		CertificatesListTable model = new CertificatesListTable();
		model.removeAll();		
		if (this.certificates != null) {
			for (int i = 0; i < this.certificates.length; i++) {
				// Every entry gets a row in array order, so row i stands for certificates[i], and
				// accept relies on that.
				CertificatesListTable.CertificatesListRow row=new CertificatesListTable.CertificatesListRow(this.certificates[i]);
				model.addRow(row);
			}
			table.setModel(model);
		}
		

	}

	/**
	 * Implements java.awt.event.ActionListener, listens for clicks on the OK and Cancel buttons and acts accordingly.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the two commands set on the OK and Cancel buttons are handled; any other command is
		// ignored.
		if ((e.getActionCommand().compareTo(strings[1])) == 0) {
			accept();
		} else if ((e.getActionCommand().compareTo(strings[0])) == 0) {
			cancel();
		}
	}

	void cancel() {
		this.selectedCertificates = null;
		setVisible(false);
	}

	void accept() {
		 if ((table.getSelectedRowCount() == 0)
				 || (certificates == null))
		{
			MessageBox messageBox=new MessageBox();
			// The dialog stays visible after the message, so the user can select a row and try
			// again.
			messageBox.showMessage(PKNet.getWindowsParent(), this.messageTitle, this.messageText);
			
		} else {
			 int[] sel=table.getSelectedRows();
			 // The result array takes the class of the first certificate, so when certificates[0]
			 // is an iaik certificate the result is an iaik array.
			 if (certificates[0] instanceof iaik.x509.X509Certificate)
				 this.selectedCertificates = new iaik.x509.X509Certificate[sel.length];
			 else
				 this.selectedCertificates = new X509Certificate[sel.length];
		     // No row sorter is installed, so view row numbers equal array indices; for example,
		     // selected rows {0, 2} copy certificates[0] and certificates[2].
		     for (int i=0;i<sel.length; i++)
			 {
				 this.selectedCertificates[i]=certificates[sel[i]]; 
			 }		
			setVisible(false);
		}

	}

	/**
	 * Being static, the table is filled when the class is initialised, so the constructor's
	 * this(...) call can already index it.
	 */
	@SuppressWarnings("serial")
	private static final String[] strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	// XOR-decodes an obfuscated string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles through five values by position; for example, the char at index 7
			// uses the key for 7 % 5 = 2, namely 76.
			switch (i % 5) {
			case 0:
				key = 23;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 5;
				break;
			default:
				key = 57;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the shared canonical instance for equal text.
		return new String(chars).intern();
	}
}
