/*
 * Mouse adapter that forwards each mouse press to the given MessageDialog's handleMousePressed;
 * all other mouse events keep MouseAdapter's empty defaults.
 */
package com.elbedex.pknet.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MessageBoxMouseListener extends MouseAdapter
{
    MessageDialog handler;
    final MessageBox box;
    
    MessageBoxMouseListener(MessageBox box, MessageDialog handler) {
        this.box = box;
        
        this.handler = handler;
    }
    
    public void mousePressed(MouseEvent e) 
    {
        handler.handleMousePressed(e);
    }
}
