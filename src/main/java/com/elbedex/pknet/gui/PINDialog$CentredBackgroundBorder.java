package com.elbedex.pknet.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.border.Border;

public class PINDialog$CentredBackgroundBorder implements Border {
	final PINDialog dialog;

	private final BufferedImage image;

	public PINDialog$CentredBackgroundBorder(PINDialog dialog, BufferedImage image) {
		this.dialog = dialog;
		this.image = image;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		int imageX = x + (width - image.getWidth()) / 2;
		int imageY = y + (height - image.getHeight()) / 2;
	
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
