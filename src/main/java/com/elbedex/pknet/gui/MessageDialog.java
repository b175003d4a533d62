/*
 * Builds the modal dialog in its constructor: a read-only text pane with a 10-pixel empty border
 * and a preferred size of 300 by 100, holding the message with centred paragraph alignment.
 * handleMousePressed only hides the dialog, which lets a modal setVisible(true) call return.
 */
package com.elbedex.pknet.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The modal dialog of MessageBox: the message centred in a text pane; a mouse press closes it.
 */
class MessageDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	JTextPane textPane = new JTextPane();

	final MessageBox owner;

	public MessageDialog(MessageBox owner, Frame frame, String title, String message) {
		super(frame, title, true);
		this.owner = owner;
		// An exception while building the layout is printed, and the dialog is still created.
		try {
			layoutDialog(message);
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void layoutDialog(String message) throws Exception {
		textPane.setEditorKit(new MyEditorKit());
		textPane.setEditable(false);
		textPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		textPane.setPreferredSize(new Dimension(300, 100));

		StyledDocument document = textPane.getStyledDocument();
		document.insertString(0, message, null);
		SimpleAttributeSet centred = new SimpleAttributeSet();
		StyleConstants.setAlignment(centred, StyleConstants.ALIGN_CENTER);
		// The range runs from 0 to the document's length so every paragraph of the message is
		// centred; false merges the alignment into the existing attributes instead of replacing
		// them.
		document.setParagraphAttributes(0, document.getLength(), centred, false);

		textPane.addMouseListener(new MessageBoxMouseListener(owner, this));
		getContentPane().add(textPane, BorderLayout.CENTER);
	}

	void handleMousePressed(MouseEvent e) {
		setVisible(false);
	}
}
