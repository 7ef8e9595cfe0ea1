package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.ChangableWCAClaim;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.medicalaids.WCASchemeChanger;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Dialog used to change the WCA Scheme of Patients.
 * 
 */
public class WCASchemeChangerDialog extends JDialog {
	/**
	 * The Scheme Selector
	 */
	private JComboBox wcaCombo;

	/**
	 * If scheme of single patient has to be changed.
	 */
	private Patient wcaPatient;

	/**
	 * If scheme of multiple Patients has to be changed.
	 */
	private Patient[] wcaPatientsArray;

	/**
	 * Create a WCA Scheme Changer for a single Patient and/or a set of Patients
	 * 
	 * @param parent
	 *           The parent frame
	 * @param wcaPatient
	 *           The patient whose scheme has to change (this can be NULL)
	 * @param wcaPatientsArray
	 *           The set of Patients whose scheme has to change (this can be
	 *           NULL)
	 */
	public WCASchemeChangerDialog(JFrame parent, Patient wcaPatient,
			Patient[] wcaPatientsArray) {
		// The dialog is modal, so showing it blocks the caller until it is disposed.
		super(parent, true);
		this.wcaPatient = wcaPatient;
		if (wcaPatientsArray == null) {
			this.wcaPatientsArray = null;
		} else {
			// The caller's array is copied, so later changes to it do not alter which Patients are
			// changed.
			this.wcaPatientsArray = new Patient[wcaPatientsArray.length];
			System.arraycopy(wcaPatientsArray, 0, this.wcaPatientsArray, 0,
					wcaPatientsArray.length);
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setUndecorated(true);
		TitledPanel contentPane = new TitledPanel("Choose New WCA Scheme");
		contentPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		contentPane.setLayout(new BorderLayout(2, 2));
		JPanel centre = new JPanel();
		centre.setLayout(new ColumnLayout(1));
		contentPane.add(centre, BorderLayout.CENTER);
		wcaCombo = new JComboBox(ChangableWCAClaim.getChangeableWCASchemes());
		centre.add(wcaCombo);
		JPanel buttonArea = new JPanel();
		buttonArea.setLayout(new ButtonAreaLayout());
		buttonArea.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		contentPane.add(buttonArea, BorderLayout.SOUTH);
		JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButtonActionPerformed(e);
			}
		});
		buttonArea.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('c');
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});
		buttonArea.add(cancelButton);
		setContentPane(contentPane);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Called when the user clicks on the <b>Cancel</b> button. All we do is
	 * dispose the dialog without doing anything else.
	 * 
	 * @param e
	 *           The ActionEvent that identifies the event.
	 */
	private void cancelButtonActionPerformed(ActionEvent e) {
		dispose();
	}

	/**
	 * Called when the user clicks on the <b>OK</b> button. We change the
	 * Patient details as prescribed and close the dialog.
	 * 
	 * @param e
	 *           Details describing the event.
	 */
	private void okButtonActionPerformed(ActionEvent e) {
		Scheme newScheme = null;
		try {
			// A cache failure is only logged. newScheme then stays null, nothing is changed and
			// the dialog stays open.
			newScheme = Scheme.getSchemeByName(wcaCombo.getSelectedItem()
					.toString());
		} catch (CacheException x) {
			LogUtils.logException(x);
		}
		if (newScheme != null) {
			Connection connection = null;

			try {
				connection = CacheManager.createConnection();
				// Auto-commit is off, so every Patient is changed in one transaction. Either all
				// changes commit, or all are rolled back on the first failure.
				connection.setAutoCommit(false);
				// The single Patient and the array may both be given, and both are processed. If
				// both are null, nothing is changed but success is still reported.
				if (wcaPatient != null) {
					WCASchemeChanger.changeScheme(connection, wcaPatient,
							newScheme);
				}
				if (wcaPatientsArray != null) {
					for (int i = 0; i < wcaPatientsArray.length; i++) {
						WCASchemeChanger.changeScheme(connection, wcaPatientsArray[i], newScheme);
					}
				}
				connection.commit();
				GaldaFen.showInformation("The WCA Option has been changed.",
						"Change WCA Option");

				// close the dialog
				dispose();
			} catch (ValidationException x) {
				// rollback the changes
				if (connection != null) {
					// A rollback failure is only logged, so the user still sees the validation
					// message.
					try {
						connection.rollback();
					} catch (SQLException x2) {
						LogUtils.logException(x2);
					}
				}

				GaldaFen.showValidationError(x.getMessage());
			} catch (Exception x) {
				// rollback the changes
				if (connection != null) {
					try {
						connection.rollback();
					} catch (SQLException x2) {
						LogUtils.logException(x2);
					}
				}
				GaldaFen.showException(x);
			} finally {
				// The connection is closed on every path, whether after a commit or after a
				// rollback.
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException x) {
						LogUtils.logException(x);
					}
				}
			}
		}
	}
}
