package com.elbedex.pknet.gui;

import com.elbedex.pknet.Credential;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;

/**
 * Lets the user pick one credential from a list.
 */
public class CredentialListDialog {

	private static final String TITLE = "Credential selection";
	private static final String MESSAGE_TITLE = "Credential selection";
	private static final String MESSAGE_TEXT = "Please select a credential.";

	public CredentialListDialog() {
	}

	/**
	 * Shows the credentials in a modal dialog.
	 * 
	 * @param parent
	 *          The parent frame (used to centre the dialog).
	 * @param credentials
	 *          The credentials to choose from.
	 * @return the chosen credential, or null when nothing was selected
	 */
	public Credential selectCredential(Frame parent, Credential[] credentials) {

		GraphicsConfiguration gc = (parent == null) ? null : parent.getGraphicsConfiguration();
		// hidden frame that owns the dialog
		Frame newParent = new Frame("", gc);

		CredentialSelectionDialog dialog = new CredentialSelectionDialog(this, newParent, MESSAGE_TITLE, MESSAGE_TEXT, TITLE, true);
		try {
			dialog.setCredentials(credentials);
			newParent.setVisible(false);
			newParent.toFront();
			// centre the dialog
			if (gc != null) {
				Rectangle bounds = gc.getBounds();
				dialog.setLocation(bounds.x + (bounds.width / 2) - (bounds.width / 6), bounds.y + (bounds.height / 2) - (bounds.height / 6));
			}
			else {
				Dimension screenDimension = newParent.getToolkit().getScreenSize();
				dialog.setLocation((screenDimension.width / 2) - (screenDimension.width / 6), (screenDimension.height / 2) - (screenDimension.height / 6));
			}
			dialog.setVisible(true);
			dialog.toFront();
		}
		finally {
			dialog.dispose();
			newParent.dispose();
		}
		return dialog.selectedCredential;
	}
}
