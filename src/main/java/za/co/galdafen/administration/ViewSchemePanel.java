package za.co.galdafen.administration;

import java.awt.FlowLayout;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.medicalaids.ui.FullOptionInfoPanel;
import za.co.galdafen.medicalaids.ui.SchemeLookup;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.ui.OptionLookup;
import za.co.galdafen.patient.ui.PlanLookup;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;

/**
 * Panel used to select an Option, and displays all relevant information about
 * the Scheme and the Option
 * 
 */
final class ViewSchemePanel extends JPanel {
	/**
	 * The Selection Panel
	 */
	private JPanel selectionPanel;

	/**
	 * The Scheme Text editor
	 */
	private JTextField schemeText;

	/**
	 * The Plan Text editor
	 */
	private JTextField planText;

	/**
	 * The Option Text editor
	 */
	private JTextField optionText;

	/**
	 * Plan Lookup
	 */
	private PlanLookup planLookup;

	/**
	 * Option Lookup
	 */
	private OptionLookup optionLookup;

	/**
	 * The Info Panel
	 */
	private FullOptionInfoPanel infoPanel = null;

	/**
	 * Keeps track of the Scheme for which the UI is to display the available
	 * Scheme and/or Option data
	 */
	private Scheme scheme;

	/**
	 * Keeps track of the Plan for which the UI is to display the available
	 * Scheme and/or Option data
	 */
	private Plan plan;

	/**
	 * Keeps track of the Option for which the UI is to display the available
	 * Scheme and/or Option data
	 */
	private Option option;

	/**
	 * Create a Scheme Panel for the Scheme associated with the specified
	 * Option.
	 * 
	 * <h3>Notes</h3>
	 * <ul>
	 * <li>If the specified Option is NULL, no Scheme information will be
	 * displayed. However, the user will still be able to select a Scheme.
	 * <li>If the specified Option is not NULL, then the panel will not display
	 * the Option selection UI.
	 * </ul>
	 * 
	 * @param option
	 *           The Option for which the Scheme Panel is to be displayed.
	 */
	public ViewSchemePanel(Option option) {
		this.option = option;
		initialize();
	}

	/**
	 * Initialise the Panel
	 */
	private void initialize() {
		setLayout(new VerticalLayout(2));
		setFocusCycleRoot(true);
		// Only this branch builds the text fields and their lookups. setScheme, setPlan and
		// activate use them, so those calls depend on the panel having been created with a null
		// Option.
		if (option == null) {
			add(getSelectionPanel());
		} else {
			plan = option.getPlan();
			scheme = option.getPlan().getScheme();
		}
		// The info panel must exist before it is given the Scheme and Option. With a null Option
		// it shows the Scheme only, or nothing while no Scheme is chosen.
		add(getInfoPanel());
		infoPanel.setScheme(scheme);
		infoPanel.setOption(option);
	}

	/**
	 * Get the Selection Panel
	 * 
	 * @return The Selection Panel
	 */
	private JPanel getSelectionPanel() {
		if (selectionPanel == null) {
			selectionPanel = new JPanel();
			selectionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
			selectionPanel.add(new FieldLabel("Scheme"));
			selectionPanel.add(getSchemeText());
			selectionPanel.add(new FieldLabel("Plan"));
			selectionPanel.add(getPlanText());
			selectionPanel.add(new FieldLabel("Option"));
			selectionPanel.add(getOptionText());
		}
		return selectionPanel;
	}

	/**
	 * Get the Info Panel
	 * 
	 * @return The Info Panel
	 */
	private FullOptionInfoPanel getInfoPanel() {
		if (infoPanel == null) {
			infoPanel = new FullOptionInfoPanel();
		}
		return infoPanel;
	}

