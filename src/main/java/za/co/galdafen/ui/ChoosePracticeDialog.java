/*
 * Shows a modal, non-resizable table of practice names from which the user picks one; the caller
 * opens the dialog and, once it has closed, reads getSelectedPractice. Double-click, Enter, Space
 * and the Ok button all go through tableItemChosen, which records the lead row's practice and
 * disposes the dialog. Cancel and the window's close button dispose without recording anything, so
 * the selection stays null.
 */
package za.co.galdafen.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.practice.Practice;

final class ChoosePracticeDialog extends JDialog {

	private static final String CHOOSE_ROW_ACTION = "chooseRow"; //$NON-NLS-1$
	/**
	 * Null until tableItemChosen succeeds; a cancelled or closed dialog leaves it null.
	 */
	private Practice selectedPractice;
	private PracticeTableModel tableModel;
	private JTable table;

	public ChoosePracticeDialog() {
		super();
		setModal(true);
		setTitle(Strings.getString("ChoosePractice")); //$NON-NLS-1$
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout(3, 3));
		((JPanel) getContentPane()).setBorder(new EmptyBorder(5, 5, 5, 5));
		table = new JTable(tableModel = new PracticeTableModel());
		table.setPreferredScrollableViewportSize(new Dimension(350, 100));
		// Plain Enter also passes focus out of the table; the listener does not consume the event,
		// so the Enter binding added below can still run.
		table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
					table.transferFocus();
				}
			}

		});

		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					tableItemChosen();
				}
			}
		});

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				tableItemChosen();
			}
		});
		// Putting the action in the ancestor map replaces the table's own Enter action (move to
		// the next row), so Enter and Space choose the row instead.
		InputMap map = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

		JScrollPane scroller = new JScrollPane(table);
		getContentPane().add(scroller, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		JButton button = new JButton(Strings.getString("Ok")); //$NON-NLS-1$
		button.setMnemonic(KeyEvent.VK_O);
		button.setDefaultCapable(true);
		button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				tableItemChosen();
			}
		});

		// As the default button, Ok also chooses a row when Enter is pressed while focus is
		// elsewhere in the dialog.
		getRootPane().setDefaultButton(button);
		buttonPanel.add(button);

		button = new JButton(Strings.getString("Cancel")); //$NON-NLS-1$
		button.setMnemonic(KeyEvent.VK_C);
		button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(button);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		refresh();

		pack();
		setLocationRelativeTo(null);
	}

	final void refresh() {
		tableModel.refresh();
	}

	/**
	 * Uses the lead index rather than the selected row; a negative lead means no row has been
	 * reached, so a validation message is shown and the dialog stays open.
	 */
	protected void tableItemChosen() {
		ListSelectionModel sel = table.getSelectionModel();
		int leadSelectionIndex = sel.getLeadSelectionIndex();
		if (leadSelectionIndex < 0) {
			GaldaFen.showValidationError(Strings.getString("ChoosePracticeDialog.SelectPractice")); //$NON-NLS-1$
			return;
		}
		selectedPractice = tableModel.getPractice(leadSelectionIndex);
		dispose();
	}

	/**
	 * Single-column model of practice names; after a refresh that succeeds, the last row is an
	 * unsaved new practice.
	 */
	private static class PracticeTableModel extends AbstractTableModel {

		private List<Practice> practices;
		private Practice newPractice;

		public PracticeTableModel() {
			super();
		}

		public Practice getPractice(int row) {
			// Returns null for a negative row or before the first refresh.
			return row >= 0 && practices != null ? practices.get(row) : null;
		}

		/**
		 * Rebuilds the list with the stored practices first, then a new practice named "New
		 * Practice" that copies address, telephone, admin telephone and fax from the first stored
		 * one. For example, two stored practices give three rows, and row 2 is the new one. On
		 * CacheException the error is shown, the list keeps only what was added before the
		 * failure, and listeners are still notified.
		 */
		final void refresh() {
			try {
				practices = new Vector<Practice>();
				practices.addAll(Arrays.asList(Practice.getPractices()));
				newPractice = Practice.createNewPractice();
				newPractice.setName("New Practice"); //$NON-NLS-1$
				if (practices.size() > 0) {
					Practice first = practices.get(0);
					newPractice.setAddress(first.getAddress());
					newPractice.setTelNumber(first.getTelNumber());
					newPractice.setAdminTelNumber(first.getAdminTelNumber());
					newPractice.setFax(first.getFax());
				}
				practices.add(newPractice);
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}
			fireTableDataChanged();
		}

		public int getColumnCount() {
			return 1;
		}

		public int getRowCount() {
			return practices == null ? 0 : practices.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return practices.get(rowIndex).getName();
		}

		@Override
		public String getColumnName(int column) {
			return Strings.getString("Practice"); //$NON-NLS-1$
		}
	}

	/**
	 * Meaningful once the modal dialog has closed; null when nothing was chosen.
	 */
	public Practice getSelectedPractice() {
		return selectedPractice;
	}

}
