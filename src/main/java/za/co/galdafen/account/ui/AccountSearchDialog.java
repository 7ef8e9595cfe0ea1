/*
 * Modal account finder: five search panels each report a pick through an object-selection
 * listener, which fills the account-name panel, stores the pick as a candidate in selection (and,
 * for patient-based searches, in patientSelection) and moves focus to OK. Nothing is committed
 * until OK copies the candidates into account and patient and clears isCancelled; Cancel, Escape
 * and closing the window only dispose. Because the dialog is modal, setVisible(true) blocks the
 * caller until dispose, after which the caller reads isCancelled(), getAccount() and getPatient().
 * addCriteria can prefill a surname or membership number before the dialog is shown.
 */
package za.co.galdafen.account.ui;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.medicalaids.ui.ChooseDependantDialog;
import za.co.galdafen.medicalaids.ui.MembershipChooser;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ChoosePatientsDialog;
import za.co.galdafen.patient.ui.PatientsForAddress;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Dialog presented to allow searches for accounts using different criteria
 * 
 */
public class AccountSearchDialog extends JDialog implements KeyEventDispatcher {

	/**
	 * Candidate account from the latest pick on any panel; it becomes account only when OK is
	 * pressed.
	 */
	private Account selection;
	private Account account;

	/**
	 * Candidate patient from the patient, membership or address searches; the account-name and
	 * combo listeners do not touch it.
	 */
	private Patient patientSelection;
	private Patient patient;

	private PatientChoicePanel patientPanel;
	private MembershipChooser membershipPanel;
	private AccountNameChooserPanel accountPanel;
	private AddressChooser addressPanel;
	private AccountComboChooserPanel comboChooserPanel;

	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JPanel mainPanel;
	/**
	 * Starts true and only the OK handler sets it false, so every other way of closing reports a
	 * cancel.
	 */
	private boolean isCancelled = true;

