/*
 * Shows the items of a linked macro in a modal dialog over the application frame, so the user can
 * tick which ones to add to a bill or delete the macro. initialize builds the header, item table
 * and buttons first, which creates the PlayMacroTableModel, and only then loads the macro and bill
 * into it. Ok copies the ticked items and the overwrite choice into fields and closes. Cancel sets
 * the cancelled flag and closes. Delete removes the macro after a confirmation and reloads the
 * table with no macro. After the dialog closes, the caller reads isCancelled,
 * getSelectedMacroItems and overWrite.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.EditingTable;
import za.co.galdafen.oaf.components.table.CheckBoxTableHeader;
import za.co.galdafen.oaf.components.table.IconCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This class is a dialog which shows the items of a linked macro. It lets the user select which macro items to add
 * to the bill, or delete the macro.
 *
 */
@SuppressWarnings("serial")
public final class PlayLinkedMacroDialog extends JDialog {

	private JPanel mainPanel;

	private JXHeader header;

	private JScrollPane scrollPane;

	private JXTable itemTable;

	private PlayMacroTableModel tableModel;

	private JPanel buttonPanel;

	private JButton okButton;

	private JButton cancelButton;

	private JButton deleteButton;
	
	private JCheckBox overWriteCheckBox;

	private LinkIconCellRenderer linkIconCellRenderer;

	/**
	 * Must be non-null when the dialog is built, because the header shows its name. It is set to
	 * null after a successful delete.
	 */
	private Macro macro;

	/**
	 * Set only by Cancel; closing the window any other way leaves it false.
	 */
	private boolean cancelled = false;

	
	/**
	 * Stays null unless Ok was pressed. Pressing Ok with nothing ticked gives an empty array
	 * instead, so the caller can tell the two cases apart.
	 */
	private MacroItem[] selectedItems;

	private Bill bill;

	/**
	 * Copied from the check box only when Ok is pressed, so it stays false after Cancel, even
	 * though the box starts ticked.
	 */
	public boolean	overWrite;
	private JPanel scrollPanel;
	private JLabel invalidCodeLabel;
	
	private final static String INVALID_CODE_MESSAGE = " ** Code is not valid for the current billdate or procedure list";
	private final static boolean LINKED_MACRO = true;

	
	
	/**
	 * Constructor.
	 */
	public PlayLinkedMacroDialog(final Macro macro, final Bill bill) {
		// The dialog is modal, so the code that shows it blocks until one of the buttons disposes
		// it.
		super(Application.getInstance().getApplicationFrame(), true);
		this.macro = macro;
		this.bill  = bill;

		initialize();
	}

	/**
	 * This method initializes this.
	 */
	private void initialize() {
		setTitle("Play Linked Macro");
		setResizable(true);
		// The content pane must be built before setMacro, because building the item table is what
		// creates tableModel, and setMacro reads that field directly.
		setContentPane(getMainPanel());
		setMacro();
		pack();
		setLocationRelativeTo(Application.getInstance().getApplicationFrame());
		setMinimumSize(new Dimension(560, 260));
	}

	/**
	 * This method initializes mainPanel.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		// Places the header at the top, the table with its note in the centre, and the buttons at
		// the bottom. Each lazy getter builds its part only once.
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			mainPanel.setLayout(new BorderLayout(2, 2));
			mainPanel.add(getHeader(), BorderLayout.NORTH);
			mainPanel.add(getScrollPanel(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	/**
	 * Sets the macro.
	 */
	private void setMacro() {
		tableModel.setItems(macro, bill, LINKED_MACRO);
	     // The note under the table appears only when the model reports disabled items; otherwise
	     // the label is emptied, for example after a delete.
	     getInvalidCodeLabel().setText(tableModel.hasDisabledItems() ? INVALID_CODE_MESSAGE : "");
		// Selects the first row so Space can toggle it at once. When the macro is null after a
		// delete, this step is skipped.
		if (macro != null) {
			if (macro.getItemCount() > 0) {
				itemTable.getSelectionModel().setSelectionInterval(0, 0);
			}
		}
	}

	/**
	 * This method returns the macro represented by this component.
	 * 
	 * @return macro the macro shown in this component
	 */
	public Macro getMacro() {
		return macro;
	}

