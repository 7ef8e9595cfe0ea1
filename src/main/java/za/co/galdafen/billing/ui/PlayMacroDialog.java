/*
 * Shows a modal dialog where the user picks a macro and chooses which of its items to add to the
 * given bill. The user picks the macro by typing its name, by lookup, or by an F3 search. A name
 * is resolved through validateName, which loads the macro and passes it to setMacro; setMacro
 * fills the checkbox table, updates the invalid-code note and selects the first row. Ok gathers
 * the ticked items and the overwrite flag; Cancel and Print only mark the dialog cancelled. The
 * public getters, isCancelled and the overWrite field give the outcome once the dialog has closed.
 * Components are built lazily by their getters, and all of them exist once the constructor
 * returns, because setMacro and validateName touch the name field, the model and the table
 * directly.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXHeader;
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
import za.co.galdafen.oaf.components.text.RegexUppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.PrintPreviewStep;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.reporting.MacroReport;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Holds the loaded macro, the outcome flags and the chosen items. It is final and package-private,
 * so only code in this package can open it.
 */
final class PlayMacroDialog extends JDialog {
	
	private JPanel mainPanel;
	private JPanel northPanel;
	private JPanel namePanel;
	private JPanel scrollPanel;
	private JPanel footerPanel;
	private JXHeader header;		
	private JTextField nameText;
	private JScrollPane scrollPane;
	private LinkIconCellRenderer linkIconCellRenderer;
	private EditingTable itemTable;
	private PlayMacroTableModel tableModel;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JButton deleteButton;
	private JButton printButton;
	private JCheckBox overWriteCheckBox;
	
	private Macro macro;
	/**
	 * Set to true only by Cancel and Print; closing the window with its frame button leaves it
	 * false and leaves selectedItems null.
	 */
	private boolean cancelled = false;
	/**
	 * Stays null until Ok passes validation; after that it holds the ticked items in table order,
	 * and may be an empty array.
	 */
	private MacroItem[] selectedItems;	
	/**
	 * Copied from the overwrite checkbox only when Ok succeeds; otherwise it keeps its default of
	 * false.
	 */
	public boolean overWrite;
	
	private final class FindAction extends AbstractAction {		
		public void actionPerformed(final ActionEvent e) {
			PlayMacroDialog.this.searchForMacro();
		}
	}

	private static final String FIND = "find";
	private Bill bill;
	private JLabel invalidCodeLabel;
	/**
	 * Shown under the table whenever the model reports disabled items, and cleared otherwise.
	 */
	private static final String INVALID_CODE_MESSAGE = " ** Code is not valid for the current billdate or procedure list";
	
	private static final boolean LINKED_MACRO = false;
		
	// ============================== Public ===================================
	
	public PlayMacroDialog(Bill bill) {
		// Modal and owned by the application frame, so showing the dialog blocks the caller until
		// dispose runs.
		super(Application.getInstance().getApplicationFrame(), true);
		this.bill = bill;
		initialize();		
	}
	
	// =============================

