package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.PKNetException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.border.Border;

public class InsertTokenDialog {

	// the strings are stored masked and are unmasked when the class is loaded
	private static final String[] STRINGS = {
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" )
	};


	/**
	 * Show a dialog which prompt the user for inserting his token and verifies that the token has actually been inserted
	 * 
	 * @param parentFrame The parent Frame for this dialog (used to centre the dialog window) 
	 * @return true if successful, else false
	 */
	public boolean showInsertToken( Frame parentFrame ) throws PKNetException {
		

		GraphicsConfiguration gc = ( parentFrame == null ) ? null : parentFrame.getGraphicsConfiguration();

		ResourceBundle rb = PKNet.getBundle( STRINGS[2] );
		
		String title = rb.getString( STRINGS[0] );
		String message  = rb.getString( STRINGS[1] );

		Frame frame = new Frame( STRINGS[3], gc );
        final TokenPromptDialog dialog = new TokenPromptDialog( this, frame, title, message, true, rb );

		frame.setVisible( false );
		frame.toFront();

		if ( gc != null ){
            Rectangle bounds = gc.getBounds();
            dialog.setLocation( bounds.x+bounds.width/2-bounds.width/6, bounds.y+bounds.height/2-bounds.height/6 );
        } else {
            Dimension dim = frame.getToolkit().getScreenSize();        	
        	dialog.setLocation( dim.width/2-dim.width/6, dim.height/2-dim.height/6 );
        }
		
        
        boolean tokenPresent = false;
              
		do {

            dialog.toFront();
            dialog.setVisible( true );			

			// the user has cancelled the "insert the card" operation
            if ( dialog.cancelled ){
				
				frame.dispose();
				dialog.dispose();
				
				// the card has not been inserted
				return false;
			}

            // verify that the card has been inserted
        	frame.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
		        
			try {
				tokenPresent = PKNet.isTokenPresent();
			} catch ( PKNetException e ){
				frame.dispose();
				dialog.dispose();
				throw e;
			}
    		
    		frame.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );

		} while ( !tokenPresent );

		
		frame.dispose();
		dialog.dispose();
		
		// the card has been inserted
		return true;
		
	}
	
	/**
	 * Show a dialog which prompt the user for inserting his token and verifies that the token has actually been inserted
	 * 
	 * @return true if successful, else false
	 */
	public boolean showInsertToken() throws PKNetException {

		ResourceBundle rb = PKNet.getBundle( STRINGS[2] );
		
		String title = rb.getString( STRINGS[0] );
		String message  = rb.getString( STRINGS[1] );

        Frame frame = new Frame( "" );
		final TokenPromptDialog dialog = new TokenPromptDialog( this, frame, title, message, true, rb );

		frame.setVisible( false );
		frame.toFront();

		Dimension dim = frame.getToolkit().getScreenSize();      
		dialog.setLocation( dim.width/2-dim.width/6, dim.height/2-dim.height/6 );		
				
        
        boolean tokenPresent = false;
              
		do {

            dialog.toFront();
            dialog.setVisible( true );
			

			// the user has cancelled the "insert the card" operation
            if ( dialog.cancelled ){
				
				frame.dispose();
				dialog.dispose();
				
				// the card has not been inserted
				return false;
			}

            // verify that the card has been inserted
        	frame.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
		        
			try {
				tokenPresent = PKNet.isTokenPresent();
			} catch ( PKNetException e ){
				frame.dispose();
				dialog.dispose();
				throw e;
			}
    		
    		frame.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );

		} while ( !tokenPresent );

		frame.dispose();
		dialog.dispose();

		// the card has been inserted
		return true;
		
	}
	
	
	// XORs every character with a repeating five value key
	private static String decode( String s ){
		
		char[] chars = s.toCharArray();
		for ( int i = 0; i < chars.length; i++ ){
			int key;
			switch ( i % 5 ){
			case 0:
				key = 11;
				break;
			case 1:
				key = 100;
				break;
			case 2:
				key = 116;
				break;
			case 3:
				key = 17;
				break;
			default:
				key = 72;
				break;
			}
			chars[i] = (char) ( chars[i] ^ key );
		}
		return new String( chars ).intern();
	}
	
	
	public class CentredBackgroundBorder implements Border {

	    private final BufferedImage image;

	    public CentredBackgroundBorder( BufferedImage image ) {
	    	
	    	this.image = image;
	    }

	    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
	        x += (width - image.getWidth()) / 2;
	        y += (height - image.getHeight()) / 2;

	        Graphics2D g2d = (Graphics2D) g;
	        g2d.drawRenderedImage( image, AffineTransform.getTranslateInstance( x, y ) );
	    }

	    public Insets getBorderInsets( Component c ) {
	        return new Insets( 0, 0, 0, 0 );
	    }

	    public boolean isBorderOpaque() {
	        return true;
	    }
	}

}