	/**
	 * This method initializes scrollPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getScrollPanel() {
		if (scrollPanel == null) {
			scrollPanel = new JPanel();
			scrollPanel.setLayout(new BorderLayout());
			scrollPanel.add(getScrollPane(), BorderLayout.CENTER);
			scrollPanel.add(getInvalidCodeLabel(), BorderLayout.SOUTH);
		}
		return scrollPanel;
	}

	/**
	 * This method initializes scrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getItemTable());
		}
		return scrollPane;
	}

	/**
	 * This method initializes invalidCodeLabel
	 * 
	 * @return JLabel
	 */
	private JLabel getInvalidCodeLabel() {
		if (invalidCodeLabel == null) {
			invalidCodeLabel = new JLabel();
			invalidCodeLabel.setForeground(MesGraphicsUtils.makeTranslucent(Color.BLACK, 100));
		}
		return invalidCodeLabel;
	}

	
	
	
	/**
	 * This method initializes cancelButton.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.setMnemonic(KeyEvent.VK_C);
			
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					// The flag is set before disposing so the caller can tell Cancel apart from
					// Ok.
					cancelled = true;
					dispose();
				}
			});
		}
		return cancelButton;
	}

	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * This method initializes okButton.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("Ok");
			okButton.setMnemonic(KeyEvent.VK_O);
			okButton.setVerifyInputWhenFocusTarget(true);
			okButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					okButtonActionPerformed(e);
				}
			});
		}
		return okButton;
	}
	
	private JCheckBox getOverWriteCheckBox() {
		if (overWriteCheckBox == null) {
			overWriteCheckBox = new JCheckBox("Over Write existing bill details");
			// Ticked by default, but its value is read only when Ok is pressed.
			overWriteCheckBox.setSelected(true);
		}
		return overWriteCheckBox;
	}

	/**
	 * This method performed an action when the ok button is selected
	 * 
	 * @param e
	 *            the event which occurred
	 */
	private void okButtonActionPerformed(final ActionEvent e) {

		// Collect all the macro items which are checked.

		ArrayList<MacroItem> lItems = new ArrayList<MacroItem>();

		// Walks the model's items in table order, so the returned array keeps the row order of the
		// ticked items.
		if (tableModel.items != null && tableModel.items.size() > 0) {

			for (PlayMacroTableModel.TableItem tableItem : tableModel.items) {
				if (tableItem.selected) {
					lItems.add(tableItem.macroItem);
				}
			}
		}
		overWrite = overWriteCheckBox.isSelected();
		selectedItems = new MacroItem[lItems.size()];
		lItems.toArray(selectedItems);
		dispose();
	}

	public MacroItem[] getSelectedMacroItems() {
		return selectedItems;
	}
	
	/**
	 * This method initializes buttonPanel.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
			buttonPanel.add(getDeleteButton());
			buttonPanel.add(getOverWriteCheckBox());
		}
		return buttonPanel;
	}

	/**
	 * This method initializes header.
	 * 
	 * @return org.jdesktop.swingx.JXHeader
	 */
	private JXHeader getHeader() {
		if (header == null) {
			header = new JXHeader();
			header.setTitle("Play Macro " + macro.getName());
			header.setDescription("<HTML><br>This dialog is showing because you have just added an item"
					+ " to the bill which has been <b><i>linked</i></b> to this macro."
					+ "<br>"
					+ "If you <b><i>do not want</i></b> to <i><b>add</i></b> any"
					+ " of the items shown below press the <b><u>C</u>ancel</b> button."
					+ "<br>"
					+ "<i>Otherwise</i> <b><i>select</b></i> the items you want to <b><i>add</b></i> to"
					+ " the bill by using the tick box to the left of each item."
					+ "<br>"
					+ "When you are happy with your selection press the <b><u>O</u>k</b>"
					+ " button to update the bill.</HTML>");
			header.setIcon(Application.getInstance().getIcon("images/play.png"));
		}
		return header;
	}

