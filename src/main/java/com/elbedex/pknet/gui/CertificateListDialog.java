package com.elbedex.pknet.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.security.cert.X509Certificate;

/**
 * Lets the user pick one or more certificates from a list.
 */
public class CertificateListDialog {

	private static final String TITLE = "Certificate selection";
	private static final String MESSAGE_TITLE = "Certificate selection";
	private static final String MESSAGE_TEXT = "Please select at least one certificate.";

	public CertificateListDialog() {
	}

	/**
	 * Shows the certificates in a modal dialog where several can be selected.
	 * 
	 * @param parent
	 *          The parent frame (used to centre the dialog).
	 * @param certificates
	 *          The certificates to choose from.
	 * @return the chosen certificates, or null when nothing was selected
	 */
	public X509Certificate[] selectCertificates(Frame parent, X509Certificate[] certificates) {

		GraphicsConfiguration gc = (parent == null) ? null : parent.getGraphicsConfiguration();
		// hidden frame that owns the dialog
		Frame newParent = new Frame("", gc);

		CertificateSelectionDialog dialog = new CertificateSelectionDialog(this, newParent, MESSAGE_TITLE, MESSAGE_TEXT, TITLE, true);
		try {
			dialog.setCertificates(certificates);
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
		return dialog.selectedCertificates;
	}
}
