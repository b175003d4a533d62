package com.elbedex.pknet.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.border.Border;

public class PINOTPDialog$CentredBackgroundBorder implements Border
{
	public PINOTPDialog$CentredBackgroundBorder(PINOTPDialog dialog,BufferedImage backgroungImage)
	{
		super();
		this.dialog=dialog;
		this.image=backgroungImage;
	}
	public void paintBorder(Component comp,Graphics g,int x,int y,int width,int height)
	{
		int originX=x+(width - image.getWidth()) / 2,originY=y+(height-image.getHeight()) /2;
		g.drawImage(image,originX,originY,null);
	}
	public Insets getBorderInsets(Component c)
	{
		return new Insets(0,0,0,0);
	}
	public boolean isBorderOpaque()
	{
		return true;
	}
	private final BufferedImage image;
	final PINOTPDialog dialog;

}