	/**
	 * This method initializes table component.
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getItemTable() {
		if (itemTable == null) {
			itemTable = new EditingTable();

			itemTable.setModel(getTableModel());
			
			TableColumnModel tcm = itemTable.getColumnModel();

			// The tick and link columns are fixed at 20 pixels, the code column at 45 and the
			// quantity column at 55, and the user cannot resize them.
			tcm.getColumn(PlayMacroTableModel.COLUMN_SELECT).setMaxWidth(20);
			tcm.getColumn(PlayMacroTableModel.COLUMN_SELECT).setResizable(false);
			tcm.getColumn(PlayMacroTableModel.COLUMN_SELECT).setHeaderRenderer(new CheckBoxTableHeader());

			tcm.getColumn(PlayMacroTableModel.COLUMN_LINKED_ITEM).setMaxWidth(20);
			tcm.getColumn(PlayMacroTableModel.COLUMN_LINKED_ITEM).setResizable(false);
			tcm.getColumn(PlayMacroTableModel.COLUMN_LINKED_ITEM).setHeaderRenderer(getLinkIconCellRenderer());

			tcm.getColumn(PlayMacroTableModel.COLUMN_CODE).setMaxWidth(45);
			tcm.getColumn(PlayMacroTableModel.COLUMN_CODE).setResizable(false);

			tcm.getColumn(PlayMacroTableModel.COLUMN_QUANTITY).setMaxWidth(55);
			tcm.getColumn(PlayMacroTableModel.COLUMN_QUANTITY).setResizable(false);

			itemTable.setDefaultRenderer(JLabel.class,
					new IconCellRenderer());

			itemTable.getTableHeader().setReorderingAllowed(false);
			// Sorting is off, so view and model row indexes are the same. The key listener, the
			// renderer and the disabled-row highlighter all pass view rows straight to the model.
			itemTable.setSortable(false);
			itemTable.getTableHeader().setReorderingAllowed(false);
			
			// Space toggles the check box of the selected row
			itemTable.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Space on a selected row flips that row's tick in the select column through
					// the model. The cell value is unboxed as a Boolean, so it must not be null.
					// Any other key goes to the default handling.
					if (e.getKeyCode() == KeyEvent.VK_SPACE && itemTable.getSelectedRow() > -1) {
						getTableModel().setValueAt(!(Boolean)getTableModel().getValueAt(itemTable.getSelectedRow(), PlayMacroTableModel.COLUMN_SELECT) , itemTable.getSelectedRow(), PlayMacroTableModel.COLUMN_SELECT);
					}
					else {
						super.keyPressed(e);
					}
				}
				});
			
			// Draws column 0 with a fresh check box on each paint. The box is disabled for items
			// the model marks as not enabled, and its tick comes from the cell value through
			// SQLUtils.fieldToBoolean.
			itemTable.getColumn(0).setCellRenderer(new TableCellRenderer() {

				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					JCheckBox box = null;
					value = table.getValueAt(row, column);

					box = new JCheckBox();
					box.setEnabled(tableModel.getItem(row).isEnabled);

					box.setSelected(SQLUtils.fieldToBoolean(table.getValueAt(row, column)));
					
					
					box.requestFocus();
					return box;

				}});
			
			HighlightPredicate rowHighlightPredicate = new HighlightPredicate() {
				
				@Override
				public boolean isHighlighted(final Component component, 
															final ComponentAdapter adapter) {
					final int rowIndex = itemTable.convertRowIndexToModel(adapter.row);
					// Shades a row light blue when its item's ordinal is even. Rows that share an
					// ordinal share a shade, so the stripes follow ordinals, not row positions.
					return tableModel.getItem(rowIndex).ordinal % 2 == 0;
				}
				
			};
			
			ColorHighlighter highlighter = new ColorHighlighter(rowHighlightPredicate, MesGraphicsUtils.makeTranslucent(Color.BLUE, 15), null);
			    
			 HighlightPredicate disabledHighlightPredicate = new HighlightPredicate() {
							
				@Override
				public boolean isHighlighted(final Component component, 
																	final ComponentAdapter adapter) {
					return !tableModel.getItem(adapter.row).isEnabled;
				}
							
				};
							  
			 // Disabled items are shown in a greyed foreground
			 ColorHighlighter highlighter1 = new ColorHighlighter(disabledHighlightPredicate, null, MesGraphicsUtils.makeTranslucent(Color.BLACK, 100));
			 
		
				// The blue highlighter changes only the background and the grey one only the
				// foreground, so a disabled row on an even ordinal shows both.
				itemTable.addHighlighter(highlighter);
				itemTable.addHighlighter(highlighter1);
		

		}
		return itemTable;
	}

	private LinkIconCellRenderer getLinkIconCellRenderer() {
		if (linkIconCellRenderer == null) {
			linkIconCellRenderer = new LinkIconCellRenderer();
			linkIconCellRenderer.setIcon();
			linkIconCellRenderer.setOpaque(false);
			linkIconCellRenderer.setVerticalAlignment(SwingConstants.TOP);
		}
		return linkIconCellRenderer;
	}

	private PlayMacroTableModel getTableModel() {
		// Created on first use by getItemTable. Elsewhere the field is read directly, which works
		// only once the table exists.
		if (tableModel == null) {
			tableModel = new PlayMacroTableModel();
		}
		return tableModel;
	}

	/**
	 * This method initializes deleteButton.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete");
			deleteButton.setMnemonic(KeyEvent.VK_D);

			deleteButton
					.addActionListener(new java.awt.event.ActionListener() {
						@Override
						public void actionPerformed(
								final java.awt.event.ActionEvent e) {
							deleteButtonActionPerformed(e);
						}
					});
		}
		return deleteButton;
	}

	private void deleteButtonActionPerformed(final ActionEvent e) {
		// After a delete the macro is null, so a second press does nothing.
		if (macro == null) {
			return;
		}
		if (Application.showConfirmation("Are you sure you want to Delete this Macro?", "Delete Macro")
				== JOptionPane.YES_OPTION) {

			// The macro is cleared and the table reloaded only if the delete succeeds. On a
			// CacheException the error is logged and shown, and the macro and its items stay in
			// the dialog.
			try {
				macro.delete();
				macro = null;
				setMacro();
			} catch (CacheException ex) {
				LogUtils.logException(ex);
				Application.showException(ex);
			}
		}

	}



}
