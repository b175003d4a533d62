/*
 * Builds the prompt over the PKNet image and records how it was closed. OK or Enter, because OK is
 * the default button, goes through confirm; Cancel or closing the window goes through cancel. Both
 * hide the dialog, and the cancelled field holds the outcome for the caller to read afterwards.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.PKNetException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The "insert your token" prompt of InsertTokenDialog: the message and OK/Cancel on the image background.
 */
class TokenPromptDialog extends JDialog implements ActionListener {
  private static final long serialVersionUID = 1L;

  private static final String OK = "OK";
  private static final String CANCEL = "Cancel";

  BufferedImage image;

  JPanel mainPanel = new JPanel();
  JPanel headerPanel = new JPanel();
  JPanel centrePanel = new JPanel();
  JPanel bottomPanel = new JPanel();
  JPanel messagePanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JLabel messageLabel = new JLabel();

  /**
   * Starts false; each confirm and cancel sets it again, so it always holds the outcome of the
   * most recent close.
   */
  boolean cancelled = false;

  final InsertTokenDialog owner;

  /**
   * @param bundle the caller's texts; the title and message come already read from it
   */
  public TokenPromptDialog(InsertTokenDialog owner, Frame frame, String title, String message,
      boolean modal, ResourceBundle bundle) {
    super(frame, title, modal);
    this.owner = owner;
    // When the image is missing, the exception is printed and no layout is built, but the close
    // listener below is still added.
    try {
      image = PKNet.getPkNetImage();
      if (image == null) {
        throw new PKNetException(274, "The dialog image is missing");
      }
      buildLayout(message);
      pack();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // closing the window is a cancel
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancel();
      }
    });
  }

  private void buildLayout(String message) {
    mainPanel.setLayout(new BorderLayout());
    // The main panel takes the image's size so the centred background border fills it.
    mainPanel.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
    // CentredBackgroundBorder is an inner class of InsertTokenDialog, so it needs the owner
    // instance to be created.
    mainPanel.setBorder(owner.new CentredBackgroundBorder(image));

    okButton.setActionCommand(OK);
    okButton.setSelected(true);
    okButton.setText(OK);
    okButton.addActionListener(this);
    okButton.setMinimumSize(new Dimension(75, 25));
    okButton.setMaximumSize(new Dimension(75, 25));
    okButton.setPreferredSize(new Dimension(75, 25));
    // Left and right margins are set to zero so the button text fits in the fixed width of 75
    // pixels.
    Insets insets = okButton.getMargin();
    insets.left = 0;
    insets.right = 0;
    okButton.setMargin(insets);
    cancelButton.setActionCommand(CANCEL);
    cancelButton.setText(CANCEL);
    cancelButton.addActionListener(this);
    cancelButton.setMinimumSize(new Dimension(75, 25));
    cancelButton.setMaximumSize(new Dimension(75, 25));
    cancelButton.setPreferredSize(new Dimension(75, 25));
    insets = cancelButton.getMargin();
    insets.left = 0;
    insets.right = 0;
    cancelButton.setMargin(insets);
    messageLabel.setText(message);

    // The header of 65 pixels and the bottom of 60 pixels take their width from the image, and the
    // centre panel between them holds the message above the button row.
    headerPanel.setPreferredSize(new Dimension(image.getWidth(), 65));
    headerPanel.setOpaque(false);
    bottomPanel.setPreferredSize(new Dimension(image.getWidth(), 60));
    bottomPanel.setOpaque(false);
    centrePanel.setPreferredSize(new Dimension(250, 200));
    centrePanel.setOpaque(false);
    centrePanel.setLayout(new BorderLayout());
    messagePanel.setOpaque(false);
    buttonPanel.setPreferredSize(new Dimension(250, 38));
    buttonPanel.setOpaque(false);
    getContentPane().add(mainPanel);
    mainPanel.add(headerPanel, BorderLayout.NORTH);
    mainPanel.add(centrePanel, BorderLayout.CENTER);
    mainPanel.add(bottomPanel, BorderLayout.SOUTH);
    centrePanel.add(messagePanel, BorderLayout.CENTER);
    centrePanel.add(buttonPanel, BorderLayout.SOUTH);
    messagePanel.add(messageLabel, null);
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    // Pressing Enter fires the OK button, which calls confirm.
    getRootPane().setDefaultButton(okButton);
  }

  void confirm() {
    cancelled = false;
    setVisible(false);
  }

  void cancel() {
    cancelled = true;
    setVisible(false);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Only the two action commands set in buildLayout are handled; any other command is ignored.
    if (ae.getActionCommand().equals(OK)) {
      confirm();
    } else if (ae.getActionCommand().equals(CANCEL)) {
      cancel();
    }
  }
}
