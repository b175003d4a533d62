/*
 * Swing action that, when fired, calls accept on the selection dialog it was given, while also
 * holding the list dialog passed at construction.
 */
package com.elbedex.pknet.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CertificateListAction extends AbstractAction
{
	private static final long serialVersionUID = -740883562472362835L;
	
	final CertificateListDialog dialog;
	
	CertificateSelectionDialog target;

	CertificateListAction(CertificateListDialog dialog, CertificateSelectionDialog target)
	{
		this.dialog=dialog;
		this.target=target;
	}

	public void actionPerformed(ActionEvent e)
	{
		target.accept();
	}
}
