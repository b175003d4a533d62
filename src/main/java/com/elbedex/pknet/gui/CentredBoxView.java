package com.elbedex.pknet.gui;

import javax.swing.text.BoxView;
import javax.swing.text.Element;

class CentredBoxView extends BoxView {
  public CentredBoxView(Element element, int axis) {
    super(element, axis);
  }
  
  // Shifts all children so the whole block sits in the middle of the major axis.
  @Override
  protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    super.layoutMajorAxis(targetSpan, axis, offsets, spans);
    int totalSpan = 0;
    for (int i = 0; i < spans.length; i++) {
      totalSpan += spans[i];
    }
    int origin = (targetSpan - totalSpan) / 2;
    for (int i = 0; i < offsets.length; i++) {
      offsets[i] += origin;
    }
  }
}
