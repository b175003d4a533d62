/*
 * Swing ViewFactory that chooses a View for each document element by comparing the element's name
 * with a table of decoded strings, producing label, paragraph, vertical centred box, component or
 * icon views.
 */
package com.elbedex.pknet.gui;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

class TextViewFactory implements ViewFactory {
   private static final String[] strings=               { // 0 - 4 
      /* 0 */ decode(""),
      /* 1 */ decode(""),
      /* 2 */ decode(""),
      /* 3 */ decode(""),
      /* 4 */ decode(""),
   };
   TextViewFactory(){}
   /**
    * Reveals a string stored XOR-masked in the class.
    */
   private static String decode(String value) {
      char[] chars = value.toCharArray();
      // Each char is XORed with a mask taken from a five-step cycle by its index, so index 3 uses
      // 93 and index 8 uses 93 again.
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0: mask = 114; break;
            case 1: mask = 126; break;
            case 2: mask = 41; break;
            case 3: mask = 93; break;
            default: mask = 47; break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }
   public View create(Element element) {
      String kind = element.getName();
      if (kind != null) {
         // Names are tested in table order 1, 3, 0, 4, 2, and the first match returns; equals is
         // called on the table entry, not on the element name.
         if((strings[1]).equals(kind))
            return new LabelView(element);
         if((strings[3]).equals(kind))
            return new ParagraphView(element);
         if((strings[0]).equals(kind))
            return new CentredBoxView(element, View.Y_AXIS);
         if((strings[4]).equals(kind))
            return new ComponentView(element);
         if((strings[2]).equals(kind))
            return new IconView(element);
      }
      // Null or unrecognised names fall back to a LabelView, so every call returns a new non-null
      // View.
      return new LabelView(element);
   }
}
