/*
 * Operations a LookupController needs from a popup list attached to a text editor: searching for
 * typed text, moving and reporting the selection, paging, counting items, and adding or removing
 * selection and mouse listeners.
 */
package za.co.galdafen.ui;

import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionListener;

public interface Lookup
{
   JComponent getComponent();
   
   String getSelectedText();
   
   Object getSelectedObjectKey();
   
   Object getKey(String objectName);
   
   void selectNext();
   
   void selectPrevious();
   
   void pageDown();
   
   void pageUp();
   
   void find(String text);
   
   long getItemCount();
   
   boolean isPopupShowing();
   
   void addListSelectionListener(ListSelectionListener listener);
   
   void removeListSelectionListener(ListSelectionListener listener);
   
   void addMouseListener(MouseListener listener);
   
   void removeMouseListener(MouseListener listener);
   
   int getSelectedIndex();
   
   void setFixedList(boolean fixedList);
   
   void reload();
   
}
