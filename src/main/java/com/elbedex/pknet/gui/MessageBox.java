/*
 * Shows a message dialog on a hidden, throwaway owner frame and places it near the middle of the
 * parent's screen or the default screen. Both windows are released once setVisible returns. The
 * static CreateKeyStore.controlFlag decides how the graphics configuration is found and which
 * position rule is used.
 */
package com.elbedex.pknet.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;

import unnamed.CreateKeyStore;

public class MessageBox {

	public MessageBox() {
	}

	/**
	 * Display a message dialog box.
	 * 
	 * @param parent
	 *          The parent frame.
	 * @param title
	 *          The dialog title.
	 * @param message
	 *          The message to display.
	 */
	public void showMessage(Frame parent, String title, String message) {

		// With the flag clear, a null parent is allowed and leaves gc null. With it set, the
		// configuration is read straight from parent.
		GraphicsConfiguration gc = null;
		if (!CreateKeyStore.controlFlag) {
			if (parent != null) {
				gc = parent.getGraphicsConfiguration();
			}
		}
		else {
			gc = parent.getGraphicsConfiguration();
		}
		// hidden frame that owns the dialog
		Frame newParent = new Frame("", gc);

		MessageDialog dialog = new MessageDialog(this, newParent, title,
		    message);
		newParent.setVisible(false);
		// centre the dialog
		if (!CreateKeyStore.controlFlag) {
			newParent.toFront();
			if (gc != null) {
				Rectangle bounds = gc.getBounds();
				// The top-left corner sits a sixth of the screen up and left of the centre. For
				// bounds at x 0 and width 1920, x is 0 + 960 - 320 = 640.
				dialog.setLocation(bounds.x + (bounds.width / 2) - (bounds.width / 6), bounds.y + (bounds.height / 2) - (bounds.height / 6));
			}
			else {
				Dimension screenDimension = newParent.getToolkit().getScreenSize();
				dialog.setLocation((screenDimension.width / 2) - (screenDimension.width / 6), (screenDimension.height / 2) - (screenDimension.height / 6));
			}
		}
		else {
			Dimension screenDimension = newParent.getToolkit().getScreenSize();
			dialog.setLocation((screenDimension.width / 2) - (screenDimension.width / 6), (screenDimension.height / 2) - (screenDimension.height / 6));
		}
		// Disposal follows setVisible, so the owner frame outlives the dialog's display.
		dialog.setVisible(true);
		dialog.toFront();
		newParent.dispose();
		dialog.dispose();
	}

}
