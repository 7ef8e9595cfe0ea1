/*
 * Modal dialog for picking one server row, either by mouse or keyboard on the table or by typing a
 * number that jumps to the matching row. The servers array is shared by the table model, the
 * selection listener and findByNumber; each row holds the number at index 0 and the name at index
 * 1. findByNumber's binary search needs the rows sorted by number compared as strings. The lazy
 * getters build the component tree once, starting from initialize through getMainPanel, and after
 * the dialog closes getSelection returns the chosen row or null.
 */
package za.co.galdafen.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

final class ChooseServerDialog extends JDialog {
	
	private static final String CHOOSE_ROW_ACTION = "chooseRow"; //$NON-NLS-1$
	
	/**
	 * Reads straight from the enclosing dialog's servers array, so rows appear in the array's
	 * order and the model keeps no copy.
	 */
	private final class ServerTableModel extends AbstractTableModel {

		private final String[] colNames = new String[]{
				"No.", "Name" //$NON-NLS-1$ //$NON-NLS-2$
		};
		
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			//there is only one class
			return String.class;
		}
		
		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}
		
		public int getRowCount() {
			return servers.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return servers[rowIndex][columnIndex];
		}

	}

	/**
	 * Set to the chosen servers row by tableItemChosen; Cancel resets it to null.
	 */
	private String[] selection;
	private JPanel mainPanel = null;
	private JPanel selectionPanel = null;
	private JTextField selNoText = null;
	private JTextField selNameText = null;
	private JScrollPane scrollPane = null;
	private JTable serverTable = null;
	private JPanel buttonPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private String servers[][];
	/**
	 * Kept in a field so findByNumber can detach it and reattach it around its own selection
	 * changes.
	 */
	private ListSelectionListener listListener;
	private AttributeComparator<String[], String> serverNoComparator;
	
	public ChooseServerDialog(JFrame mainFrame, String[][] servers) {
		super(mainFrame, "Choose an LDS Server", true); //$NON-NLS-1$
		this.servers = servers;
		initialize();
	}

	/**
	 * This method initializes this dialog
	 */
	private void initialize() {
		setResizable(false);
		setContentPane(getMainPanel());
		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		//bring the dialog to the front once it has been opened
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_OPENED) {
			// Deferring toFront with invokeLater runs it after the window-opened event has
			// finished dispatching.
			EventQueue.invokeLater(new Runnable() {
				
				public void run() {
					ChooseServerDialog.this.toFront();
				}
			});
		}
	}

	/**
	 * This method initializes mainPanel 
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout(3, 3));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mainPanel.add(getSelectionPanel(), BorderLayout.NORTH);
			mainPanel.add(getScrollPane(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	/**
	 * This method initializes scrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setFocusable(false);
			scrollPane.setViewportView(getServerTable());
		}
		return scrollPane;
	}

	/**
	 * This method initializes serverTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getServerTable() {
		if (serverTable == null) {
			serverTable = new JTable();
			serverTable.setModel(new ServerTableModel());
			serverTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			serverTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			serverTable.setPreferredScrollableViewportSize(new Dimension(200, 150));
			serverTable.setColumnSelectionAllowed(false);
			serverTable.setRowSelectionAllowed(true);
			serverTable.getTableHeader().setReorderingAllowed(false);
			serverTable.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					tableItemChosen();
				}
			});
			
			// Replacing the table's own Enter binding (move to the next row) and adding Space
			// makes both keys choose the selected row.
			InputMap map = serverTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			map.put(ks, CHOOSE_ROW_ACTION);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
			map.put(ks, CHOOSE_ROW_ACTION);
			
			// Plain Enter also passes focus on. Tab and Shift+Tab are consumed, so the table's
			// cell-to-cell Tab movement does not run and focus leaves the table forward or
			// backward instead. The modifier tests are exact, so Ctrl+Tab falls through to the
			// default handling.
			serverTable.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
						serverTable.transferFocus();
					} else if (e.getKeyCode() == KeyEvent.VK_TAB && e.getModifiers() == 0) {
						e.consume();
						serverTable.transferFocus();
					} else if (e.getKeyCode() == KeyEvent.VK_TAB && e.getModifiers() == InputEvent.SHIFT_MASK) {
						e.consume();
						serverTable.transferFocusBackward();
					}
				}
				
			});
			
			serverTable.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						tableItemChosen();
					}
				}
			});
			
			// On focus, the anchor and lead move to the selected row, or to row 0 when none is
			// selected, so arrow keys start from a known row.
			serverTable.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(FocusEvent e) {
					int row = serverTable.getSelectedRow();
					row = row < 0 ? 0 : row;
					serverTable.getSelectionModel().setAnchorSelectionIndex(row);
					serverTable.getSelectionModel().setLeadSelectionIndex(row);
				}
			});
			
			// Copies the selected row's number and name into the text fields. Writing the number
			// fires that field's document listener and so calls findByNumber, which detaches this
			// listener before changing the selection; that stops the two from calling each other
			// in a loop.
			serverTable.getSelectionModel().addListSelectionListener(listListener = new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					int row = serverTable.getSelectedRow();
					if (row >= 0) {
						selNoText.setText(servers[row][0]);
						selNameText.setText(servers[row][1]);
					}
				}
				
			});
			// Holds the number column at 30 pixels; AUTO_RESIZE_LAST_COLUMN gives the rest of the
			// width to the name column.
			TableColumn column = serverTable.getColumnModel().getColumn(0);
			column.setPreferredWidth(30);
			column.setMaxWidth(30);
			column.setResizable(false);
		}
		return serverTable;
	}

	/**
	 * Does nothing when no row is selected, so Enter, Space or a double-click with no selection
	 * leave the dialog open silently.
	 */
	private void tableItemChosen() {
		int row = serverTable.getSelectedRow();
		if (row >= 0) {
			selection = servers[row];
			dispose();
		}
	}

	/**
	 * This method initializes buttonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	/**
	 * This method initializes selectionPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getSelectionPanel() {
		if (selectionPanel == null) {
			selectionPanel = new JPanel();
			selectionPanel.setLayout(new BorderLayout(2, 2));
			selectionPanel.add(getSelNoText(), BorderLayout.WEST);
			selectionPanel.add(getSelNameText(), BorderLayout.CENTER);
		}
		return selectionPanel;
	}

	/**
	 * This method initializes selNoText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getSelNoText() {
		if (selNoText == null) {
			selNoText = new JTextField();
			selNoText.setColumns(3);
			// Every insert or removal in the number field reruns findByNumber with the field's
			// whole current text.
			selNoText.setDocument(new NumberDocument(2));
			selNoText.getDocument().addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
					findByNumber(selNoText.getText());
				}

				public void insertUpdate(DocumentEvent e) {
					findByNumber(selNoText.getText());
				}

				public void removeUpdate(DocumentEvent e) {
					findByNumber(selNoText.getText());
				}
			});
		}
		return selNoText;
	}
	
	/**
	 * Selects the row whose number equals the typed text or, on a miss, the row where the text
	 * would be inserted. A negative search result is decoded as an insertion point: -3 gives
	 * Math.abs(-3) - 1 = 2, so row 2 is selected. Numbers compare as strings, so "10" sorts before
	 * "9". When the insertion point equals servers.length, no row is selected, and the name field
	 * changes only on an exact match.
	 */
	private void findByNumber(String by) {
		if (serverNoComparator == null) {
			serverNoComparator = new AttributeComparator<String[], String>() {
	
				@Override
				public int compare(String[] item, String attr) {
					return item[0].compareTo(attr);
				}
				
			};
		}
		int pos = Utils.binarySearch(servers, by, serverNoComparator);
		if (pos < 0) {
			pos = Math.abs(pos) - 1;
		} else {
			selNameText.setText(servers[pos][1]);
		}
		if (pos < servers.length) {
			// The listener is removed while selecting because it would write back into the number
			// field, and a Swing document cannot be changed from inside its own document listener.
			serverTable.getSelectionModel().removeListSelectionListener(listListener);
			serverTable.getSelectionModel().setSelectionInterval(pos, pos);
			serverTable.getSelectionModel().addListSelectionListener(listListener);
		}
	}

	/**
	 * This method initializes selNameText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getSelNameText() {
		if (selNameText == null) {
			selNameText = new JTextField();
			selNameText.setDocument(new UppercaseDocument());
		}
		return selNameText;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("Ok"); //$NON-NLS-1$
			okButton.setMnemonic(KeyEvent.VK_O);
			okButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Unlike the keyboard and mouse paths, Ok reports a missing selection with a
					// validation message.
					int row = serverTable.getSelectedRow();
					if (row < 0) {
						GaldaFen.showValidationError(ChooseServerDialog.this, "Please select an item from the List."); //$NON-NLS-1$
					} else {
						tableItemChosen();
					}
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel"); //$NON-NLS-1$
			cancelButton.setMnemonic(KeyEvent.VK_C);
			cancelButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					selection = null;
					dispose();
				}
			});
		}
		return cancelButton;
	}
	
	/**
	 * Returns the servers row itself, with the number at index 0 and the name at index 1; null
	 * when no row was chosen.
	 */
	String[] getSelection() {
		return selection;
	}
}
