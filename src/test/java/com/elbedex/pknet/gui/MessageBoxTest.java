package com.elbedex.pknet.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/**
 * MessageBox.showMessage needs a display (Xvfb): the dialog shows the title and text and closes on a mouse press.
 */
class MessageBoxTest {

	@Test
	void showsMessageAndClosesOnMousePress() throws Exception {
		Thread shower = new Thread(() -> new MessageBox().showMessage(null, "Notice", "The token was removed."));
		shower.setDaemon(true);
		shower.start();

		MessageDialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof MessageDialog && window.isShowing()) {
					dialog = (MessageDialog) window;
				}
			}
		}
		assertNotNull(dialog, "no MessageDialog is showing");
		assertEquals("Notice", dialog.getTitle());
		JTextPane textPane = dialog.textPane;
		Document document = textPane.getDocument();
		assertEquals("The token was removed.", document.getText(0, document.getLength()));

		// a mouse press on the message, delivered as AWT delivers it (java.awt.Robot would need the window's place
		// on screen, which Java does not always learn under Xvfb without a window manager)
		SwingUtilities.invokeAndWait(() -> textPane.dispatchEvent(new MouseEvent(textPane, MouseEvent.MOUSE_PRESSED,
		    System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, textPane.getWidth() / 2, textPane.getHeight() / 2, 1,
		    false, MouseEvent.BUTTON1)));

		shower.join(10000);
		assertFalse(shower.isAlive(), "showMessage did not return");
		assertFalse(dialog.isDisplayable(), "the dialog was not disposed");
	}
}
