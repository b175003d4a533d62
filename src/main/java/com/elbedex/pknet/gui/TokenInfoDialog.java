/*
 * Builds a dialog over a background image that shows a message, a choice between two radio
 * buttons, the customer name and OK and Cancel buttons, then records whether the user confirmed.
 * The constructor loads the image and resource bundle, builds the layout and packs the window.
 * Both buttons route through actionPerformed, which compares the action command to pick confirm or
 * cancel. Each of those sets the confirmed flag and hides the dialog. Any exception during setup
 * is printed, and the constructor still returns normally.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.PKNetException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class TokenInfoDialog extends JDialog implements ActionListener {
  private static final long serialVersionUID = -1739320419190350462L;
  
  /**
   * Drives the preferred width and height of the main panel and the header and bottom strips, so
   * it must be loaded before buildLayout runs.
   */
  BufferedImage image;
  
  JPanel mainPanel = new JPanel();
  JPanel bottomPanel = new JPanel();
  JPanel headerPanel = new JPanel();
  JPanel centrePanel = new JPanel();
  JPanel customerPanel = new JPanel();
  JPanel messagePanel = new JPanel();
  JPanel radioPanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  BorderLayout layout = new BorderLayout();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JLabel messageLabel = new JLabel();
  JLabel customerLabel = new JLabel();
  ButtonGroup radioGroup = new ButtonGroup();
  JRadioButton primaryRadio = new JRadioButton();
  JRadioButton secondaryRadio = new JRadioButton();
  
  /**
   * Starts false and stays false unless OK is pressed, so closing the dialog any other way counts
   * as not confirmed.
   */
  boolean confirmed = false;
  
  ResourceBundle bundle;
  
  /**
   * Supplies the enclosing instance needed to create its inner CentredBackgroundBorder class.
   */
  final SelectTokenDialog owner;
  
  /**
   * Filled once in the static block, and indexed throughout for action commands, bundle keys,
   * layout positions, a font name and property keys.
   */
  private static final String[] strings;
  
  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    };
    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      strings[index] = decode(encoded[index]);
    }
  }
  
  // Each character is XORed with a repeating five-value key.
  private static String decode(String value) {
    // The key cycles with the position, so position 7 gives 7 % 5 = 2 and uses key 13. Applying
    // the same XOR again restores the input.
    char[] chars = value.toCharArray();
    for (int position = 0; position < chars.length; position++) {
      int key;
      switch (position % 5) {
        case 0:
          key = 64;
          break;
        case 1:
          key = 94;
          break;
        case 2:
          key = 13;
          break;
        case 3:
          key = 61;
          break;
        default:
          key = 121;
          break;
      }
      chars[position] = (char) (chars[position] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Precondition: PKNet must return an image, or setup stops with error code 274. A null bundle
   * falls back to one loaded from PKNet.
   */
  public TokenInfoDialog(SelectTokenDialog owner, Frame frame, String title, String text,
      boolean modal, ResourceBundle bundle) {
    super(frame, title, modal);
    this.owner = owner;
    try {
      image = PKNet.getPkNetImage();
      if (image == null) {
        throw new PKNetException(274, strings[17]);
      }
      if (bundle != null) {
        this.bundle = bundle;
      } else {
        this.bundle = PKNet.getBundle(strings[9]);
      }
      buildLayout(text);
      pack();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Modal with no parent frame, and with the title and message taken from the string table.
   */
  public TokenInfoDialog(SelectTokenDialog owner) {
    this(owner, null, strings[1], strings[0], true, null);
  }
  
  private void buildLayout(String text) throws Exception {
    // Button labels come from this freshly loaded bundle, while the radio labels use the field,
    // which may be the caller's bundle.
    ResourceBundle bundle = PKNet.getBundle(strings[9]);
    mainPanel.setLayout(layout);
    mainPanel.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
    mainPanel.setBorder(owner.new CentredBackgroundBorder(image));
    
    okButton.setActionCommand(strings[2]);
    okButton.setSelected(true);
    okButton.setText(bundle.getString(strings[5]));
    okButton.addActionListener(this);
    okButton.setMinimumSize(new Dimension(75, 25));
    okButton.setMaximumSize(new Dimension(75, 25));
    okButton.setPreferredSize(new Dimension(75, 25));
    // The margin object is edited and then set back, so only its left and right are zeroed and the
    // text fits the fixed 75-pixel width.
    Insets insets = okButton.getMargin();
    insets.left = 0;
    insets.right = 0;
    okButton.setMargin(insets);
    cancelButton.setActionCommand(strings[16]);
    cancelButton.setText(bundle.getString(strings[12]));
    cancelButton.addActionListener(this);
    cancelButton.setMinimumSize(new Dimension(75, 25));
    cancelButton.setMaximumSize(new Dimension(75, 25));
    cancelButton.setPreferredSize(new Dimension(75, 25));
    insets = cancelButton.getMargin();
    insets.left = 0;
    insets.right = 0;
    cancelButton.setMargin(insets);
    messageLabel.setText(text);
    String defaultToken = PKNet.getPropertySave(strings[10], strings[7]);
    primaryRadio.setFont(new Font(strings[6], Font.PLAIN, 12));
    primaryRadio.setText(this.bundle.getString(strings[15]));
    primaryRadio.setOpaque(false);
    secondaryRadio.setFont(new Font(strings[6], Font.PLAIN, 12));
    secondaryRadio.setText(this.bundle.getString(strings[4]));
    secondaryRadio.setOpaque(false);
    // Each radio is selected before it joins the group, so the later setSelected calls below
    // decide the state that actually shows.
    secondaryRadio.setSelected(true);
    radioGroup.add(secondaryRadio);
    primaryRadio.setSelected(true);
    radioGroup.add(primaryRadio);
    // A missing stored value or either of two table values selects the primary radio, and any
    // other value selects the secondary one.
    if ((defaultToken == null) || defaultToken.equals(strings[7]) || defaultToken.equals(strings[8])) {
      primaryRadio.setSelected(true);
    } else {
      secondaryRadio.setSelected(true);
    }
    String name = PKNet.getCustomerName();
    customerLabel.setText(name);
    headerPanel.setPreferredSize(new Dimension(image.getWidth(), 65));
    headerPanel.setOpaque(false);
    bottomPanel.setPreferredSize(new Dimension(image.getWidth(), 60));
    bottomPanel.setOpaque(false);
    bottomPanel.setLayout(new BorderLayout());
    centrePanel.setPreferredSize(new Dimension(250, 200));
    centrePanel.setOpaque(false);
    centrePanel.setLayout(new BorderLayout());
    customerPanel.setPreferredSize(new Dimension(185, 55));
    customerPanel.setOpaque(false);
    customerPanel.setLayout(new BorderLayout());
    messagePanel.setPreferredSize(new Dimension(250, 30));
    messagePanel.setOpaque(false);
    radioPanel.setOpaque(false);
    buttonPanel.setPreferredSize(new Dimension(250, 38));
    buttonPanel.setOpaque(false);
    getContentPane().add(mainPanel);
    mainPanel.add(headerPanel, strings[11]);
    mainPanel.add(centrePanel, strings[13]);
    mainPanel.add(bottomPanel, strings[3]);
    centrePanel.add(messagePanel, strings[11]);
    centrePanel.add(radioPanel, strings[14]);
    centrePanel.add(buttonPanel, strings[3]);
    bottomPanel.add(customerPanel, strings[14]);
    // The label is added only for a non-null, non-empty name, so the customer strip otherwise
    // stays blank.
    if ((name != null) && (name.length() > 0)) {
      customerPanel.add(customerLabel, null);
    }
    messagePanel.add(messageLabel, null);
    radioPanel.add(secondaryRadio, null);
    radioPanel.add(primaryRadio, null);
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    // Pressing Enter fires OK, which confirms the dialog.
    getRootPane().setDefaultButton(okButton);
  }
  
  /**
   * Hiding the dialog rather than disposing it keeps the confirmed flag and the radio state
   * readable afterward.
   */
  void confirm() {
    confirmed = true;
    setVisible(false);
  }
  
  void cancel() {
    confirmed = false;
    setVisible(false);
  }
  
  @Override
  public void actionPerformed(ActionEvent ae) {
    // A compareTo result of 0 means the strings are equal. An unmatched command does nothing.
    if (ae.getActionCommand().compareTo(strings[2]) == 0) {
      confirm();
      return;
    }
    if (ae.getActionCommand().compareTo(strings[16]) == 0) {
      cancel();
    }
  }
}
