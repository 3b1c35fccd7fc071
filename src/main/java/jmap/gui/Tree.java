/*
 * A tree node tied to a MapComponent, labelled with that component's name.
 */
package jmap.gui;

import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;

import jmap.Base.MapComponent;

public class Tree extends DefaultMutableTreeNode {

   protected MapComponent component;

   public Tree(MapComponent component) {
      super(component.getName());
      this.component = component;
   }

   public MapComponent getComponent() {
      return component;
   }

   public void setComponent(MapComponent component) {
      this.component = component;
      // The label is a snapshot of the name, so it is reset here.
      setUserObject(component.getName());
   }

   /**
    * Does nothing here, but subclasses can override it.
    */
   public void mouseClick(MouseEvent e) { }
}
