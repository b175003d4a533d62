package com.elbedex.pknet.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.border.Border;

public class SelectTokenDialog$CentredBackgroundBorder implements Border {
   final SelectTokenDialog owner;
   private final BufferedImage image;
   
   public SelectTokenDialog$CentredBackgroundBorder(SelectTokenDialog owner, BufferedImage image) {
      this.owner=owner;
   
      
      this.image = image;
   }
   
   
   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      x += (width - image.getWidth()) / 2;
      y += (height - image.getHeight()) / 2;
      
      ((Graphics2D)g).drawRenderedImage(image, AffineTransform.getTranslateInstance(x, y));
   }
   
   public Insets getBorderInsets(Component c) { return new Insets(0, 0, 0, 0);  }
   
   
   public boolean isBorderOpaque() {
      return true;
   }
}
