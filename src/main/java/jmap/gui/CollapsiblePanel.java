/*
 * Builds a vertical panel with a full-width toggle button above an inner vertically stacked panel.
 * Each button click flips the expanded flag and shows or hides the inner panel, which callers fill
 * through getPanel.
 */
package jmap.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class CollapsiblePanel extends JPanel {

   /**
    * Starts true to match the inner panel's initial visibility, and the click handler keeps the
    * two in step.
    */
   private boolean expanded = true;

   public JButton button;
   private JPanel panel;

   public CollapsiblePanel(String text) {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      addComponentListener(new ComponentAdapter() {
         public void componentResized(ComponentEvent e) {
            // On every resize the button is widened to the panel's current width while its height
            // stays the same.
            getButton().setSize(getWidth(), getButton().getHeight());
         }
      });
      button = new JButton(text);
      // An unbounded maximum width lets BoxLayout stretch the button across the column.
      button.setMaximumSize(new Dimension(Short.MAX_VALUE, button.getMaximumSize().height));
      button.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            expanded = !expanded;
            getPanel().setVisible(expanded);
         }
      });
      panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      add(button);
      add(panel);
   }

   public JPanel getPanel() {
      return panel;
   }

   public JButton getButton() {
      return button;
   }
}
