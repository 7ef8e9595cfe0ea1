/*
 * Runs a modal dialog in which the user picks which items of the given Macro to keep, marks items
 * as links, names the macro and confirms. ItemTableModel flattens the macro's top-level items and
 * their sub-items into one list of rows. Each sub-row records its parent's row index, and each row
 * records an ordinal shared with its group, which the table uses for striping. Tick and link flags
 * live only in the model rows until Ok. Ok rebuilds each ticked top-level item's sub-items from
 * the ticked sub-rows and replaces the macro's items with the result. Callers read isCancelled and
 * getMacro after the dialog closes.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.CheckBoxTableHeader;
import za.co.galdafen.oaf.components.text.RegexUppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.GaldaFen;

/**
 * The main UI for adding or editing an {@link Macro}.
 *
 */
@SuppressWarnings("serial")
public final class RecordMacroDialog extends JDialog
{
    /**
     * The model used for the items to be recorded.
     */
    public static final class ItemTableModel extends AbstractTableModel
    {
        /**
         * An Item row in the table.
         */
        private static final class TableItem
        {
            /**
             * Tick state shown in the select column; getSelectedItems keeps only ticked rows.
             */
            public boolean selected;
            /**
             * Link flag edited in the link column; it is copied onto the MacroItem only when
             * getSelectedItems runs.
             */
            public boolean isLinkedItem;
            /**
             * -1 marks a top-level row; any other value is the list index of the row's parent,
             * which select cascades and getSelectedItems match against.
             */
            public int parentRow;
            public MacroItem macroItem;

            public TableItem(boolean selected, MacroItem macroItem,
                    int parentRow, int ordinal)
            {
                this.selected = selected;
                this.macroItem = macroItem;
                this.parentRow = parentRow;
                this.ordinal = ordinal;
            }

            /**
             * Shared by a top-level row and all of its sub-rows, so the striping highlighter tints
             * whole groups rather than single rows.
             */
            private int ordinal;
        }

        /**
         * Column indexes; they must stay in step with the order of colNames and with the switch
         * cases below.
         */
        private static final int COLUMN_SELECT = 0;
        private static final int COLUMN_LINK = 1;
        private static final int COLUMN_CODE = 2;
        private static final int COLUMN_DESCRIPTION = 3;
        private static final int COLUMN_QUANTITY = 4;

        private static final String[] colNames =
        { " ", "L", "Code", "Item Description", "Qty" };

