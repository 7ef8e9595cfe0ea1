/*
 * Swing action that prints a JTable scaled to page width, with a title header and a fixed footer.
 * The table and title come from a PrintableTableFactory that is queried on each print, so both can
 * change between runs. The table-and-title constructor wraps fixed values in such a factory.
 */
package za.co.galdafen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Action that prints a table.
 */
public final class PrintTableAction extends AbstractAction {

	PrintableTableFactory tableFactory;

	/**
	 * @param title
	 * @param table
	 */
	public PrintTableAction(final String title, final JTable table) {
		// The anonymous factory always returns the table and title passed in.
		this(new PrintableTableFactory() {
			public JTable getTable() {
				return table;
			}

			public String getPrintTitle() {
				return title;
			}
		});
	}

	/**
	 * Constructor
	 */
	public PrintTableAction(PrintableTableFactory tableFactory) {
		super();
		this.tableFactory = tableFactory;
		putValue(NAME, "Print Table");
		// Ctrl+P runs the action wherever its accelerator is bound.
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));
		putValue(MNEMONIC_KEY, new Integer('P'));

		// The path is resolved relative to this class's package; if the image is missing, the
		// action simply has no icon.
		URL iconUrl = getClass().getResource("images/printer24.png");
		if (iconUrl != null)
			putValue(SMALL_ICON, new ImageIcon(iconUrl));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
		// The title is used as a MessageFormat pattern, so it must be valid pattern text: braces
		// are format syntax and single quotes are consumed as quoting.
		MessageFormat header = new MessageFormat(tableFactory.getPrintTitle());
		MessageFormat footer = new MessageFormat("Printed by Medical EDI Services (PTY) Ltd.");

		try {
			// This overload shows the print dialog and blocks until printing ends or is cancelled;
			// a PrinterException is passed to GaldaFen.showException.
			tableFactory.getTable().print(JTable.PrintMode.FIT_WIDTH, header, footer);
		} catch (PrinterException e) {
			GaldaFen.showException(e);
		}
	}
}
