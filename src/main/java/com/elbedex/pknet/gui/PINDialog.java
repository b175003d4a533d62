/*
 * Prompts for a PIN, password or one-time code in a PinEntryDialog and returns what was typed.
 * getPIN checks the requested type code, then takes command and explanation texts from a resource
 * bundle, chosen by type and by whether PKNet reports that a PIN change is required. It then shows
 * the dialog on a hidden JFrame placed as MessageBox does. getPINOTP takes the same path with
 * fixed OTP texts. Bundle name, keys, titles and error text come from the strings table, which the
 * static initialiser fills once at class load. CreateKeyStore.controlFlag narrows the accepted
 * types and changes how empty input is returned.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNetException;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;

import javax.swing.JFrame;

import unnamed.CreateKeyStore;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import javax.swing.border.Border;

public class PINDialog {

	// Loosely define PIN types
	public static final int tokenPIN = 0;
	/**
	 * Type codes run 0 to 5, and getPIN rejects any other value with error code 274.
	 */
	public static final int credentialPIN = 1;
	public static final int credentialOTP = 2;
	public static final int oldTokenPIN = 3;
	public static final int newTokenPIN = 4;
	public static final int confirmNewTokenPIN = 5;
	
	/**
	 * Display a password entry dialog box. 
	 * @param parent The parent frame.
	 * @param type The type of password to get as defined in PINDialog.
	 * @param supportsBypass passed on to the entry dialog.
	 */
	public String getPIN(Frame parent, int type, boolean supportsBypass) throws PKNetException {
		
		// With the flag clear, any of the six codes passes. With it set only credentialPIN does,
		// so tokenPIN (0) is then rejected with code 274.
		if (!CreateKeyStore.controlFlag) {
			if((type != tokenPIN) && (type != credentialPIN) && (type != credentialOTP) && (type != oldTokenPIN) && (type != newTokenPIN) && (type != confirmNewTokenPIN)){
				throw new PKNetException(274, strings[7]);
			}
		}
		else if (type != credentialPIN) {
			// with the control flag set only credentialPIN is accepted
			throw new PKNetException(274, strings[7]);
		}
		
		GraphicsConfiguration gc = null;
		if(!CreateKeyStore.controlFlag){
			if(parent!=null){
				gc = parent.getGraphicsConfiguration();
			}
		}else{
			gc = parent.getGraphicsConfiguration();
		}
		java.util.ResourceBundle messages = com.elbedex.pknet.PKNet.getBundle(strings[0]);

		String command = null;
		String explain = null;

		// fill in password dialog message.
		boolean promptForChangePin = (com.elbedex.pknet.PKNet.changePINRequired());
		
		// With the flag set, only credentialPIN reaches this point. It gets the same
		// change-dependent command and strings[13] explanation as confirmNewTokenPIN.
		if (CreateKeyStore.controlFlag) {
			// with the control flag set credentialPIN gets the confirm messages
			if (type == credentialPIN) {
				// Only the command text depends on whether a change is required; the explanation
				// is fixed per type.
				if (promptForChangePin) {
					command = messages.getString(strings[12]);
				}
				else {
					command = messages.getString(strings[14]);
				}
				explain = messages.getString(strings[13]);
			}
		}
		else if (type == tokenPIN) {
			// supply message for interactive token PIN.
			command = messages.getString(strings[10]);
			explain = messages.getString(strings[9]);
		}
		else if (type == credentialPIN) {
			// supply message for interactive certificate credential PIN.
			command = messages.getString(strings[4]);
			explain = messages.getString(strings[8]);
		}
		else if (type == credentialOTP) {
			// supply message for interactive certificate credential OTP.
			command = messages.getString(strings[1]);
			explain = messages.getString(strings[2]);
		}
		else if (type == oldTokenPIN) {
			// supply message for interactive old token PIN.
			if (promptForChangePin) {
				command = messages.getString(strings[12]);
			}
			else {
				command = messages.getString(strings[14]);
			}
			explain = messages.getString(strings[5]);
		}
		else if (type == newTokenPIN) {
			// supply message for interactive new token PIN.
			if (promptForChangePin) {
				command = messages.getString(strings[12]);
			}
			else {
				command = messages.getString(strings[14]);
			}
			explain = messages.getString(strings[6]);
		}
		else if (type == confirmNewTokenPIN) {
			// supply message for interactive confirm new token PIN.
			if (promptForChangePin) {
				command = messages.getString(strings[12]);
			}
			else {
				command = messages.getString(strings[14]);
			}
			explain = messages.getString(strings[13]);
		}
		// The owner frame's title comes from strings[11], while getPINOTP uses strings[3].
		JFrame newParent = new JFrame(strings[11], gc);

		// supportsBypass is forwarded unchanged, and the fifth argument is always true here.
		PinEntryDialog pinEntryDialog = new PinEntryDialog(this, newParent, command, explain, true, supportsBypass);
		newParent.setVisible(false);
		// centre the dialog
		if(!CreateKeyStore.controlFlag){
			newParent.toFront();
			if (gc != null) {
				Rectangle bounds = gc.getBounds();

				// For bounds at y 0 and height 1080, y is 540 - 180 = 360.
				pinEntryDialog.setLocation(bounds.x + (bounds.width / 2) - (bounds.width / 6), bounds.y + (bounds.height / 2) - (bounds.height / 6));
			}
			else {
				Dimension screenDimension = newParent.getToolkit().getScreenSize();
				pinEntryDialog.setLocation((screenDimension.width / 2) - (screenDimension.width / 6), (screenDimension.height / 2) - (screenDimension.height / 6));
			}
		}else{
			Dimension screenDimension = newParent.getToolkit().getScreenSize();
			pinEntryDialog.setLocation((screenDimension.width / 2) - (screenDimension.width / 6), (screenDimension.height / 2) - (screenDimension.height / 6));
		}
		pinEntryDialog.setResizable(false); 
		pinEntryDialog.setVisible(true);
		pinEntryDialog.toFront();
		// The dialog is disposed before its owner frame. The typed value is then read from the
		// dialog's password field.
		pinEntryDialog.dispose();
		newParent.dispose();
		// With the flag clear, null and empty entries both come back as null. With it set, the
		// field is returned unchanged, empty or not.
		if(!CreateKeyStore.controlFlag){
			if ((pinEntryDialog.password != null) && (pinEntryDialog.password.length() > 0)) {
				return pinEntryDialog.password;
			}
			else {
				return null;
			}
		}else{
			return pinEntryDialog.password;
		}
	}
	
	/**
	 * Display a password entry dialog box. 
	 * @param parent The parent frame.
	 * @param type The type of password to get as defined in PINDialog.
	 */
	public String getPIN(Frame parent, int type) throws PKNetException {
		// supportsBypass defaults to false.
		return getPIN(parent, type, false);
	}
	
	/**
	 * Display a credential OTP entry dialog box. 
	 * @param parent The parent frame.
	 */
	public String getPINOTP(Frame parent) {
		// Unlike getPIN, this does no type check and declares no PKNetException. Its texts are
		// always strings[1] and strings[2], the same pair getPIN uses for credentialOTP.
		GraphicsConfiguration gc = null;
		if(!CreateKeyStore.controlFlag){
			if(parent!=null){
				gc = parent.getGraphicsConfiguration();
			}
		}else{
			gc = parent.getGraphicsConfiguration();
		}
		
		java.util.ResourceBundle messages = com.elbedex.pknet.PKNet.getBundle(strings[0]);

		String command = messages.getString(strings[1]);
		String explain = messages.getString(strings[2]);

		JFrame newParent = new JFrame(strings[3], gc);

		// This constructor form takes no supportsBypass argument.
		PinEntryDialog pinEntryDialog = new PinEntryDialog(this, newParent, command, explain, true);
		newParent.setVisible(false);
		// centre the dialog
		if(!CreateKeyStore.controlFlag){
			newParent.toFront();
			if (gc != null) {
				Rectangle bounds = gc.getBounds();

				pinEntryDialog.setLocation(bounds.x + (bounds.width / 2) - (bounds.width / 6), bounds.y + (bounds.height / 2) - (bounds.height / 6));
			}
			else {
				Dimension screenDimension = newParent.getToolkit().getScreenSize();
				pinEntryDialog.setLocation((screenDimension.width / 2) - (screenDimension.width / 6), (screenDimension.height / 2) - (screenDimension.height / 6));
			}
		}else{
			Dimension screenDimension = newParent.getToolkit().getScreenSize();
			pinEntryDialog.setLocation((screenDimension.width / 2) - (screenDimension.width / 6), (screenDimension.height / 2) - (screenDimension.height / 6));
		}
		
		
		pinEntryDialog.setResizable(false);
		pinEntryDialog.setVisible(true);
		pinEntryDialog.toFront();
		pinEntryDialog.dispose();
		newParent.dispose();
		
		if(!CreateKeyStore.controlFlag){
			if ((pinEntryDialog.password != null) && (pinEntryDialog.password.length() > 0)) {
				return pinEntryDialog.password;
			}
			else {
				return null;
			}
		}else{
			return pinEntryDialog.password;
		}
	}
	
	/**
	 * Fifteen entries, slots 0 to 14, used as the bundle name, message keys, frame titles and
	 * error text. Only the static initialiser below assigns this table.
	 */
	private final static String[] strings;
	
	static {
		// Fills the table in one pass. Each round of the outer loop turns workStr into chars, XORs
		// each char with a mask picked by position, interns the result into work[workIndex], and
		// then lets the switch on the previous key choose the next slot.
		String[] temp = new String[15];
		
		String[] work = temp;
		int workIndex = 0;
		String workStr = "";
		int key = -1;
		outer:
		while (true) {
			int oldKey = key;
			char[] chars = workStr.toCharArray();
			int offset = chars.length;
			int j = 0;
			// single characters are decoded straight away
			boolean decode = offset == 1;
			while (true) {
				if (decode) {
					int pos = j;
					while (true) {
						char c = chars[pos];
						int mask;
						// The mask cycles through five values by j, so the char at index 5 reuses
						// the mask of index 0.
						switch (j % 5) {
						case 0:
							mask = 0x7;
							break;
						case 1:
							mask = 0x58;
							break;
						case 2:
							mask = 0x44;
							break;
						case 3:
							mask = 0x78;
							break;
						default:
							mask = 0x27;
							break;
						}
						chars[pos] = (char) (c ^ mask);
						j++;
						// For a non-empty string one char is changed per pass here, after which
						// control returns to the length check.
						if (offset != 0)
							break;
						pos = offset;
					}
					decode = false;
					continue;
				}
				// Once j reaches the length, every char has been XORed once, so the result is
				// stored.
				if (offset <= j) {
					work[workIndex] = new String(chars).intern();

					// Slots fill in order: the first round (key -1) writes slot 0 through the
					// default case, key k leads to slot k+1, and key 13 writes slot 14 and
					// publishes the table.
					switch (oldKey) {
					case 0:
						work = temp;
						workIndex = 2;
						workStr = "";
						key = 1;
						continue outer;
					case 1:
						work = temp;
						workIndex = 3;
						workStr = "";
						key = 2;
						continue outer;
					case 2:
						work = temp;
						workIndex = 4;
						workStr = "";
						key = 3;
						continue outer;
					case 3:
						work = temp;
						workIndex = 5;
						workStr = "";
						key = 4;
						continue outer;
					case 4:
						work = temp;
						workIndex = 6;
						workStr = "";
						key = 5;
						continue outer;
					case 5:
						work = temp;
						workIndex = 7;
						workStr = "";
						key = 6;
						continue outer;
					case 6:
						work = temp;
						workIndex = 8;
						workStr = "";
						key = 7;
						continue outer;
					case 7:
						work = temp;
						workIndex = 9;
						workStr = "";
						key = 8;
						continue outer;
					case 8:
						work = temp;
						workIndex = 10;
						workStr = "";
						key = 9;
						continue outer;
					case 9:
						work = temp;
						workIndex = 11;
						workStr = "";
						key = 10;
						continue outer;
					case 10:
						work = temp;
						workIndex = 12;
						workStr = "";
						key = 11;
						continue outer;
					case 11:
						work = temp;
						workIndex = 13;
						workStr = "";
						key = 12;
						continue outer;
					case 12:
						work = temp;
						workIndex = 14;
						workStr = "";
						key = 13;
						continue outer;
					case 13:
						// The final field is assigned only here, after all 15 slots are set, and
						// then the outer loop ends.
						strings = temp;
						break outer;
					default:
						work = temp;
						workIndex = 1;
						workStr = "";
						key = 0;
						continue outer;
					}
				}
				// Set so that the next inner pass transforms the char at index j.
				decode = true;
			}
		}
	}

	/**
	 * A border that draws an image centred in the painted area and takes up no space: its insets
	 * are zero and it reports itself opaque. As a non-static inner class, it needs a PINDialog
	 * instance to be created.
	 */
	public class CentredBackgroundBorder implements Border {

		private final BufferedImage image;

		public CentredBackgroundBorder(BufferedImage image) {
			this.image = image;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			// When the image is larger than the area the offset is negative. A width of 100 with a
			// 140-pixel image gives x - 20, so the image overhangs equally on both sides.
			int imageX = x + (width - image.getWidth()) / 2;
			int imageY = y + (height - image.getHeight()) / 2;
	
			// With a null observer, no image-update callbacks are requested. That fits a
			// BufferedImage, whose pixels are already in memory.
			g.drawImage(image, imageX, imageY, null);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return new Insets(0, 0, 0, 0);
		}

		@Override
		public boolean isBorderOpaque() {
			return true;
		}
	}
}
