/*
 * Shows a token-choice dialog whose bundle, title and text come from a resource bundle, and
 * returns None, Hardware or Software. showSelectToken creates a hidden owner frame on the parent's
 * screen, positions and shows the dialog, disposes both windows, then reads the dialog's confirmed
 * flag and radio buttons. The nested border class paints an image centred in a component without
 * reserving space.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.util.ResourceBundle;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import javax.swing.border.Border;

public class SelectTokenDialog {
   public int showSelectToken(Frame parent) {
      GraphicsConfiguration gc = null;
      
      // With no parent, gc stays null, so the Frame gets the default screen configuration and
      // placement falls back to the toolkit's screen size.
      if (parent != null)
         gc = parent.getGraphicsConfiguration();
                      
      ResourceBundle pknetMessages = PKNet.getBundle(strings[1]);
      String title = pknetMessages.getString(strings[0]);
      String text = pknetMessages.getString(strings[2]);
      Frame dialogFrame = new Frame(strings[3], gc);
      TokenInfoDialog dialog = new TokenInfoDialog(this, dialogFrame, title, text, true, pknetMessages);
      
      dialogFrame.setVisible(false);
      dialogFrame.toFront();
      
      if (gc != null) {
         Rectangle bounds = gc.getBounds();
         
         // Places the dialog's top-left corner a sixth of the screen left of and above the centre;
         // for example, width 1920 gives x = 960 - 320 = 640.
         dialog.setLocation(bounds.x + bounds.width / 2 - bounds.width / 6, bounds.y + bounds.height / 2 - bounds.height / 6);
      }
      else {
         Dimension screenSize = dialogFrame.getToolkit().getScreenSize();
         
         dialog.setLocation(screenSize.width / 2 - screenSize.width / 6, screenSize.height / 2 - screenSize.height / 6);
      }
      
      dialog.setResizable(false);
      dialog.setVisible(true);
      dialog.toFront();
      dialog.dispose();
      dialogFrame.dispose();
      
      // Fields are still readable after dispose. An unconfirmed dialog yields None whatever is
      // selected, primary is tested before secondary, and None is returned if neither is selected.
      if (!dialog.confirmed)   return None; 
      if (dialog.primaryRadio.isSelected())   return Hardware;
      if (dialog.secondaryRadio.isSelected())   return Software;
      
      return None;
   }
   
   public static final int None = 0;
   public static final int Hardware = 1;
   public static final int Software = 2;
   private static final String strings[] =                { // 0 - 3 
      /* 0 */ decode(""),
      /* 1 */ decode(""),
      /* 2 */ decode(""),
      /* 3 */ decode(""),
   };
   
   /**
    * Reveals a string stored XOR-masked in the class.
    */
   private static String decode(String value) {
      char[] chars = value.toCharArray();
      // XORs each char with a mask chosen by its index modulo 5, so index 7 uses 103; applying
      // decode twice gives back the input.
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0: mask = 15; break;
            case 1: mask = 101; break;
            case 2: mask = 103; break;
            case 3: mask = 7; break;
            default: mask = 44; break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   public class CentredBackgroundBorder implements Border {
      private final BufferedImage image;

      public CentredBackgroundBorder(BufferedImage image) {
         this.image = image;
      }

      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
         // The offsets go negative when the image is larger than the component, so the image then
         // spills past every edge equally.
         x += (width - image.getWidth()) / 2;
         y += (height - image.getHeight()) / 2;

         ((Graphics2D)g).drawRenderedImage(image, AffineTransform.getTranslateInstance(x, y));
      }

      /**
       * Zero insets mean the border takes no layout space and the component's content is painted
       * over the same area.
       */
      public Insets getBorderInsets(Component c) { return new Insets(0, 0, 0, 0);  }

      public boolean isBorderOpaque() {
         return true;
      }
   }
}