	/**
	 * This is the default constructor
	 */
	public AccountSearchDialog() {
		// Modal and owned by the main frame, so setVisible(true) blocks until dispose is called.
		super(GaldaFen.getMainFrame(), "Find an Account", true);
		// Paired with the removal in processWindowEvent when the window closes.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(this);
		setResizable(false);
		// Builds every panel up front; the selection listeners dereference accountPanel,
		// patientPanel and okButton, so all of them exist before any user event can fire.
		setContentPane(getMainPanel());
		// pack must run before setLocationRelativeTo so that centring uses the real dialog size.
		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	/**
	 * This method initializes mainPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new VerticalLayout(5));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			// Add order sets the top-to-bottom order of the panels, with a 5 pixel gap from
			// VerticalLayout.
			mainPanel.add(getPatientPanel());
			mainPanel.add(getMembershipPanel());
			mainPanel.add(getAddressPanel());
			mainPanel.add(getAccountPanel());
			mainPanel.add(getAccountComboChooser());
			mainPanel.add(getButtonPanel());
		}
		return mainPanel;
	}

	public Account getAccount() {
		return account;
	}

	public Patient getPatient() {
		return patient;
	}

	/**
	 * This method initializes accountPanel
	 * 
	 * @return the account name chooser panel
	 */
	private AccountNameChooserPanel getAccountPanel() {
		if (accountPanel == null) {
			accountPanel = new AccountNameChooserPanel(null);
			accountPanel.setHighlight(0);
			accountPanel.setEditable(false);
			accountPanel
					.addObjectSelectionListener(new ObjectSelectionListener() {
						@Override
						public void objectSelected(ObjectSelectionEvent event) {
							// Writes account as well as selection; OK later reassigns account from
							// selection.
							account = (Account) event.getSelection();
							if (account != null) {
								accountPanel.setAccount(account);
								selection = account;
								// Deferred so that the focus request runs after the current
								// selection event has finished, leaving OK focused for the next
								// key press.
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										okButton.requestFocusInWindow();
									}
								});
							}
						}
					});
		}

		return accountPanel;
	}

	/**
	 * This method initializes patientPanel
	 * 
	 * @return the patient choice panel
	 */
	private PatientChoicePanel getPatientPanel() {
		if (patientPanel == null) {
			patientPanel = new PatientChoicePanel();
			patientPanel.setHighlight(0);
			patientPanel.setTitle("Find By Patient");
			patientPanel
					.addObjectSelectionListener(new ObjectSelectionListener() {
						@Override
						public void objectSelected(ObjectSelectionEvent event) {
							patientSelection = (Patient) event.getSelection();
							if (patientSelection != null) {
								// A patient pick resolves to that patient's account; only the
								// candidate is changed here, not account.
								accountPanel.setAccount(patientSelection
										.getAccount());
								selection = patientSelection.getAccount();
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										okButton.requestFocusInWindow();
									}
								});
							}
						}
					});
		}
		return patientPanel;
	}

	public AccountComboChooserPanel getAccountComboChooser() {
		if (comboChooserPanel == null) {
			comboChooserPanel = new AccountComboChooserPanel();
			comboChooserPanel.setHighlight(0);
			comboChooserPanel
					.addObjectSelectionListener(new ObjectSelectionListener() {
						@Override
						public void objectSelected(ObjectSelectionEvent event) {
							account = (Account) event.getSelection();
							if (account != null) {
								accountPanel.setAccount(account);
								selection = account;
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										okButton.requestFocusInWindow();
									}
								});
							}
						}
					});
		}
		return comboChooserPanel;
	}

	/**
	 * This method initializes membershipPanel
	 * 
	 * @return the medical aid membership chooser
	 */
	private MembershipChooser getMembershipPanel() {
		if (membershipPanel == null) {
			membershipPanel = new MembershipChooser();
			membershipPanel.setTitle("Find By Medical Aid Details");
			membershipPanel.setHighlight(0);
			membershipPanel
					.addObjectSelectionListener(new ObjectSelectionListener() {
						@Override
						public void objectSelected(ObjectSelectionEvent event) {
							// The membership chooser delivers either one MedicalAidMembership or
							// an Object[][] of matching rows; a selection of any other type is
							// ignored.
							if (event.getSelection() instanceof MedicalAidMembership) {
								MedicalAidMembership medicalAidDetails = (MedicalAidMembership) event
										.getSelection();
								if (medicalAidDetails != null) {
									// Asks which dependant on the membership is meant; the choice
									// is read as soon as setVisible returns, and a null choice
									// leaves every candidate as it was.
									ChooseDependantDialog dependantChooser = new ChooseDependantDialog(
											medicalAidDetails);
									dependantChooser.setVisible(true);
									Dependant dependant = dependantChooser
											.getSelection();
									if (dependant != null) {
										patientSelection = dependant
												.getPatient();
										patientPanel.setPatient(dependant
												.getPatient());
										accountPanel
												.setAccount(dependant
														.getPatient()
														.getAccount());
										selection = dependant.getPatient()
												.getAccount();
										SwingUtilities
												.invokeLater(new Runnable() {
													@Override
													public void run() {
														okButton.requestFocusInWindow();
													}
												});
									}
								}
							} else if (event.getSelection() instanceof Object[][]) {
								Object[][] valuePairs = (Object[][]) event
										.getSelection();
								if (valuePairs != null) {
									// The first element of each row is a patient key, converted
									// with SQLUtils.fieldToLong and then loaded; a load that
									// throws IOException is logged and its slot stays null.
									Patient patients[] = new Patient[valuePairs.length];
									for (int i = 0; i < valuePairs.length; i++) {
										try {
											patients[i] = Patient
													.getPatient(SQLUtils
															.fieldToLong(valuePairs[i][0]));
										} catch (IOException e) {
											LogUtils.logException(e);
										}
									}
									// Orders by surname with String.compareTo, which is
									// case-sensitive: "Za" sorts before "ab" because 'Z' (90) is
									// below 'a' (97).
									Arrays.sort(patients,
											new Comparator<Patient>() {
												@Override
												public int compare(
														Patient patient1,
														Patient patient2) {
													return patient1
															.getSurname()
															.compareTo(
																	patient2
																			.getSurname());
												}
											});
									ChoosePatientsDialog patientChooser = new ChoosePatientsDialog(
											patients);
									patientChooser.setVisible(true);

									// If no patient was selected, the candidates stay as they
									// were.
									if (patientChooser.getSelectedPatient() != null) {
										patientSelection = patientChooser
												.getSelectedPatient();
										patientPanel
												.setPatient(patientChooser
														.getSelectedPatient());
										accountPanel
												.setAccount(patientChooser
														.getSelectedPatient()
														.getAccount());
										selection = patientChooser
												.getSelectedPatient()
												.getAccount();
										SwingUtilities
												.invokeLater(new Runnable() {
													@Override
													public void run() {
														okButton.requestFocusInWindow();
													}
												});
									}
								}
							}
						}
					});
		}
		return membershipPanel;
	}

	/**
	 * This method initializes addressPanel
	 * 
	 * @return the address chooser
	 */
	private AddressChooser getAddressPanel() {
		if (addressPanel == null) {
			addressPanel = new AddressChooser();
			addressPanel.setTitle("Find By Address");
			addressPanel.setHighlight(0);
			addressPanel
					.addObjectSelectionListener(new ObjectSelectionListener() {
						@Override
						public void objectSelected(ObjectSelectionEvent event) {
							Address address = (Address) event.getSelection();
							if (address != null) {
								// The result is read straight after construction;
								// getSelectedAccount returns a Patient, and that patient's account
								// becomes the candidate.
								PatientsForAddress patients = new PatientsForAddress(
										address, true);
								if (patients.getSelectedAccount() != null) {
									patientSelection = patients
											.getSelectedAccount();
									patientPanel.setPatient(patients
											.getSelectedAccount());
									accountPanel.setAccount(patients
											.getSelectedAccount().getAccount());
									selection = patients.getSelectedAccount()
											.getAccount();
									SwingUtilities
											.invokeLater(new Runnable() {
												@Override
												public void run() {
													okButton.requestFocusInWindow();
												}
											});
								}
							}
						}
					});
		}
		return addressPanel;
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
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	/**
	 * This method initializes cancelButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.setMnemonic('c');
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Disposes without touching account or patient, so isCancelled stays true.
					dispose();
				}
			});
		}
		return cancelButton;
	}

	/**
	 * This method initializes okButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("Ok");
			okButton.setMnemonic('o');
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The only place where the candidates are committed and isCancelled is
					// cleared.
					account = selection;
					patient = patientSelection;
					isCancelled = false;
					dispose();
				}
			});
		}
		return okButton;
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Under JDialog's default hide-on-close, the title-bar close raises only CLOSING, while
		// dispose raises CLOSED, so both IDs must be checked for the dispatcher to be removed.
		if (e.getID() == WindowEvent.WINDOW_CLOSED
				|| e.getID() == WindowEvent.WINDOW_CLOSING) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.removeKeyEventDispatcher(this);
		}
		super.processWindowEvent(e);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// While registered, this dispatcher sees key events before any component does; an
		// unconsumed Escape press is consumed and closes the dialog as a cancel. Returning false
		// for every other key lets normal dispatch continue.
		boolean handled = false;
		if (e.getID() == KeyEvent.KEY_PRESSED && !e.isConsumed()) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				e.consume();
				handled = true;
				dispose();
			}
		}
		return handled;
	}

	/**
	 * Relies on the panels already built by the constructor; an unrecognised property is ignored.
	 * A surname is written into the patient panel's field and validated at once, while a
	 * membership number is only set.
	 */
	public void addCriteria(String property, String value) {
		if ("surname".equals(property)) {
			patientPanel.surnameText.setText(value);
			patientPanel.validateSurname();
		} else if ("membershipNo".equals(property)) {
			membershipPanel.setMembershipNo(value);
		}
	}

	public boolean isCancelled() {
		return isCancelled;
	}
}