        /**
         * Null until setItems finds at least one item or addItem runs, so every method that loops
         * over it either checks for null or is reached only after that.
         */
        private ArrayList<TableItem> items;
        /**
         * Chooses which rows start ticked through getDefault; it must be set before setItems.
         */
        private int defaultType;

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass(int col)
        {
            // Select and link are Boolean so the table draws check boxes. Any other column below
            // quantity, meaning code or description, is String, and quantity is Double.
            switch (col)
            {
                case COLUMN_SELECT:
                    return Boolean.class;

                case COLUMN_LINK:
                    return Boolean.class;
            }
            return col < COLUMN_QUANTITY ? String.class : Double.class;
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(int col)
        {
            return colNames[col];
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.table.TableModel#getRowCount()
         */
        @Override
        public int getRowCount()
        {
            // An empty model reports zero rows rather than failing while items is still null.
            return items == null ? 0 : items.size();
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount()
        {
            return colNames.length;
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        @Override
        public Object getValueAt(int row, int col)
        {
            TableItem item = items.get(row);

            switch (col)
            {
                case COLUMN_SELECT:
                    return item.selected;

                case COLUMN_LINK:
                    return item.isLinkedItem;

                case COLUMN_CODE:
                    return item.macroItem.getCode();

                case COLUMN_DESCRIPTION:
                    return item.macroItem.getDescription();

                case COLUMN_QUANTITY:
                    return item.macroItem.getQuantity();
            }

            return null;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
         */
        @Override
        public boolean isCellEditable(int row, int col)
        {
            TableItem item = items.get(row);

            // A sub-row's tick can be changed only while its parent row is ticked, so a sub-item
            // cannot be chosen without its parent.
            if (COLUMN_SELECT == col)
            {
                // If it is a sub item, only allow if parent is selected
                if (item.parentRow > -1)
                {
                    TableItem parent = items.get(item.parentRow);
                    return parent.selected;
                }
                return true;
            }
            // Links may be toggled on any row; code, description and quantity are read-only here.
            if (COLUMN_LINK == col)
              return true;

            return false;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
         */
        @Override
        public void setValueAt(Object aValue, int row, int col)
        {
            // A null value counts as unticked. Only select and link edits are stored; other
            // columns are ignored.
            if (COLUMN_SELECT == col)
            {
                boolean set = aValue == null ? false : (Boolean) aValue;
                // Ticking or unticking a top-level row applies the same state to every row whose
                // parentRow equals this row. A full data-changed event follows so those sub-rows
                // repaint. Sub-row and link edits fire no event here.
                items.get(row).selected = set;
                // If selecting a parent, also select its sub items
                if (items.get(row).parentRow < 0)
                {
                    for (TableItem item : items)
                        if (item.parentRow == row)
                            item.selected = set;
                    fireTableDataChanged();
                }
            }
            else if (COLUMN_LINK == col)
                items.get(row).isLinkedItem =
                        aValue == null ? false : (Boolean) aValue;
        }

        /**
         * Gets the {@link MacroItem} for the row.
         * @param row The table row.
         * @return The macro item.
         */
        public MacroItem getRow(int row)
        {
            // Returns the underlying MacroItem, so changes made to it reach the macro saved on Ok.
            return items.get(row).macroItem;
        }

        /**
         * Fires a table update.
         */
        public void selectAll()
        {
            // Ticks every row, including sub-rows, whatever their parent's state; the event is
            // fired even when there are no rows.
            if (items != null)
                for (TableItem item : items)
                    item.selected = true;
            fireTableDataChanged();
        }

        /**
         * Fires a table update.
         */
        public void deselectAll()
        {
            if (items != null)
                for (TableItem item : items)
                    item.selected = false;
            fireTableDataChanged();
        }

        /**
         * Appends one row per top-level item, followed at once by one row per sub-item, so each
         * parent sits directly above its own sub-rows. Nothing happens when the macro has no
         * items.
         */
        public void setItems(Macro macro)
        {
            MacroItem[] macroItems = macro.getItems();
            if (macroItems != null && macroItems.length > 0)
            {
                if (items == null)
                    items = new ArrayList<>(macroItems.length);

                // parentRow counts up from -1 by one per appended row, so it equals the list index
                // of the row just added when the list starts empty. Example: parent A at row 0
                // with two sub-items at rows 1 and 2, then parent B at row 3, whose sub-items get
                // parentRow 3.
                int parentRow = -1;
                int ordinal = 0;
                for (MacroItem mi : macroItems)
                {
                    items.add(new TableItem(getDefault(mi), mi, -1, ordinal));
                    parentRow++;
                    // Captures the parent's row before the sub-item loop moves the counter on.
                    int index = parentRow;
                    for (MacroItem s : mi.getSubItems())
                    {
                        items.add(new TableItem(getDefault(s), s, index, ordinal));
                        parentRow++;
                    }
                    // Incremented once per top-level item, so parents and their sub-rows share
                    // ordinals 0, 1, 2 and so on.
                    ordinal++;
                }
            }
        }

        public void addItem(Macro macro)
        {
            // The picked macro becomes a single top-level row that starts ticked, with no sub-rows
            // and ordinal 0, so it gets the even-ordinal tint.
            MacroItem item =
                    MacroItem.createMacroItemFromMacro(macro);
            if (items == null)
                items = new ArrayList<>();

            items.add(new TableItem(true, item, -1, 0));
            fireTableDataChanged();
        }

        public MacroItem[] getSelectedItems()
        {
            // Builds the output from ticked top-level rows only. Ticked sub-rows reach the result
            // through their parent, and unticked parents drop their sub-rows.
            ArrayList<MacroItem> selected = new ArrayList<>();
            for (int r = 0; r < items.size(); r++)
            {
                TableItem si = items.get(r);
                // Only get primary macro items
                if (si.selected && si.parentRow < 0)
                {
                    // Clears the parent's existing sub-items first, so calling this twice, as the
                    // Ok handler does, yields the same sub-items rather than duplicates. This
                    // changes the MacroItem objects held by the rows.
                    si.macroItem.clearItems();
                    si.macroItem.setLinkedItem(si.isLinkedItem);
                    for (TableItem subItem : items)
                    {
                        // Matches on the parent's list index, so a sub-row is attached only to the
                        // row directly above its group.
                        if (subItem.parentRow == r && subItem.selected)
                        {
                            subItem.macroItem.setLinkedItem(subItem.isLinkedItem);
                            si.macroItem.addSubItem(subItem.macroItem);
                        }
                    }
                    selected.add(si.macroItem);
                }
            }

            MacroItem[] filtered = new MacroItem[selected.size()];
            selected.toArray(filtered);
            return filtered;
        }

        public boolean getDefault(MacroItem item)
        {
            // Decides a row's starting tick. TYPE_All ticks everything, the procedure type also
            // ticks modifiers, the medicines type ticks both acute and chronic medicines, and any
            // other default type ticks nothing.
            switch (defaultType)
            {
                case Macro.TYPE_All:
                    return true;
                case Macro.TYPE_MATERIALS:
                    if (item.getType() == MacroItem.Type.MATERIAL)
                        return true;
                    break;
                case Macro.TYPE_PROCEDURE:
                    if (item.getType() == MacroItem.Type.PROCEDURE)
                        return true;
                    if (item.getType() == MacroItem.Type.MODIFIER)
                        return true;
                    break;
                case Macro.TYPE_MEDICINES:
                    if (item.getType() == MacroItem.Type.ACUTE_MEDICINE)
                        return true;
                    if (item.getType() == MacroItem.Type.CHRONIC_MEDICINE)
                        return true;
                    break;
            }
            // Reached for an item that does not match the default type, and for an unknown default
            // type.
            return false;
        }

        public void setDefaultType(int defaultType)
        {
            this.defaultType = defaultType;
        }

        /**
         * Used by the striping highlighter to read a row's ordinal; the row index must be a model
         * index.
         */
        public TableItem getItem(int row)
        {
            return items.get(row);
        }
    }

    /**
     * The action for adding an existing macro to this new macro.
     */
    private final class AddAction extends AbstractAction
    {
        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Bound to F2 in the name field through that field's input and action maps.
            addMacro();
        }
    }

    private JPanel mainPanel;
    private JPanel northPanel;
    private JPanel namePanel;
    private JPanel linkedPanel;
    private JPanel footerPanel;
    private LinkIconCellRenderer linkIconCellRenderer;
    private JXHeader header;
    private JTextField nameText;
    private JScrollPane scrollPane;
    private JScrollPane warningScrollPane;
    private JXTable itemTable;
    private ItemTableModel tableModel;
    private JLabel linkedMacrosLabel;
    /**
     * The macro being edited. Its name and items are overwritten only when Ok passes validation.
     */
    private Macro macro;
    private static final String ADD = "add";
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Given to the table model when the model is first built, so the constructor assigns it before
     * initialize runs.
     */
    private int defaultType;

    /**
     * Indicates whether the user opted not to add the macro.
     */
    public boolean isCancelled = true;

    /**
     * Modal over the main frame. Both fields are set before initialize because building the table
     * reads them through getTableModel.
     */
    public RecordMacroDialog(Macro macro, int defaultType)
    {
        super(GaldaFen.getMainFrame(), true);
        this.macro = macro;
        this.defaultType = defaultType;
        initialize();
    }

    /**
     * This method initializes this
     *
     */
    private void initialize()
    {
        this.setTitle("Record Macro");
        this.setResizable(true);
        this.setContentPane(getMainPanel());
        // Packing first gives the dialog its size, so the centring call after it positions the
        // dialog correctly; the minimum size is applied afterwards.
        this.pack();
        this.setLocationRelativeTo(GaldaFen.getMainFrame());
        this.setMinimumSize(new Dimension(560, 260));
    }

    /**
     * This method initializes mainPanel
     *
     * @return JPanel
     */
    private JPanel getMainPanel()
    {
        if (mainPanel == null)
        {
            mainPanel = new JPanel();
            mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            mainPanel.setLayout(new BorderLayout());

            // The header and name row sit at the top, and the table, link warning and buttons fill
            // the rest.
            mainPanel.add(getNorthPanel(), BorderLayout.NORTH);
            mainPanel.add(getFooterPanel(), BorderLayout.CENTER);
        }
        return mainPanel;
    }

    /**
     * This method initializes northPanel
     *
     * @return JPanel
     */
    private JPanel getNorthPanel()
    {
        if (northPanel == null)
        {
            northPanel = new JPanel();
            northPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            northPanel.setLayout(new BorderLayout());

            northPanel.add(getHeader(), BorderLayout.NORTH);
            northPanel.add(getNamePanel(), BorderLayout.CENTER);

        }
        return northPanel;
    }

    /**
     * This method initializes header
     *
     * @return JXHeader
     */
    private JXHeader getHeader()
    {
        if (header == null)
        {
            header = new JXHeader();
            header.setTitle("Record Macro");
            header.setDescription("<HTML>This dialog is showing the items added to this bill so far."
                    + "<br>"
                    + "To record these items as a Macro they <u><i>must</i></u> first be <i>selected</i> by having a tick in the box to the far left of each item."
                    + "<br>"
                    + "Give your macro a <i>unique</i> and <i>memorable</i> name. Then press the <u>O</u>k button to save it."
                    + "</HTML>");
            header.setIcon(Application.getInstance().getIcon("images/rec.png"));
        }
        return header;
    }

    /**
     * This method initializes footerPanel
     *
     * @return JPanel
     */
    private JPanel getFooterPanel()
    {
        if (footerPanel == null)
        {
            footerPanel = new JPanel();
            footerPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
            footerPanel.setLayout(new BorderLayout());

            // Table on top, linked-macro warning below it, Ok and Cancel at the bottom.
            footerPanel.add(getScrollPane(), BorderLayout.NORTH);
            footerPanel.add(getLinkedPanel(), BorderLayout.CENTER);

            footerPanel.add(getButtonPanel(), BorderLayout.SOUTH);
        }
        return footerPanel;
    }

    /**
     * This method initializes linkedPanel
     *
     * @return JPanel
     */
    private JPanel getLinkedPanel()
    {
        if (linkedPanel == null)
        {
            linkedPanel = new JPanel();
            linkedPanel.setLayout(new BorderLayout());
            linkedPanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 3));
            linkedPanel.add(getWarningScrollPane(), BorderLayout.NORTH);
        }
        return linkedPanel;
    }

    /**
     * This method initializes warningScrollPane
     *
     * @return JScrollPane
     */
    private JScrollPane getWarningScrollPane()
    {
        if (warningScrollPane == null)
        {
            warningScrollPane = new JScrollPane();
            warningScrollPane.setViewportView(getLinkedMacros());
            // Width 0 leaves the width to the layout, and the height keeps about two lines of
            // warning text visible.
            warningScrollPane.setPreferredSize(new Dimension(0, 50));
            warningScrollPane.setBorder(null);
        }
        return warningScrollPane;
    }

    /**
     * This method initializes linkedMacros
     *
     * @return JLabel
     */
    private JLabel getLinkedMacros()
    {
        if (linkedMacrosLabel == null)
            linkedMacrosLabel = new JLabel();
        return linkedMacrosLabel;
    }

    /**
     * Updates the contents of the linked label.
     */
    private void updateLinkedMacrosLabel()
    {
        // Clears the warning icon and text when the selected row is not a link; the layout is
        // invalidated but, unlike the other overload, the dialog is not repacked.
        linkedMacrosLabel.setIcon(null);
        linkedMacrosLabel.setText(null);
        linkedMacrosLabel.invalidate();
        footerPanel.invalidate();
    }

    /**
     * Updates the contents of the linked label.
     *
     * @param item
     */
    private void updateLinkedMacrosLabel(MacroItem item)
    {
        if (item != null)
            try
            {
                // Looks up other macros linked by this item's code and type.
                Macro[] linkedMacros =
                        Macro.getMacrosByLink(item.getCode(), item.getType());
                // When no macro matches, the label text is set to this empty string and the icon
                // is cleared.
                String html = "";
                if (linkedMacros != null && linkedMacros.length > 0)
                {
                    linkedMacrosLabel.setIcon(Application.getInstance().getSmallIcon("warning.png"));
                    html =
                            "<HTML>The following macros are also linked to <b>"
                                    + item.getCode() + " "
                                    + item.getDescription()
                                    + "</b> :-<br>";
                    String names = "";
                    // Names are joined with commas into a line. Before a name is added to a
                    // non-empty line, the line's length plus that name's length is compared with
                    // 120. Above 120, the line is moved into html and a new line starts after a
                    // break. The tag markup counts toward the line length. Example: a line of 110
                    // characters and a 15-character name give 125, so that name starts a new line.
                    for (Macro macro : linkedMacros)
                    {
                        if (names.length() > 0)
                        {
                            if (names.length() + macro.getName().length() > 120)
                            {
                                html += names;
                                names = "<br>";
                                names += "<b><i>" + macro.getName() + "</i></b>";
                            }
                            else
                                names += ", <b><i>" + macro.getName() + "</i></b>";
                        }
                        else
                            names += "<b><i>" + macro.getName() + "</i></b>";
                    }
                    // The last, unflushed line is always appended before the closing tag.
                    html += names + "</HTML>";
                }
                else
                    linkedMacrosLabel.setIcon(null);
                linkedMacrosLabel.setText(html);
                linkedMacrosLabel.invalidate();
                footerPanel.invalidate();
                // Repacks so the dialog grows or shrinks to fit the warning text.
                pack();
            }
            catch (CacheException e)
            {
                // On a cache failure the label keeps its previous contents.
                GaldaFen.showException(e);
            }
    }

    /**
     * This method initializes namePanel
     *
     * @return JPanel
     */
    private JPanel getNamePanel()
    {
        if (namePanel == null)
        {
            namePanel = new JPanel();
            namePanel.setLayout(new BorderLayout());
            namePanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 3));
            JLabel label =
                    new JLabel(Application.getInstance().getTinyIcon("mail-attachment.png"));
            label.setText("<HTML>Adding this <b><i>link</i></b> to any <b><i>macro item</b></i> will cause the macro to be automatically <b><i>played</b></i> when the item is <i>added</i> to a bill."
                    + "</HTML>");
            namePanel.add(new JLabel("  Name: "), BorderLayout.WEST); //$NON-NLS-1$
            namePanel.add(getNameText(), BorderLayout.EAST);
            namePanel.add(label, BorderLayout.SOUTH);
        }
        return namePanel;
    }