	/**
	 * Get the Scheme Text editor
	 * 
	 * @return The Scheme Text editor
	 */
	private JTextField getSchemeText() {
		if (schemeText == null) {
			schemeText = new JTextField();
			schemeText.setColumns(20);
			schemeText.setDocument(new UppercaseDocument());
			SchemeLookup.attachSchemeLookup(schemeText, 0, 0, 166, 200);
			// While verify returns false, focus cannot leave the field, so an unknown name holds
			// the user in the Scheme field.
			schemeText.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent source) {
					return validateScheme();
				}
			});
		}
		return schemeText;
	}

	/**
	 * Validate the Scheme name
	 * 
	 * @return TRUE if the Scheme name was validated; otherwise FALSE
	 */
	private boolean validateScheme() {
		// get the scheme name
		String name = schemeText.getText().trim();

		// if the name is empty, then deselect the scheme
		if (name.length() == 0) {
			// A blank field is valid and clears the Scheme, which in turn clears the Plan and the
			// Option.
			setScheme(null);
			return true;
		}

		// scheme name is not empty
		Scheme scheme = null;
		// A cache failure is treated like an unknown name: the error is shown and focus stays in
		// the field.
		try {
			scheme = Scheme.getSchemeByName(name);
		} catch (CacheException e) {
			GaldaFen.showException(e);
			return false;
		}
		if (scheme == null) {
			GaldaFen.showValidationError("Scheme does not exist");
			return false;
		}
		setScheme(scheme);
		return true;
	}

	/**
	 * Method called to set the Scheme
	 * 
	 * @param scheme
	 *           The Scheme to activate
	 */
	public void setScheme(Scheme scheme) {
		// A null Scheme always counts as a change, so clearing resets the Plan and Option again
		// even when they are already empty. Re-entering the same Scheme keeps the typed Plan.
		boolean changed = (scheme == null || !scheme.equals(this.scheme));
		this.scheme = scheme;
		if (changed) {
			// The Plan lookup is narrowed to the new Scheme before the Plan is cleared.
			// setPlan(null) then also clears the Option.
			planLookup.setScheme(scheme);
			infoPanel.setScheme(scheme);
			planText.setText("");
			setPlan(null);
		}
	}

	/**
	 * Get the Plan Text editor
	 * 
	 * @return The Plan Text editor
	 */
	private JTextField getPlanText() {
		if (planText == null) {
			planText = new JTextField();
			planText.setColumns(20);
			planText.setDocument(new UppercaseDocument());
			planLookup = PlanLookup.attachPlanLookup(planText, 0, 0, 166, 200);
			planText.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent source) {
					return validatePlan();
				}
			});
		}
		return planText;
	}

	/**
	 * Validate the Plan name
	 * 
	 * @return TRUE if the Plan name was validated; otherwise FALSE
	 */
	private boolean validatePlan() {
		// get the plan name
		String name = planText.getText().trim();

		// if the name is empty, then deselect the plan
		if (name.length() == 0) {
			setPlan(null);
			return true;
		}

		// plan name is not empty
		Plan plan = (scheme == null) ? null : scheme.getPlanByName(name);
		// With no Scheme chosen, every Plan name is rejected because there is nowhere to look it
		// up.
		if (plan == null) {
			GaldaFen.showValidationError("Plan does not exist");
			return false;
		}
		setPlan(plan);
		return true;
	}

	/**
	 * Set the specified Plan
	 * 
	 * @param plan
	 *           The plan
	 */
	private void setPlan(Plan plan) {
		// This uses the same change rule as setScheme: null always resets the Option field, and an
		// equal Plan leaves it alone.
		boolean changed = (plan == null || !plan.equals(this.plan));
		this.plan = plan;
		if (changed) {
			optionLookup.setPlan(plan);
			optionText.setText("");
			setOption(null);
		}
	}

	/**
	 * Get the Option Text editor
	 * 
	 * @return The Option Text editor
	 */
	private JTextField getOptionText() {
		if (optionText == null) {
			optionText = new JTextField();
			optionText.setColumns(22);
			optionText.setDocument(new UppercaseDocument());
			optionLookup = OptionLookup.attachOptionLookup(optionText, 0, 0,
					180, 200);
			optionText.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent source) {
					return validateOption();
				}
			});
		}
		return optionText;
	}

	/**
	 * Validate the Option name
	 * 
	 * @return TRUE if the Option name was validated; otherwise FALSE
	 */
	private boolean validateOption() {
		// get the option name
		String name = optionText.getText().trim();

		// if the name is empty, then deselect the option
		if (name.length() == 0) {
			setOption(null);
			return true;
		}

		// option name is not empty
		Option option = (plan == null) ? null : plan.getOptionByName(name);
		// With no Plan chosen, every Option name is rejected.
		if (option == null) {
			GaldaFen.showValidationError("Option does not exist");
			return false;
		}
		setOption(option);
		return true;
	}

	/**
	 * Set the Option
	 * 
	 * @param option
	 *           The Option
	 */
	private void setOption(Option option) {
		boolean changed = (option == null || !option.equals(this.option));
		this.option = option;
		if (changed) {
			// Clearing the Option returns the info panel to Scheme-level information. A chosen
			// Option shows its own detail.
			if (option == null) {
				infoPanel.setScheme(scheme);
			} else {
				infoPanel.setOption(option);
			}
		}
	}

	/**
	 * Get the Scheme
	 * 
	 * @return The Scheme
	 */
	public Scheme getscheme() {
		return scheme;
	}

	/**
	 * Get the Option
	 * 
	 * @return The Option
	 */
	public Option getOption() {
		return option;
	}

	/**
	 * Method used to refresh the Scheme and Option information
	 */
	public void refresh() {
		// Both values are pushed again so that changes made elsewhere, such as in the Amend Scheme
		// dialog, are displayed.
		infoPanel.setScheme(scheme);
		infoPanel.setOption(option);
	}

	/**
	 * Method used by the flow controller to tell the UI component that is is
	 * now receiving the focus
	 */
	void activate() {
		// schemeText exists only when the panel was built without an Option. ViewSchemeStep calls
		// this only in that case.
		schemeText.requestFocus();
	}
}
