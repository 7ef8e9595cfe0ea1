/*
 * Supplies the table and the header title for PrintTableAction to print.
 */
package za.co.galdafen.ui;

import javax.swing.JTable;

public interface PrintableTableFactory {

	JTable getTable();
	
	String getPrintTitle();
}