	private void initialize() {		
		setTitle("Play Macro");
		setResizable(true);
		setContentPane(getMainPanel());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Packing first gives the dialog its real size, so the centring on the frame that follows
		// uses that size.
		pack();
		setLocationRelativeTo(Application.getInstance().getApplicationFrame());
		setMinimumSize(new Dimension(560, 260));
	}
	// =============================
	
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getNorthPanel(), BorderLayout.NORTH);
			// The footer sits in CENTER, so when the dialog is resized the extra space goes to the
			// item table and not to the header.
			mainPanel.add(getFooterPanel(), BorderLayout.CENTER);
		}
		return mainPanel;
	}
	// =============================
	
	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout());
			northPanel.add(getHeader(), BorderLayout.NORTH);
			northPanel.add(getMacroNamePanel(), BorderLayout.CENTER);
		}
		return northPanel;
	}
	// =============================
	
	private JXHeader getHeader() {
		if (header == null) {
			header = new JXHeader();
			header.setTitle("Play Macro");
			header.setDescription("<HTML>Type the <b>name</b> of the macro you want to <b>play</b> then press <b>Enter</b>" +
			"<br>This will bring up the list of the items that belong to this macro" +
			"<br>Use the <i><b>tick box<b></i> (to the left of each item) to <b><i>select</b></i> the items to be <b><i>added</i></b> to the current bill " +
			"<br>When you are happy with your selection press the <b><u>O</u>k</b> button to update the bill.</HTML>");
			header.setIcon(Application.getInstance().getIcon("images/play.png"));
		}
		return header;
	}
	// =============================

	private JPanel getMacroNamePanel() {
		if (namePanel == null) {
			namePanel = new JPanel();
			namePanel.setLayout(new BorderLayout());
			namePanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 3));
			namePanel.add(new JLabel(" Name: "), BorderLayout.WEST);
			namePanel.add(getNameText(), BorderLayout.CENTER);
		}
		return namePanel;
	}
	// =============================
	
	private JPanel getFooterPanel() {
		if (footerPanel == null) {
			footerPanel = new JPanel();
			footerPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
			footerPanel.setLayout(new BorderLayout());
			footerPanel.add(getScrollPanel(), BorderLayout.CENTER);
			footerPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return footerPanel;
	}
	// =============================

	private JLabel getInvalidCodeLabel() {
		if (invalidCodeLabel == null) {
			invalidCodeLabel = new JLabel();
			// Alpha 100 on black gives the same dimmed text colour that the disabled-row
			// highlighter uses.
			invalidCodeLabel.setForeground(MesGraphicsUtils.makeTranslucent(Color.BLACK, 100));
		}
		return invalidCodeLabel;		
	}
	// =============================

	private void setMacro(Macro macro) {
		// Passing null clears everything: the name becomes empty and the model is given a null
		// macro.
		this.macro = macro;
		nameText.setText(macro == null ? "" : macro.getName());
		tableModel.setItems(macro, bill, false);
		// This must run after setItems, because it reads the disabled-item state of the items just
		// loaded.
		getInvalidCodeLabel().setText(tableModel.hasDisabledItems()? INVALID_CODE_MESSAGE : "");
		
		// The first row is selected only when the macro has items, so the space-bar toggle has a
		// row to act on at once.
		if (macro != null && macro.getItemCount() > 0) {
			//Select 1st row			
			itemTable.getSelectionModel().setSelectionInterval(0, 0);
		}
		
	}
	// =============================
	
	public Macro getMacro() {
		return macro;
	}
	// =============================
	
	private JTextField getNameText() {
		if (nameText == null) {
			nameText = new JTextField(50);
			// The document is built with a length of 75 and a pattern that matches an apostrophe
			// or a backslash.
			nameText.setDocument(new RegexUppercaseDocument(75, "['\\\\]"));
			nameText.setColumns(50);			
			ValidationComponentUtils.setInputHint(nameText, "<html>Press <b>F3</b> to search for a macro.</html>");			
			MacroLookup.createLookup(nameText, 360, 100);
			
			
			// Called with false, validateName returns true on every path, so focus is never held
			// in the field. The lookup and table reload still run when the name has changed.
			nameText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					return validateName(false);
				}				
			});
						
			// The F3 binding goes in the field's default input map, so it works only while the
			// name field has focus.
			nameText.getActionMap().put(FIND, new FindAction());
			nameText.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), FIND);			
		}		
		return nameText;
	}
	
	

	// =============================

	protected final void searchForMacro() {
		MacroSearchDialog dialog = new MacroSearchDialog(GaldaFen.getMainFrame(), "Search for a Macro");
		dialog.setVisible(true);
		// The choice is held locally; when the search is dismissed with no choice, the current
		// macro, table and name text keep their old contents.
		Macro selected = dialog.getSelectedMacro();
		if (selected != null) {
			nameText.setText(selected.getName());
			setMacro(selected);				
		}		
	}
	// =============================
	
	private JPanel getScrollPanel() {
		if (scrollPanel == null) {
			scrollPanel = new JPanel();
			scrollPanel.setLayout(new BorderLayout());
			scrollPanel.add(getScrollPane(), BorderLayout.CENTER);
			scrollPanel.add(getInvalidCodeLabel(), BorderLayout.SOUTH);
		}
		return scrollPanel;
	}
	// =============================
	
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();			
			scrollPane.setViewportView(getItemTable());			
		}		
		return scrollPane;
	}
	// =============================
	
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.setMnemonic(KeyEvent.VK_C);
			// With verification off, Cancel can be pressed while the name is blank or unknown,
			// without first running the lookup.
			cancelButton.setVerifyInputWhenFocusTarget(false);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelled = true;
					// Disposing ends the modal wait; selectedItems stays null after a cancel.
					dispose();
				}
			});
		}
		return cancelButton;
	}
	// =============================

	public boolean isCancelled() {
		return cancelled;
	}	
	// =============================
	
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("Ok");
			okButton.setMnemonic(KeyEvent.VK_O);
			// Moving focus to Ok runs the name field's verifier first, so a changed name is loaded
			// before the click handler reads the table.
			okButton.setVerifyInputWhenFocusTarget(true);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					okButtonActionPerformed(e);
				}
			});
		}
		return okButton;
	}
	// =============================
	
	private JButton getPrintButton() {
		if (printButton == null) {
			printButton = new JButton("Print");
			printButton.setMnemonic(KeyEvent.VK_P);
			printButton.setVerifyInputWhenFocusTarget(true);
			printButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					printButtonActionPerformed(e);
				}
			});
		}
		return printButton;
	}
	// =============================
	
	private void printButtonActionPerformed(ActionEvent e) {
		// Builds a report titled "Macro Report" and hands its preview to the main frame as a new
		// UI step, with the frame's current step passed in. The dialog is then marked cancelled,
		// so the caller adds nothing to the bill.
		MacroReport report = new MacroReport("Macro Report");		
		new JasperDocumentBuilder(report).buildDocument();		
		GaldaFen.getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(report, "Macros", GaldaFen.getMainFrame().getUiStep())); 
		cancelled = true;
		dispose();
	}
	// =============================
	
	private JCheckBox getOverWriteCheckBox() {
		if (overWriteCheckBox == null) {
			overWriteCheckBox = new JCheckBox("<HTML><b>Overwrite<br>Existing bill details</b></HTML>");
			overWriteCheckBox.setSelected(false);
		}
	
		return overWriteCheckBox;
	}
	// =============================
	
	private void okButtonActionPerformed(ActionEvent e) {
		// Validates with errors shown, so a blank or unknown name keeps the dialog open. Items are
		// collected by walking the model's items in order and keeping those whose selected flag is
		// set. For example, with three items and the first and third ticked, the array has length
		// 2 and holds those two items.
		if (validateName(true)) {
			ArrayList<MacroItem> list = new ArrayList<MacroItem>();
			// The model's item list is checked for null because no macro may have been loaded yet;
			// with no items the result is an empty array.
			if (tableModel.items !=null && tableModel.items.size() > 0) {
				for (PlayMacroTableModel.TableItem tableItem : tableModel.items) {
					if (tableItem.selected) {
						list.add(tableItem.macroItem);
					}
				}
			}
			
			overWrite = overWriteCheckBox.isSelected();
			selectedItems = new MacroItem[list.size()];
			list.toArray(selectedItems);
			// The dialog closes only on this path; on a validation failure it stays open with
			// focus back in the name field.
			dispose();
		}
	}
	// =============================
	
	public MacroItem[] getSelectedMacroItems() {
		return selectedItems;
	}
	// =============================
	
	private boolean validateName(boolean showErrors) {
		// The text is trimmed, so a name of only spaces counts as empty.
		String name = nameText.getText().trim();
		if (name.length() == 0) {
			if (showErrors) {
				Application.showValidationError(this, "<b>Macro Name</b> must be entered");
				nameText.requestFocus();			
				if (showErrors) {
					return false;
				}
			}
		} else {
			// The comparison is exact and case-sensitive. A lookup runs only when no macro is
			// loaded or the text differs from the loaded macro's name; otherwise the current table
			// and ticks are kept.
			if (macro == null || !macro.getName().equals(name)) {				
				try {
					// The result replaces the field even when it is null, so after an unknown name
					// the dialog holds no macro, but the table still shows the old items.
					macro = Macro.getMacro(name);
					
					if (macro == null) {
						// This error is shown whether or not showErrors is set. Only the return
						// value depends on the flag.
						Application.showValidationError(this, "Macro " + name + " does not exist.");
						nameText.requestFocus();						
						if (showErrors) {
							return false;
						}
					}
					if (macro != null) {
						setMacro(macro);
					}
				} catch (CacheException e) {
					LogUtils.logException(e);
					Application.showException(e);
				}
			}
		}
		return true;
	}
	// =============================
	
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			// The buttons are added in a fixed order: Ok, Cancel, Delete and Print, with the
			// overwrite checkbox last.
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
			buttonPanel.add(getDeleteButton());
			buttonPanel.add(getPrintButton());
			buttonPanel.add(getOverWriteCheckBox());			
		}
		return buttonPanel;
	}
	// =============================
	
	private JTable getItemTable() {
		if (itemTable == null) {
			itemTable = new EditingTable();
			itemTable.setModel(getTableModel());
			
			// Only the height matters here, a 160-pixel viewport; the width comes from the
			// dialog's layout.
			itemTable.setPreferredScrollableViewportSize(new Dimension(0, 160));
			itemTable.setRowSelectionAllowed(true);
			itemTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			TableColumnModel columnModel = itemTable.getColumnModel();
			
			// The select, link and code columns get fixed maximum widths and cannot be resized, so
			// the other columns take the spare width.
			columnModel.getColumn(PlayMacroTableModel.COLUMN_SELECT).setMaxWidth(20);
			columnModel.getColumn(PlayMacroTableModel.COLUMN_SELECT).setResizable(false);
			columnModel.getColumn(PlayMacroTableModel.COLUMN_SELECT).setHeaderRenderer(new CheckBoxTableHeader());

			columnModel.getColumn(PlayMacroTableModel.COLUMN_LINKED_ITEM).setMaxWidth(20);
			columnModel.getColumn(PlayMacroTableModel.COLUMN_LINKED_ITEM).setResizable(false);			
			columnModel.getColumn(PlayMacroTableModel.COLUMN_LINKED_ITEM).setHeaderRenderer(getLinkIconCellRenderer());			
			
			columnModel.getColumn(PlayMacroTableModel.COLUMN_CODE).setMaxWidth(45);
			columnModel.getColumn(PlayMacroTableModel.COLUMN_CODE).setResizable(false);
			
			columnModel.getColumn(PlayMacroTableModel.COLUMN_QUANTITY).setMaxWidth(55);
			columnModel.getColumn(PlayMacroTableModel.COLUMN_QUANTITY).setResizable(false);
			
			itemTable.setDefaultRenderer(JLabel.class, new IconCellRenderer());
			// With sorting and column reordering off, view rows and columns match the model. The
			// key listener and the renderers rely on this when they pass view indices straight to
			// the model.
			itemTable.setSortable(false);
			itemTable.getTableHeader().setReorderingAllowed(false);
						
			itemTable.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Space flips the select value of the selected row. This needs the model to
					// return a Boolean for the select column, or the cast fails.
					if ((e.getKeyCode() == KeyEvent.VK_SPACE) && (itemTable.getSelectedRow() > -1)) {
							getTableModel().setValueAt(!(Boolean)getTableModel().getValueAt(itemTable.getSelectedRow(), PlayMacroTableModel.COLUMN_SELECT), itemTable.getSelectedRow(), PlayMacroTableModel.COLUMN_SELECT);
					} else {
						super.keyPressed(e);
					}
				}
			});
			
			// The renderer builds a new checkbox for each cell. The checkbox is enabled from the
			// item's isEnabled flag and ticked from the cell value through fieldToBoolean.
			itemTable.getColumn(0).setCellRenderer(new TableCellRenderer() {				
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					JCheckBox checkBox = new JCheckBox();
					value = table.getValueAt(row, column);
					checkBox.setEnabled(tableModel.getItem(row).isEnabled);
					checkBox.setSelected(SQLUtils.fieldToBoolean(table.getValueAt(row, column)));
					checkBox.requestFocus();
					return checkBox;
				}				
			});		
			
			HighlightPredicate highlightPredicate = new HighlightPredicate() {			
				public boolean isHighlighted(Component component, ComponentAdapter adapter) {					
					// Rows are striped by the item's ordinal and not by row position: items with
					// ordinals 0, 2 and 4 get a light blue background, while 1 and 3 keep the
					// default.
					return (tableModel.getItem(itemTable.convertRowIndexToModel(adapter.row))).ordinal % 2 == 0;
				}
			};
			ColorHighlighter colorHighlighter = new ColorHighlighter(highlightPredicate, MesGraphicsUtils.makeTranslucent(Color.BLUE, 15), null);
			
			
			HighlightPredicate disabledPredicate = new HighlightPredicate() {			
				public boolean isHighlighted(Component component, ComponentAdapter adapter) {
					// Items that are not enabled get a dimmed foreground that matches the
					// invalid-code note. It is added after the striping, so both can apply to one
					// row.
					return !tableModel.getItem(adapter.row).isEnabled;
				}
			};
			ColorHighlighter disabledColorHighlighter = new ColorHighlighter(disabledPredicate, null, MesGraphicsUtils.makeTranslucent(Color.BLACK, 100));

			itemTable.addHighlighter(colorHighlighter);
			itemTable.addHighlighter(disabledColorHighlighter);
		}
		return itemTable;
	}	
	// =============================

	private LinkIconCellRenderer getLinkIconCellRenderer() {
			if (linkIconCellRenderer == null) {
				linkIconCellRenderer = new LinkIconCellRenderer();
				// The renderer is used as the link column's header, so it is set up once here and
				// shared.
				linkIconCellRenderer.setIcon();
				linkIconCellRenderer.setOpaque(false);
				linkIconCellRenderer.setVerticalAlignment(SwingConstants.TOP);
			}
			
			return linkIconCellRenderer;
	}
	// =============================
	
	private PlayMacroTableModel getTableModel() {
		// getItemTable is the first caller, so the field is set during construction, before
		// setMacro or okButtonActionPerformed read it directly.
		if (tableModel == null) {
			tableModel = new PlayMacroTableModel();
		}		
		return tableModel;
	}
	// =============================
	
	private JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete");
			deleteButton.setMnemonic(KeyEvent.VK_D);
			deleteButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					deleteButtonActionPerformed(e);
				}
			});
		}
		return deleteButton;
	}
	// =============================
	
	private void deleteButtonActionPerformed(ActionEvent e) {
		// With no macro loaded, Delete does nothing and no confirmation is shown.
		if (macro == null) {
			return;
		}
		int result = Application.showConfirmation("Are you sure you want to Delete this Macro?", "Delete Macro");
		
		// Only the OK answer deletes; any other answer leaves the macro and the table as they are.
		if (result == JOptionPane.OK_OPTION) {
			try {
				macro.delete();			
			} catch (CacheException ce) {
				Application.showException(ce);
			}
			// The macro is cleared even when delete threw, so the name field and the table are
			// emptied either way.
			macro = null;
			setMacro(macro);
		}
	}
	// =============================
	
}
