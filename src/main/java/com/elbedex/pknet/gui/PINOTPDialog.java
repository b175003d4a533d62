/*
 * Asks the user for a PIN or one-time password in a dialog and returns what was typed, or null
 * when nothing was entered. Each public method reads a title and a message from a PKNet resource
 * bundle and creates a hidden JFrame to own an OtpEntryDialog. It then places the dialog near the
 * centre of a screen, shows it, disposes both windows and reads the dialog's password field. The
 * getPINX variants first fill the message with a form number and an optional joined list of
 * raffles, and the Frame variants place the dialog on that frame's screen. Bundle names, keys and
 * texts come from the strings table built in the static initializer.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import javax.swing.border.Border;

public class PINOTPDialog
{
	/**
	 * Variant without a frame, so placement always uses the default screen size.
	 */
	public String getPINOTP()
	{
		ResourceBundle resourceBundle=PKNet.getBundle(strings[1]);
		String title=resourceBundle.getString(strings[9]),
			message=resourceBundle.getString(strings[10]);
		JFrame jframe=new JFrame(strings[8]);
		OtpEntryDialog otpEntryDialog=new OtpEntryDialog(this,jframe,title,message,true);
		jframe.setVisible(false);
		jframe.toFront();
		Dimension dimension=jframe.getToolkit().getScreenSize();
		// Puts the top-left corner a sixth of the screen left of and above the centre; on a
		// 1920x1080 screen that is (960-320, 540-180) = (640, 360).
		otpEntryDialog.setLocation(dimension.width/2-dimension.width/6,dimension.height/2-dimension.height/6);
		otpEntryDialog.setResizable(false);
		otpEntryDialog.setVisible(true);
		otpEntryDialog.toFront();
		// The password is read only after setVisible has returned and both windows are disposed.
		otpEntryDialog.dispose();
		jframe.dispose();
		// Null and zero-length input both give null, so callers never receive an empty string.
		if (otpEntryDialog.password==null)
		{
			return null;
		}
		if (otpEntryDialog.password.length()<=0)
		{
			return null;
		}
		else
		{
			return otpEntryDialog.password;
		}
	}

	public String getPINOTP(Frame frame)
	{
		// A null frame gives a null configuration, which JFrame takes as the default screen and
		// which also selects the screen-size branch below.
		GraphicsConfiguration graphicsConfiguration=(frame == null)? null:frame.getGraphicsConfiguration();
		ResourceBundle resourceBundle=PKNet.getBundle(strings[1]);
		String title=resourceBundle.getString(strings[9]),
			message=resourceBundle.getString(strings[10]);
		JFrame jframe=new JFrame(strings[8],graphicsConfiguration);
		OtpEntryDialog otpEntryDialog=new OtpEntryDialog(this,jframe,title,message,true);
		jframe.setVisible(false);
		jframe.toFront();
		if (graphicsConfiguration!=null)
		{
			Rectangle rectangle=graphicsConfiguration.getBounds();
			// Adds the screen's origin so the offset also works on a secondary monitor; bounds at
			// x=1920 with width 1920 give 1920+960-320 = 2560.
			otpEntryDialog.setLocation(rectangle.x+rectangle.width/2-rectangle.width/6,rectangle.y+rectangle.height/2-rectangle.height/6);
		}
		else
		{
			Dimension dimension=jframe.getToolkit().getScreenSize();
			otpEntryDialog.setLocation(dimension.width/2-dimension.width/6,dimension.height/2-dimension.height/6);
		}
		otpEntryDialog.setResizable(false);
		otpEntryDialog.setVisible(true);
		otpEntryDialog.toFront();
		otpEntryDialog.dispose();
		jframe.dispose();
		if (otpEntryDialog.password==null)
		{
			return null;
		}
		if (otpEntryDialog.password.length()<=0)
		{
			return null;
		}
		else
		{
			return otpEntryDialog.password;
		}
	}

	public String getPINX(Frame frame,int form,List raffles)
	{
		GraphicsConfiguration graphicsConfiguration=(frame == null)? null:frame.getGraphicsConfiguration();
		ResourceBundle resourceBundle=PKNet.getBundle(strings[1]);
		String language=resourceBundle.getLocale().getLanguage(),
			title=resourceBundle.getString(strings[5]);
		String message;
		Object[] arguments;
		// raffles must not be null. A non-empty list selects the two-argument message, and an
		// empty one selects the one-argument message.
		if (!raffles.isEmpty())
		{
			message=resourceBundle.getString(strings[6]);
			arguments=new Object[]{ String.valueOf(form),null };
			String list="";
            // Joins the elements by their string form, with a separator between items but none
            // after the last. The separator is strings[7] when the bundle's language code equals
            // strings[2], otherwise strings[3]; for [A, B, C] this gives A, sep, B, sep, C.
            for (int i=0; i < raffles.size(); i++)
            {
              list += raffles.get(i);
              if (i < raffles.size() - 1 && strings[2].compareTo(language) == 0)
                list+=strings[7];
              else if (i<raffles.size()-1)
            	list+=strings[3];
            }
			arguments[1]=list;
		}
		else
		{
			message=resourceBundle.getString(strings[4]);
			arguments=new Object[]{ String.valueOf(form) };
		}
		// The title gets form as an Integer, so MessageFormat applies locale number formatting
		// (1234 can become 1,234), while the message arguments use String.valueOf and stay
		// unformatted.
		title=new MessageFormat(title).format(new Object[] { new Integer(form) });
		message=new MessageFormat(message).format(arguments);
		JFrame jframe=new JFrame(strings[0],graphicsConfiguration);
		OtpEntryDialog otpEntryDialog=new OtpEntryDialog(this,jframe,title,message,true);
		jframe.setVisible(false);
		jframe.toFront();
		if (graphicsConfiguration!=null)
		{
			Rectangle rectangle=graphicsConfiguration.getBounds();
			otpEntryDialog.setLocation(rectangle.x+rectangle.width/2-rectangle.width/6,rectangle.y+rectangle.height/2-rectangle.height/6);
		}
		else
		{
			Dimension dimension=jframe.getToolkit().getScreenSize();
			otpEntryDialog.setLocation(dimension.width/2-dimension.width/6,dimension.height/2-dimension.height/6);
		}
		otpEntryDialog.setResizable(false);
		otpEntryDialog.setVisible(true);
		otpEntryDialog.toFront();
		otpEntryDialog.dispose();
		jframe.dispose();
		if (otpEntryDialog.password==null)
		{
			return null;
		}
		if (otpEntryDialog.password.length()<=0)
		{
			return null;
		}
		else
		{
			return otpEntryDialog.password;
		}
	}

	/**
	 * Same steps as the Frame variant, but placement always uses the default screen size.
	 */
	public String getPINX(int form,List raffles)
	{
		ResourceBundle resourceBundle=PKNet.getBundle(strings[1]);
		String language=resourceBundle.getLocale().getLanguage(),
			title=resourceBundle.getString(strings[5]);
		String message;
		Object[] arguments;
		if (!raffles.isEmpty())
		{
			message=resourceBundle.getString(strings[6]);
			arguments=new Object[]{ String.valueOf(form),null };
			String list="";
            for (int i=0; i < raffles.size(); i++)
            {
              list += raffles.get(i);
              if (i < raffles.size() - 1 && strings[2].compareTo(language) == 0)
                list+=strings[7];
              else if (i<raffles.size()-1)
            	list+=strings[3];
            }
			arguments[1]=list;
		}
		else
		{
			message=resourceBundle.getString(strings[4]);
			arguments=new Object[]{ String.valueOf(form) };
		}
		title=new MessageFormat(title).format(new Object[] { new Integer(form) });
		message=new MessageFormat(message).format(arguments);
		JFrame jframe=new JFrame(strings[0]);
		OtpEntryDialog otpEntryDialog=new OtpEntryDialog(this,jframe,title,message,true);
		jframe.setVisible(false);
		jframe.toFront();
		Dimension dimension=jframe.getToolkit().getScreenSize();
		otpEntryDialog.setLocation(dimension.width/2-dimension.width/6,dimension.height/2-dimension.height/6);
		otpEntryDialog.setResizable(false);
		otpEntryDialog.setVisible(true);
		otpEntryDialog.toFront();
		otpEntryDialog.dispose();
		jframe.dispose();
		if (otpEntryDialog.password==null)
		{
			return null;
		}
		if (otpEntryDialog.password.length()<=0)
		{
			return null;
		}
		else
		{
			return otpEntryDialog.password;
		}
	}

	/**
	 * Indexed by the methods above: 1 names the bundle, 4, 5, 6, 9 and 10 are bundle keys, 0 and 8
	 * are frame titles, 2 is compared with the language code, and 3 and 7 are list separators.
	 */
	private static final String[] strings;

	static
	{
		// Entries are filled in call order, so each index is fixed by the position of its decode
		// call; adding an entry means raising the array size of 11.
		String[] decoded=new String[11];int index=0;
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		decoded[index++]=decode("");
		strings=decoded;
	}

	// XORs each character with a five-value repeating key
	private static String decode(String encoded)
	{
		char[] chars=encoded.toCharArray();
		int i=0;
		while (i<chars.length)
		{
			int key;
			switch (i%5)
			{
				case 0:
					key=110;
					break;
				case 1:
					key=102;
					break;
				case 2:
					key=74;
					break;
				case 3:
					key=113;
					break;
				default:
					key=43;
					break;
			}
			// XOR keeps the length, and applying the same key a second time restores the input.
			chars[i]=(char)(chars[i]^key);
			i++;
		}
		// Interned so that equal results share one instance.
		return new String(chars).intern();
	}

	/**
	 * Inner, non-static class, so each instance needs an enclosing PINOTPDialog.
	 */
	public class CentredBackgroundBorder implements Border
	{
		public CentredBackgroundBorder(BufferedImage backgroundImage)
		{
			super();
			this.image=backgroundImage;
		}
		public void paintBorder(Component comp,Graphics g,int x,int y,int width,int height)
		{
			// Centres the image in the given area: width 200 with a 50-pixel-wide image gives
			// originX = x+75, and an image larger than the area gets an origin left of or above
			// it. The image must be non-null.
			int originX=x+(width - image.getWidth()) / 2,originY=y+(height-image.getHeight()) /2;
			g.drawImage(image,originX,originY,null);
		}
		public Insets getBorderInsets(Component c)
		{
			// Zero insets mean the border takes no space from the component's content.
			return new Insets(0,0,0,0);
		}
		public boolean isBorderOpaque()
		{
			return true;
		}
		private final BufferedImage image;
	}
}
