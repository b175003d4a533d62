/*
 * Swing action bound to the Enter key of the credential table; running it simply asks the dialog
 * to accept the current selection, just as the OK button does.
 */
package com.elbedex.pknet.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CredentialSelectAction extends AbstractAction {
	private static final long serialVersionUID = -767555019455361663L;
	CredentialSelectionDialog dialog;
	final CredentialListDialog owner;
	
	CredentialSelectAction(CredentialListDialog owner, CredentialSelectionDialog dialog)
	{
		super();
		this.owner=owner;
		this.dialog=dialog;		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.accept();	
	}	
}
