/*
 * A styled editor kit that hands out a new TextViewFactory each time views are requested.
 */
package com.elbedex.pknet.gui;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

public class MyEditorKit extends StyledEditorKit {
  private static final long serialVersionUID = -3359805293146029779L;

  @Override
  public ViewFactory getViewFactory() {
    return new TextViewFactory();
  }
}
