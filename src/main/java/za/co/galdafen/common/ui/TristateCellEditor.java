package za.co.galdafen.common.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeCellEditor;

import za.co.galdafen.oaf.components.TristateCheckBox;

/**
 * Editor that shows a TristateCheckBox in tables and trees; clicking the box stops editing at once
 * through the delegate's action listener.
 */
public class TristateCellEditor
    extends AbstractCellEditor
    implements TableCellEditor, TreeCellEditor
{
    protected JComponent editorComponent;
    protected EditorDelegate delegate;
    protected int clickCountToStart = 1;

    /**
     * Constructs a TristateCellEditor that uses a tristateCheckBox.
     *
     * @param tristateCheckBox tristateCheckBox
     */
    public TristateCellEditor(TristateCheckBox tristateCheckBox)
    {
        final TristateCheckBox checkBox = tristateCheckBox;

        editorComponent = tristateCheckBox;
        delegate = new EditorDelegate()
        {
            // Resets to NOT_SELECTED first, so a null value or one that is not a State leaves the
            // box unchecked.
            @Override
            public void setValue(Object value)
            {
                checkBox.setState(TristateCheckBox.State.NOT_SELECTED);
                if (value != null)
                {
                     if (value.equals(TristateCheckBox.State.SELECTED)) checkBox.setState(TristateCheckBox.State.SELECTED);
                     if (value.equals(TristateCheckBox.State.PARTIALY_SELECTED)) checkBox.setState(TristateCheckBox.State.PARTIALY_SELECTED);
                     if (value.equals(TristateCheckBox.State.NOT_SELECTED)) checkBox.setState(TristateCheckBox.State.NOT_SELECTED);
                }               
            }

            @Override
            public Object getCellEditorValue()
            {
                // The committed value comes from the box itself, not from the delegate's stored
                // value field.
                return checkBox.getState();
            }
        };
        tristateCheckBox.addActionListener(delegate);
    }

    /**
     * Specifies the number of clicks needed to start editing.
     *
     * @param count an int specifying the number of clicks needed to start editing 
     *
     * @see #getClickCountToStart 
     */
    public void setClickCountToStart(int count)
    {
        clickCountToStart = count;
    }

    /**
     * Returns the number of clicks needed to start editing.
     *
     * @return the number of clicks needed to start editing
     */
    public int getClickCountToStart()
    {
        return clickCountToStart;
    }

    /**
     * Returns the value of this cell.
     *
     * @return the value of this cell
     */
    public Object getCellEditorValue()
    {
        return delegate.getCellEditorValue();
    }

    /**
     * Returns true if <code>anEvent</code> is <b>not</b> a
     * <code>MouseEvent</code>.
     * Otherwise, it returns true if the necessary number of clicks have occurred.
     * 
     * @return true  if cell is ready for editing, false otherwise
     * 
     * @see #setClickCountToStart
     * @see #shouldSelectCell
     */
    public boolean isCellEditable(EventObject evt)
    {
        return delegate.isCellEditable(evt);
    }

    /**
     * Returns true to indicate that the editing cell may be selected.
     * 
     * @return true
     * 
     * @see #isCellEditable
     */
    public boolean shouldSelectCell(EventObject evt)
    {
        return delegate.shouldSelectCell(evt);
    }

    /**
     * Ends the editing of the cell.
     * 
     * @return true
     * 
     * @see #cancelCellEditing
     */
    public boolean stopCellEditing()
    {
        return delegate.stopCellEditing();
    }

    /**
     * Cancels the editing of the cell.
     */
    public void cancelCellEditing()
    {
        delegate.cancelCellEditing();
    }

    /**
     * Sets the element to display as the text for the component specified if a
     * <code>JTree</code>.
     *
     * @param tree the tree to display as text
     * @param value the component
     * @param isSelected true if the cell is to be rendered with selection highlighting
     * @param expanded true if the node is expanded
     * @param leaf true if the node is a leaf node
     * @param row an int specifying the node's display row, where 0 is the first row in the display
     */
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf,
        int row)
    {
        // Trees pass the converted text, which never equals a State, so a tree cell always opens
        // as NOT_SELECTED.
        String stringValue = tree.convertValueToText(value, isSelected, expanded, leaf, row, false);
        delegate.setValue(stringValue);
        return editorComponent;
    }

    /**
     * Sets an initial <code>value</code> for the editor.
     *
     * @param table the JTable that is asking the editor to edit
     * @param value the editor's initial value
     * @param isSelected true if the cell is to be rendered with highlighting
     * @param row the row and column of the cell being edited
     * @param column column
     * 
     * @return the component for editing
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        delegate.setValue(value);
        return editorComponent;
    }

    /**
     * The protected class EditorDelegate implements the CellEditorDelegate.
     *
     * The delegate class that handles all the  methods defined by the <code>CellEditor</code> interface.
     */
    protected class EditorDelegate
        implements ActionListener, ItemListener, Serializable
    {
        protected Object value;

        /**
         * Returns the value of the delegate's editor component.
         *
         * @return the current value
         */
        public Object getCellEditorValue()
        {
            return value;
        }

        /**
         * A method to set the current value for TristateCellEditor.
         *
         * @param value an Object to set the current value 
         */
        public void setValue(Object value)
        {
            this.value = value;
        }

        /**
         * Returns true if the given event triggers editing.
         */
        public boolean isCellEditable(EventObject anEvent)
        {
            // Mouse events must reach clickCountToStart clicks, which defaults to 1; keyboard and
            // other events start editing at once.
            if (anEvent instanceof MouseEvent)
            {
                return ((MouseEvent)anEvent).getClickCount() >= clickCountToStart;
            }
            return true;
        }

        /**
         * Returns true by default.
         *
         * @return true
         */
        public boolean shouldSelectCell(EventObject anEvent)
        {
            return true;
        }

        /**
         * Returns true by default.
         *
         * @return true
         */
        public boolean startCellEditing(EventObject anEvent)
        {
            return true;
        }

        /**
         * Ends editing.
         *
         * @return true
         */
        public boolean stopCellEditing()
        {
            // Listeners are told of the stop; they then read getCellEditorValue, which here
            // returns the box's current state.
            fireEditingStopped();
            return true;
        }

        /**
         * Cancels editing.
         */
        public void cancelCellEditing()
        {
            fireEditingCanceled();
        }

        /**
         * When an action is performed, editing is stopped.
         */
        public void actionPerformed(ActionEvent e)
        {
            // Goes through the outer editor so that an override of stopCellEditing in a subclass
            // still takes effect.
            TristateCellEditor.this.stopCellEditing();
        }

        /**
         * When an item's state changes, editing is stopped.
         */
        public void itemStateChanged(ItemEvent e)
        {
            TristateCellEditor.this.stopCellEditing();
        }
    }
}
