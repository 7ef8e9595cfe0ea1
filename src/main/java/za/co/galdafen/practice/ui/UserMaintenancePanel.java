/*
 * Panel that lists a practice's users in an editable table backed by UsersTableModel and writes
 * every user back on commit.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.PasswordCellEditor;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.ui.UppercaseTextCellEditor;

public class UserMaintenancePanel extends JPanel
{
	private MesTable userTable;
	private UsersTableModel tableModel;

	public UserMaintenancePanel(Practice practice)
	{
		this.setLayout(new BorderLayout());

		TitledPanel panel = new TitledPanel("List of Users");
		this.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(3,3,3,3));

		tableModel = new UsersTableModel(practice);
		userTable = new MesTable(tableModel);

		UppercaseTextCellEditor cellEditor = new UppercaseTextCellEditor();
		cellEditor.setDocument(new UppercaseDocument(15));
		// Every String column is edited in uppercase, except column 2, the password column, which
		// gets its own editor just below.
		userTable.setDefaultEditor(String.class, cellEditor);
		userTable.getColumnModel().getColumn(2)
			.setCellEditor(new PasswordCellEditor());

		JScrollPane scroller = new JScrollPane(userTable);
		panel.add(scroller, BorderLayout.CENTER);
	}

	public boolean commitChanges()
	{
		// Writes users in table order and stops at the first failed write, reporting it and
		// returning false. Users written before the failure stay written.
		User[] users = tableModel.getUsers();
		for (int i = 0; i < users.length; i++)
		{
			try
			{
			    users[i].write();
			}
			catch (IOException ex)
			{
			    GaldaFen.showFatalException("Failed to Write User " +
			    	users[i].getFullName(), ex);
				return false;
			}
		}
		return true;
	}
}
