/*
 * A Swing PIN dialog built the same way as the OTP dialog, with an optional third Skip button.
 * Both full constructors load the background image, lay out the dialog unless
 * CreateKeyStore.flowFlag is set, and then pack it. They differ only in whether the caller chooses
 * maySkip or it is fixed to false. The handlers write one of three outcomes into password before
 * hiding the dialog: the typed text, null, or a fixed skip value from the string table. The caller
 * reads password after the dialog hides. The static block fills strings during class
 * initialisation, before any constructor needs it.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.PKNetException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import unnamed.CreateKeyStore;

class PinEntryDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = -2103407674473225207L;
	
	/**
	 * Its size drives the content, header and footer panel sizes, so layoutDialog needs it to be
	 * non-null.
	 */
	BufferedImage backgroundImage;

	JPanel contentPanel = new JPanel();
	JPanel footerPanel = new JPanel();
	JPanel headerPanel = new JPanel();
	JPanel centrePanel = new JPanel();
	JPanel spacerPanel = new JPanel();
	JPanel inputPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	BorderLayout borderLayout = new BorderLayout();

	JButton skipButton = new JButton();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JLabel promptLabel = new JLabel();
	JLabel hintLabel = new JLabel();
	JPasswordField passwordField = new JPasswordField();

	/**
	 * Assigned null here; neither constructor sets it, because both pass the frame straight to
	 * super.
	 */
	Frame ownerFrame = null;
	/**
	 * Holds the result read after the dialog hides: the typed text after OK, null after Cancel,
	 * the strings[15] value after Skip, and null if no button fired.
	 */
	String password;
	
	/**
	 * The enclosing dialog, whose inner class CentredBackgroundBorder paints the background image.
	 */
	final PINDialog pinDialog;

	/* encoded string table, decoded once at class load */
	private static final String[] strings;

	static {
		// Has seventeen slots, which the state machine fills in order from index 0 to 16; strings
		// is assigned only after slot 16 is written.
		String[] decoded = new String[17];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		// The value -1 selects the default case, which fills slot 0. Each case k then fills slot
		// k+1, up to case 15, which fills slot 16.
		int nextState = -1;
		outer: while (true) {
			int state = nextState;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			// Input of exactly one character starts in the transform phase. Longer input
			// alternates between the check phase and the transform phase one character at a time;
			// empty input is stored at once.
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] work = buffer;
					int offset = position;
					while (true) {
						char ch = work[offset];
						int key;
						// The key repeats every five positions: 28, 13 and 55 for positions 0 to
						// 2, then 51 for both positions 3 and 4. For example, positions 3, 4, 8
						// and 9 all use 51.
						switch (position % 5) {
							case 0:
								key = 28;
								break;
							case 1:
								key = 13;
								break;
							case 2:
								key = 55;
								break;
							case 3:
								key = 51;
								break;
							default:
								key = 51;
								break;
						}
						// XOR is its own inverse, so applying it with the same key twice gives
						// back the original character.
						work[offset] = (char) (ch ^ key);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						offset = limit;
					}
					phase = 1;
					continue;
				}
				// When position reaches limit, the whole buffer is processed; it is interned and
				// written to the current slot.
				if (limit <= position) {
					String value = new String(buffer).intern();
					int end = limit;
					switch (state) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							nextState = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							nextState = 2;
							continue outer;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							nextState = 3;
							continue outer;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							nextState = 4;
							continue outer;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							nextState = 5;
							continue outer;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							nextState = 6;
							continue outer;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							nextState = 7;
							continue outer;
						case 7:
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							nextState = 8;
							continue outer;
						case 8:
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "";
							nextState = 9;
							continue outer;
						case 9:
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "";
							nextState = 10;
							continue outer;
						case 10:
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "";
							nextState = 11;
							continue outer;
						case 11:
							target[index] = value;
							target = decoded;
							index = 13;
							encoded = "";
							nextState = 12;
							continue outer;
						case 12:
							target[index] = value;
							target = decoded;
							index = 14;
							encoded = "";
							nextState = 13;
							continue outer;
						case 13:
							target[index] = value;
							target = decoded;
							index = 15;
							encoded = "";
							nextState = 14;
							continue outer;
						case 14:
							target[index] = value;
							target = decoded;
							index = 16;
							encoded = "";
							nextState = 15;
							continue outer;
						// The final state writes slot 16 and publishes the table; as a final
						// field, strings is assigned only here.
						case 15:
							target[index] = value;
							strings = decoded;
							break outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							nextState = 0;
							continue outer;
					}
				}
				phase = 0;
			}
		}
	}
	
	/**
	 * Exceptions, including the PKNetException for a missing image, are printed and not rethrown,
	 * so the dialog may end up with no components. When flowFlag is set, layout is skipped and
	 * pack sizes an empty dialog.
	 */
	public PinEntryDialog(PINDialog pinDialog, Frame frame, String title, String prompt, boolean modal, boolean maySkip) {
		super(frame, title, modal);
		this.pinDialog = pinDialog;
		try {
			backgroundImage = PKNet.getPkNetImage();
			if(!CreateKeyStore.flowFlag) {
				if(backgroundImage == null) {
					throw new PKNetException(274, strings[16]);
				}
				layoutDialog(prompt, maySkip);
			}
			this.pack();
		} 
		catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Repeats the body of the six-argument constructor with maySkip set to false, so any change to
	 * one must also be made in the other.
	 */
	public PinEntryDialog(PINDialog pinDialog, Frame frame, String title, String prompt, boolean modal) {
		super(frame, title, modal);
		this.pinDialog = pinDialog;
		try {
			backgroundImage = PKNet.getPkNetImage();
			if(!CreateKeyStore.flowFlag) {
				if(backgroundImage == null) {
					throw new PKNetException(274, strings[16]);
				}
				layoutDialog(prompt, false);
			}
			this.pack();
		} 
		catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Creates the dialog with no owner, as a modal dialog, taking its title and prompt from slots
	 * 1 and 0 of the table.
	 */
	public PinEntryDialog(PINDialog pinDialog) {
		this(pinDialog, null, strings[1], strings[0], true);
	}

	/**
	 * Builds the same BorderLayout tree as the OTP dialog, with a button panel 5 pixels taller.
	 * Skip is added after OK and Cancel only when maySkip is true and flowFlag is clear.
	 */
	private void layoutDialog(String prompt, boolean maySkip) throws Exception {

		ResourceBundle bundle = PKNet.getBundle(strings[11]);

		/* content/ */
		contentPanel.setLayout(borderLayout);
		contentPanel.setPreferredSize(new Dimension(backgroundImage.getWidth(), backgroundImage.getHeight()));
		// Sizing the content to the image lets the centred background border fill the dialog
		// exactly.
		contentPanel.setBorder(pinDialog.new CentredBackgroundBorder(backgroundImage));
		
		/* skipButton/ */
		skipButton.setActionCommand(strings[10]);
		// Skip shows a fixed table string as its text, with localized wording only in the tooltip;
		// that is why its fixed width is 35 pixels against 75 for the other buttons.
		skipButton.setToolTipText(bundle.getString(strings[3]));
		skipButton.setText(strings[4]);
		skipButton.addActionListener(this);
		skipButton.setMinimumSize(new Dimension(35, 25));
		skipButton.setMaximumSize(new Dimension(35, 25));
		skipButton.setPreferredSize(new Dimension(35, 25));

		// Zeroed side margins keep the short label inside the 35-pixel width.
		Insets insets = skipButton.getMargin();
		insets.left = 0;
		insets.right = 0;
		skipButton.setMargin(insets);
		/* skipButton \ */

		/* okButton/ */
		okButton.setActionCommand(strings[14]);
		okButton.setSelected(true);
		okButton.setText(bundle.getString(strings[7]));
		okButton.addActionListener(this);
		// Equal minimum, maximum and preferred sizes of 75x25 fix the button size, whatever the
		// length of the localized text.
		okButton.setMinimumSize(new Dimension(75, 25));
		okButton.setMaximumSize(new Dimension(75, 25));
		okButton.setPreferredSize(new Dimension(75, 25));

		insets = okButton.getMargin();
		insets.left = 0;
		insets.right = 0;
		okButton.setMargin(insets);
		/* okButton \ */

		/* cancelButton/ */
		cancelButton.setActionCommand(strings[2]);
		cancelButton.setText(bundle.getString(strings[13]));
		cancelButton.addActionListener(this);
		cancelButton.setMinimumSize(new Dimension(75, 25));
		cancelButton.setMaximumSize(new Dimension(75, 25));
		cancelButton.setPreferredSize(new Dimension(75, 25));

		insets = cancelButton.getMargin();
		insets.left = 0;
		insets.right = 0;
		cancelButton.setMargin(insets);
		/* cancelButton \ */
		
		/* promptLabel/ */
		promptLabel.setText(prompt);
		/* promptLabel \ */

		/* passwordField/ */
		passwordField.setPreferredSize(new java.awt.Dimension(100, 20));
		passwordField.setText("");
		passwordField.setFocusable(true);
		/* passwordField \ */
		
		/* headerPanel/ */
		headerPanel.setPreferredSize(new Dimension(backgroundImage.getWidth(), 80));
		headerPanel.setOpaque(false);
		/* headerPanel \ */
		
		/* footerPanel/ */
		footerPanel.setPreferredSize(new Dimension(backgroundImage.getWidth(), 55));
		footerPanel.setOpaque(false);
		footerPanel.setLayout(new BorderLayout());
		/* footerPanel \ */

		/* centrePanel/ */
		centrePanel.setPreferredSize(new Dimension(250, 200));
		centrePanel.setOpaque(false);
		centrePanel.setLayout(new BorderLayout());
		/* centrePanel \ */
		
		/* spacerPanel/ */
		spacerPanel.setPreferredSize(new Dimension(185, 55));
		spacerPanel.setOpaque(false);
		spacerPanel.setLayout(new BorderLayout());
		/* spacerPanel \ */

		/* inputPanel/ */
		inputPanel.setPreferredSize(new Dimension(100, 60));
		inputPanel.setOpaque(false);
		inputPanel.setLayout(new BorderLayout());
		/* inputPanel \ */

		/* buttonPanel/ */
		buttonPanel.setPreferredSize(new Dimension(100, 50));
		buttonPanel.setOpaque(false);
		/* buttonPanel \ */

		/* add components/ */

		/* contentPanel/ */
		this.getContentPane().add(contentPanel);
		// Region names come from table slots, which the centre, footer and input panels reuse.
		contentPanel.add(headerPanel, strings[9]);
		contentPanel.add(centrePanel, strings[5]);
		contentPanel.add(footerPanel, strings[8]);

		// Transparent filler panels that only reserve space around the input and buttons in
		// centrePanel.
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(45, 10));
		spacer.setOpaque(false);
		spacer.setLayout(new BorderLayout());
		
		JPanel spacer2 = new JPanel();
		spacer2.setPreferredSize(new Dimension(25, 10));
		spacer2.setOpaque(false);
		spacer2.setLayout(new BorderLayout());

		JPanel spacer3 = new JPanel();
		spacer3.setPreferredSize(new Dimension(10, 10));
		spacer3.setOpaque(false);
		spacer3.setLayout(new BorderLayout());

		centrePanel.add(spacer3, strings[9]);
		centrePanel.add(spacer, strings[5]);
		centrePanel.add(spacer2, strings[6]);
		centrePanel.add(inputPanel, strings[12]);
		centrePanel.add(buttonPanel, strings[8]);
		
		/* footerPanel/ */
		footerPanel.add(spacerPanel, strings[12]);
		/* footerPanel \ */
		
		/* inputPanel/ */
		inputPanel.add(promptLabel, strings[9]);
		inputPanel.add(passwordField, strings[8]);
		/* inputPanel \ */

		/* buttonPanel/ */
		buttonPanel.add(this.okButton, null);
		buttonPanel.add(this.cancelButton, null);
		// Returning here when flowFlag is set skips both the Skip button and the default-button
		// setup below.
		if(CreateKeyStore.flowFlag) {
			return;
		}
		if(maySkip) buttonPanel.add(skipButton, null);
		/* buttonPanel \ */
		
		this.getRootPane().setDefaultButton(okButton);

		/* \ add components */

	}

	/**
	 * Copies the field into a String, clears the field and hides the dialog, which releases a
	 * caller blocked in a modal setVisible(true).
	 */
	void submitPassword() {
		password = new String(passwordField.getPassword());
		passwordField.setText("");
		setVisible(false);
	}
	
	/**
	 * Using null lets the caller tell Cancel apart from both an empty entry and Skip.
	 */
	void cancel() {
		password = null;
		setVisible(false);
	}	
	
	/**
	 * Stores the table's skip value rather than null so the caller can tell Skip apart from
	 * Cancel; the field is cleared the same way as for OK.
	 */
	void skip() {
		this.password = strings[15];
		passwordField.setText("");
		setVisible(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Reading the flag once makes every comparison below see the same value.
		boolean flowFlag = CreateKeyStore.flowFlag;
		// OK, Cancel and Skip match the commands in slots 14, 2 and 10, which layoutDialog set on
		// the buttons.
		int result = e.getActionCommand().compareTo(strings[14]);
		// When flowFlag is clear, the commands are tested in the order OK, Cancel, Skip, and each
		// match returns or falls through to the final test.
		if(!flowFlag) {
			if(result == 0) {
				submitPassword();
				return;
			}
			result = e.getActionCommand().compareTo(strings[2]);
			if(result == 0) {
				cancel();
				return;
			}
			result = e.getActionCommand().compareTo(strings[10]);
		}
		if(result == 0) {
			skip();
		}
	}
}
