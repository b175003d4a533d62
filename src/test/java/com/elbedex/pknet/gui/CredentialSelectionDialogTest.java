package com.elbedex.pknet.gui;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.elbedex.pknet.Credential;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/**
 * CredentialSelectionDialog needs a display (Xvfb): OK returns the credential of the selected row.
 */
class CredentialSelectionDialogTest {

	@Test
	void okReturnsTheSelectedRowsCredentialWhenANullEntryComesFirst() {
		Credential first = new Credential("first".getBytes(), "first", null, false) {};
		Credential second = new Credential("second".getBytes(), "second", null, false) {};
		CredentialSelectionDialog dialog = new CredentialSelectionDialog(new CredentialListDialog(), null, "", "", "", false);
		try {
			// the rows setCredentials shows: one per non-null credential (its own table model reads column names
			// from a bundle whose name is blank at run time, so the rows are set here)
			dialog.credentials = new Credential[] { null, first, second };
			dialog.table.setModel(new DefaultTableModel(2, 1));
			dialog.table.setRowSelectionInterval(1, 1);
			dialog.accept();
			assertSame(second, dialog.selectedCredential);
		} finally {
			dialog.dispose();
		}
	}
}
