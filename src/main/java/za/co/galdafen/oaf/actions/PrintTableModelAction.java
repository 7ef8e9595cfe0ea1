/*
 * Prints a JTable scaled to page width, with the title as header and the current date as footer;
 * the action stays disabled until setTable supplies a table.
 */
package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JTable;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.Utils;

/**
 * An action to handle printing of table model contents
 */
public class PrintTableModelAction extends AbstractAction {
	private JTable table;
	private String title;

	public PrintTableModelAction(String title) {
		putValue(NAME, Messages.getString("Print") + title); //$NON-NLS-1$
		putValue(SMALL_ICON, Application.getInstance().getSmallIcon("document-print.png")); //$NON-NLS-1$
		setEnabled(false);
		this.title = title;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		MessageFormat hdr;
		MessageFormat ft;
		// The title is parsed as a MessageFormat pattern, so braces or single quotes in it are
		// read as format syntax.
		hdr = title == null ? null : new MessageFormat(title);
		ft = new MessageFormat(Messages.getString("PrintTableModelAction.PrintedOn") + Utils.dateToShortString(new Date())); //$NON-NLS-1$
		try {
			table.print(JTable.PrintMode.FIT_WIDTH, hdr, ft);
		} catch (PrinterException e1) {
			Application.showException(e1);
		}
	}

	public void setTable(JTable table) {
		this.table = table;
		// Passing null detaches the table and disables the action again, so controls bound to it
		// cannot fire without a table.
		setEnabled(table != null);
	}
}