    /**
     * This method initializes nameText
     *
     * @return JTextField
     */
    private JTextField getNameText()
    {
        if (nameText == null)
        {
            // 75 columns wide; 75 and a pattern matching a single quote or backslash are passed to
            // RegexUppercaseDocument.
            nameText = new JTextField(75);
            nameText.setDocument(new RegexUppercaseDocument(75, "['\\\\]"));

            ValidationComponentUtils.setInputHint(
                    nameText,
                    "<html>Press <b>F2</b> to add an existing macro to this macro.</html>");

            // F2 works only while the name field has focus, since the field's own input map is
            // used.
            nameText.getActionMap().put(ADD, new AddAction());
            nameText.getInputMap().put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), ADD);
        }
        return nameText;
    }

    /**
     * Open the macro search to add a macro.
     */
    protected final void addMacro()
    {
        MacroSearchDialog macroSearch =
                new MacroSearchDialog(
                        GaldaFen.getInstance().getApplicationFrame(),
                        "Add Macro");
        macroSearch.setVisible(true);
        // A null result adds nothing; otherwise the macro is appended as a ticked row.
        Macro add = macroSearch.getSelectedMacro();
        if (add != null)
            tableModel.addItem(add);
    }

    /**
     * This method initializes scrollPane
     *
     * @return JScrollPane
     */
    private JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getItemTable());
            scrollPane.setPreferredSize(new Dimension(0, 200));
        }
        return scrollPane;
    }

    /**
     * This method initializes cancelButton
     *
     * @return JButton
     */
    private JButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = new JButton("Cancel");
            cancelButton.setMnemonic(KeyEvent.VK_C);
            cancelButton.addActionListener(new java.awt.event.ActionListener()
            {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    // Leaves isCancelled true, so the caller treats a cancelled dialog the same as
                    // one that was never confirmed.
                    isCancelled = true;
                    RecordMacroDialog.this.dispose();
                }
            });
        }
        return cancelButton;
    }

    /**
     * This method initializes okButton
     *
     * @return JButton
     */
    private JButton getOkButton()
    {
        if (okButton == null)
        {
            okButton = new JButton("Ok");
            okButton.setMnemonic(KeyEvent.VK_O);
            okButton.setVerifyInputWhenFocusTarget(true);
            okButton.addActionListener(new java.awt.event.ActionListener()
            {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    okButtonActionPerformed(e);
                }
            });
        }
        return okButton;
    }

    /**
     * How to handle the <b>Ok</b> button press.
     *
     * @param e The action event
     */
    private void okButtonActionPerformed(ActionEvent e)
    {
        // Name checks run first, so an empty or duplicate name is reported even when no row is
        // ticked.
        if (!validateName())
            return;

        // Only ticked top-level rows count, so a macro whose rows are all unticked is rejected.
        if (tableModel.items == null || tableModel.items.size() == 0
                || tableModel.getSelectedItems().length == 0)
        {
            GaldaFen.showValidationError("Macro must contain <b>at least one</b> item.");
            return;
        }

        // Only after both checks pass is the macro changed. Its items are cleared and replaced by
        // the ticked top-level items, each carrying its ticked sub-items.
        macro.setName(nameText.getText().trim());
        macro.removeAllItems();
        MacroItem[] selectedItems = tableModel.getSelectedItems();
        for (MacroItem item : selectedItems)
            macro.addItem(item);

        // Set only on this successful path, so closing the window any other way leaves the dialog
        // cancelled.
        isCancelled = false;
        this.dispose();
    }

    /**
     * @return The {@link Macro} to be returned.
     */
    public Macro getMacro()
    {
        return macro;
    }

    /**
     * Validates the macro name.
     *
     * @return {@code True} on success, {@code false} otherwise
     */
    private boolean validateName()
    {
        String tmp = nameText.getText().trim();
        // The name is trimmed before the check, so a name of only spaces counts as empty.
        if (tmp.length() == 0)
        {
            GaldaFen.showValidationError("<b>Macro Name</b> must be entered");
            return false;
        }

        try
        {
            // Any existing macro with this name blocks saving, including the macro being edited if
            // it already uses the name.
            Macro newMacro = Macro.getMacro(tmp);
            if (newMacro != null)
            {
                GaldaFen.showValidationError("A Macro already exists with this name");
                return false;
            }
            return true;
        }
        catch (CacheException e)
        {
            // A cache failure is reported but returns true, so saving goes ahead without the
            // uniqueness check.
            GaldaFen.showException(e);
            return true;
        }
    }

    /**
     * This method initializes buttonPanel
     *
     * @return JPanel
     */
    private JPanel getButtonPanel()
    {
        if (buttonPanel == null)
        {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new ButtonAreaLayout());
            buttonPanel.add(getOkButton());
            buttonPanel.add(getCancelButton());
        }
        return buttonPanel;
    }

    /**
     * This method initializes itemTable
     *
     * @return JTable
     */
    private JTable getItemTable()
    {
        if (itemTable == null)
        {
            itemTable = new JXTable();
            itemTable.setModel(getTableModel());
            Icon icon = GaldaFen.getInstance().getTinyIcon("blank.png");
            // Check box given a blank icon for both normal and pressed states, used as the link
            // column's editor so that editing does not draw a tick.
            JCheckBox checkBox = new JCheckBox();
            checkBox.setPressedIcon(icon);
            checkBox.setIcon(icon);
            checkBox.setHideActionText(true);
            DefaultCellEditor checkBoxEditor = new DefaultCellEditor(checkBox);

            TableColumnModel columnModel = itemTable.getColumnModel();
            // The select column gets a check-box header renderer; fixed maximum widths keep the
            // narrow flag columns from growing.
            columnModel.getColumn(ItemTableModel.COLUMN_SELECT).setMaxWidth(20);
            columnModel.getColumn(ItemTableModel.COLUMN_SELECT).setResizable(false);
            columnModel.getColumn(ItemTableModel.COLUMN_SELECT).setHeaderRenderer(new CheckBoxTableHeader());

            columnModel.getColumn(ItemTableModel.COLUMN_LINK).setMaxWidth(20);
            columnModel.getColumn(ItemTableModel.COLUMN_LINK).setResizable(false);

            columnModel.getColumn(ItemTableModel.COLUMN_CODE).setMaxWidth(45);
            columnModel.getColumn(ItemTableModel.COLUMN_CODE).setResizable(false);

            columnModel.getColumn(ItemTableModel.COLUMN_DESCRIPTION).setMaxWidth(500);
            columnModel.getColumn(ItemTableModel.COLUMN_DESCRIPTION).setResizable(false);

            columnModel.getColumn(ItemTableModel.COLUMN_QUANTITY).setMaxWidth(55);
            columnModel.getColumn(ItemTableModel.COLUMN_QUANTITY).setResizable(false);

            columnModel.getColumn(ItemTableModel.COLUMN_LINK).setHeaderRenderer(getLinkIconCellRenderer());
            columnModel.getColumn(ItemTableModel.COLUMN_LINK).setCellEditor(checkBoxEditor);
            columnModel.getColumn(ItemTableModel.COLUMN_LINK).setCellRenderer(new DefaultTableCellRenderer()
            {
                /*
                 * (non-Javadoc)
                 *
                 * @see
                 * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
                 * (javax.swing.JTable, java.lang.Object, boolean, boolean, int,
                 * int)
                 */
                @Override
                public Component getTableCellRendererComponent(JTable table,
                        Object value, boolean isSelected, boolean hasFocus,
                        int row, int column)
                {
                    JLabel label =
                            (JLabel) super.getTableCellRendererComponent(table,
                                    value, isSelected, hasFocus, row, column);

                    // Reads the link flag from the model using the row index passed in, which
                    // equals the model row because sorting is turned off below.
                    if (tableModel.getValueAt(row, column) != null)
                    {
                        boolean isLinkedItem = (Boolean) tableModel.getValueAt(row, column);
                        label.setPreferredSize(new Dimension(20, 20));
                        label.setText("");
                        if (isLinkedItem)
                        {
                            MacroItem item = tableModel.getRow(row);
                            try
                            {
                                // Runs a lookup each time a linked cell is painted. A warning icon
                                // shows when other macros share this item's link, and a plain
                                // attachment icon when none do.
                                Macro[] linkedMacros =
                                        Macro.getMacrosByLink(
                                                item.getCode(),
                                                item.getType());
                                if (linkedMacros.length > 0)
                                    label.setIcon(Application.getInstance().getTinyIcon("warning-attachment.png"));
                                else
                                    label.setIcon(Application.getInstance().getTinyIcon("mail-attachment.png"));
                                return label;
                            }
                            catch (CacheException e)
                            {
                                // On a lookup failure the code falls through to paint the cell
                                // with no icon.
                                GaldaFen.showException(e);
                            }
                        }
                        label.setIcon(null);
                        return label;
                    }
                    // Not reached for the link column, whose values are always Boolean and so
                    // never null.
                    return null;
                }
            });
        }
        itemTable.setPreferredScrollableViewportSize(new Dimension(0, 100));
        // Sorting stays off so view rows match model rows, which the link renderer and the
        // property listener rely on when they pass view rows to the model.
        itemTable.setSortable(false);
        itemTable.getTableHeader().setReorderingAllowed(false);

        itemTable.addPropertyChangeListener(new PropertyChangeListener()
        {
            /*
             * (non-Javadoc)
             *
             * @see
             * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
             * )
             */
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Reacts when the table's editor changes or the swingx click property fires,
                // refreshing the warning for the selected row; nothing happens when no row is
                // selected.
                if ((evt.getPropertyName().equals("tableCellEditor") || evt.getPropertyName().equals("swingx.clicked")) && //$NON-NLS-1$ $NON-NLS-2$
                        evt.getSource() instanceof JXTable)
                {
                    JXTable table = (JXTable) evt.getSource();
                    if (table.getSelectedRow() > -1)
                    {
                        MacroItem item =
                                tableModel.getRow(table.getSelectedRow());
                        // The identity comparison works because boxing true always yields
                        // Boolean.TRUE; a false flag takes the clearing branch.
                        if (tableModel.getValueAt(
                                table.getSelectedRow(),
                                ItemTableModel.COLUMN_LINK) == Boolean.TRUE)
                        {
                            if (item != null)
                                updateLinkedMacrosLabel(item);
                        }
                        else
                            updateLinkedMacrosLabel();
                    }
                }
            }
        });
        HighlightPredicate predicate = new HighlightPredicate()
        {
            public boolean isHighlighted(Component component,
                    ComponentAdapter adapter)
            {
                ItemTableModel.TableItem item =
                        tableModel.getItem(itemTable.convertRowIndexToModel(adapter.row));
                // Even ordinals are tinted, so alternate macro groups, each with its sub-rows,
                // form bands. Example: ordinals 0 and 2 tinted, 1 plain.
                return item.ordinal % 2 == 0;
            }
        };
        // No foreground colour is given, so only the background is tinted; the tint is built from
        // blue and the value 15.
        ColorHighlighter highlighter =
                new ColorHighlighter(
                        predicate,
                        MesGraphicsUtils.makeTranslucent(Color.BLUE, 15),
                        null);

        itemTable.addHighlighter(highlighter);
        return itemTable;
    }

    /**
     * Gets the cell renderer for the link icon in the table header
     *
     * @return The {@link LinkIconCellRenderer}
     */
    private LinkIconCellRenderer getLinkIconCellRenderer()
    {
        if (linkIconCellRenderer == null)
        {
            linkIconCellRenderer = new LinkIconCellRenderer();
            // Created once and reused as the link column's header renderer.
            linkIconCellRenderer.setIcon();
            linkIconCellRenderer.setOpaque(false);
            linkIconCellRenderer.setVerticalAlignment(SwingConstants.TOP);
        }
        return linkIconCellRenderer;
    }

    /**
     * This method initializes tableModel
     *
     * @return ItemTableModel
     */
    private ItemTableModel getTableModel()
    {
        if (tableModel == null)
        {
            tableModel = new ItemTableModel();
            // The default type must be set before setItems, because setItems calls getDefault,
            // which reads it.
            tableModel.setDefaultType(defaultType);
            tableModel.setItems(macro);
        }
        return tableModel;
    }

}
