/*
 * Swing panel for entering a medical aid scheme, plan, option and membership number. It turns the
 * typed names into Scheme, Plan and Option objects and passes a found membership or query rows to
 * registered ObjectSelectionListeners. updateModelFromFields resolves the names in a cascade:
 * scheme first, then a plan within that scheme, then an option within that plan. A changed scheme
 * clears the plan, and a changed plan clears the option and may pick a default. The inner
 * Membership class tracks those changes and supplies the validation result, and all titles and
 * columns are drawn by one TitledBorder.
 */
package za.co.galdafen.medicalaids.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.ui.OptionLookup;
import za.co.galdafen.patient.ui.PlanLookup;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesUIConstants;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

public final class MembershipChooser extends DefaultValidatingPanel implements MesUIConstants {

	private JTextField schemeText;
	private JTextField planText;
	private JTextField optionText;
	private JTextField memberNoText;

	private SchemeLookup schemeLookup;
	private PlanLookup planLookup;
	private OptionLookup optionLookup;

	/**
	 * The resolved model, shared with the inner Membership class, the focus listener and the
	 * lookups; each stays null until its name resolves.
	 */
	private Scheme scheme;
	private Plan plan;
	private Option option;

	private String previousMemberNo;

	/**
	 * Validation bean reported under the name "membership". Its setters ignore their argument and
	 * read the matching text field directly.
	 */
	private class Membership {
		private boolean schemeChanged = false;
		private boolean planChanged = false;
		private boolean optionChanged = false;

		/**
		 * Each unresolved level adds its own warning. For example, a resolved scheme with a blank
		 * plan yields warnings for both plan and option, because setOption clears the option when
		 * there is no plan.
		 */
		public ValidationResult validate() {
			EntityValidationSupport v = new EntityValidationSupport(this, "membership");

			if (scheme == null) {
				v.addWarning("scheme", "Please enter a valid <b>Scheme</b>");
			}
			if (plan == null) {
				v.addWarning("plan", "Please enter a valid <b>Plan</b>");
			}

			if (option == null) {
				v.addWarning("option", "Please enter a valid <b>Option</b>");
			}

			return v.getResult();
		}

		public String getSchemeText() {
			return null;
		}

		public String getMemNumberText() {
			return null;
		}

		public String getOptionText() {
			return null;
		}

		public String getPlanText() {
			return null;
		}

		/**
		 * The flag is reset before the lookup, so calling this again with the same name reports no
		 * change. The check compares identity, so a change is flagged only when the lookup returns
		 * a different instance, including null after a known scheme.
		 */
		public void setScheme(String schemeText) {
			String s = MembershipChooser.this.schemeText.getText().trim();
			schemeChanged = false;
			try {
				Scheme currentScheme = Scheme.getSchemeByName(s);
				if (currentScheme != scheme) {
					scheme = currentScheme;
					schemeChanged = true;
				}
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}
		}

		/**
		 * With no scheme resolved, an existing plan is dropped and that counts as a change, so the
		 * caller then clears the option as well.
		 */
		public void setPlan(String planText) {
			String s = MembershipChooser.this.planText.getText().trim();
			planChanged = false;

			try {
				if (scheme != null) {
					Plan currentPlan = scheme.getPlanByName(s);
					if (currentPlan != plan) {
						plan = currentPlan;
						planChanged = true;
					}
				} else {
					if (plan != null) {
						plan = null;
						planChanged = true;
					}
				}
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}
		}

		/**
		 * Same pattern one level down: the option is looked up only within the current plan, and
		 * is cleared when there is no plan.
		 */
		public void setOption(String optionText) {
			String s = MembershipChooser.this.optionText.getText().trim();
			optionChanged = false;

			try {
				if (plan != null) {
					Option currentOption = plan.getOptionByName(s);
					if (currentOption != option) {
						option = currentOption;
						optionChanged = true;
					}
				} else {
					if (option != null) {
						option = null;
						optionChanged = true;
					}
				}
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}
		}

		public void setMemberShip(String memberShipText) {

		}

		public boolean getSchemeChanged() {
			return schemeChanged;
		}

		/**
		 * @return the scheme
		 */
		public Scheme getScheme() {
			return scheme;
		}

		/**
		 * @return the planChanged
		 */
		public boolean getPlanChanged() {
			return planChanged;
		}
	}

	private String previousScheme = "";
	private String previousPlan = "";
	private String previousOption = "";

	private Membership membership;
	/**
	 * Starts at 1 and is copied into the border by setHighlight.
	 */
	private int highlight = 1;
	private TitledBorder border;

	public MembershipChooser() {
		super();
		setOpaque(false);
		// Calls super directly so the overridden setBorder below does not wrap this border in
		// itself.
		super.setBorder(border = new TitledBorder(""));
		initialize();
	}

	/**
	 * A null border restores the titled border, and another TitledBorder replaces it. Any other
	 * border is placed inside the titled one; for example, the 3-pixel empty border from
	 * initialize becomes a CompoundBorder with the title outside it.
	 */
	@Override
	public void setBorder(Border border) {
		if (border == null) {
			border = this.border;
		} else {
			if (!(border instanceof TitledBorder)) {
				border = new CompoundBorder(this.border, border);
			}
		}
		super.setBorder(border);
	}

	public int getHighlight() {
		return highlight;
	}

	public void setHighlight(int highlight) {
		this.highlight = highlight;
		border.setHighlight(highlight);
	}

	public void addColumn(String column, int columnIndex) {
		border.addColumn(column, columnIndex);
	}

	public void addColumn(String column, int columnIndex, int width) {
		border.addColumn(column, columnIndex, width, -1);
	}

	public void addColumn(String column, int columnIndex, int width, int buttonIndex) {
		border.addColumn(column, columnIndex, width, buttonIndex);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public final String getTitle() {
		return border.getTitle();
	}

	public final void setTitle(String title) {
		border.setTitle(title);
	}

	public void addSpacer(int width) {
		border.addSpacer(width);
	}

	private void initialize() {
		// The twelve components are added in groups of three: the three labels, the three fields,
		// the membership label with two blanks, then the membership field with two blanks.
		setLayout(new ColumnLayout(3, 4, 1));
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		add(new FieldLabel(Strings.getString("MedicalAidScheme")));
		add(new FieldLabel(Strings.getString("Plan")));
		add(new FieldLabel(Strings.getString("Option")));
		add(getSchemeText());
		add(getPlanText());
		add(getOptionText());
		add(new FieldLabel(Strings.getString("MembershipNo")));
		add(new JLabel());
		add(new JLabel());
		add(getMemberNoText());
		add(new JLabel());
		add(new JLabel());

		// The scheme, plan and option keys are "membership." followed by the property names that
		// Membership.validate uses for its warnings, which ties each warning to its field.
		initializeValidatingComponent(schemeText, "membership.scheme", false);
		initializeValidatingComponent(planText, "membership.plan", false);
		initializeValidatingComponent(optionText, "membership.option", false);
		initializeValidatingComponent(memberNoText, "membership.number", false);

		// Created last; until then validateModel returns the superclass result.
		membership = new Membership();
	}

	/**
	 * Created on first call, and the scheme lookup popup is attached to the field at that time.
	 */
	private JTextField getSchemeText() {
		if (schemeText == null) {
			schemeText = new JTextField(25);
			schemeText.setDocument(new UppercaseDocument());
			schemeLookup = SchemeLookup.attachSchemeLookup(schemeText, 0, 0, 0, 250);
		}
		return schemeText;
	}

	private JTextField getMemberNoText() {
		if (memberNoText == null) {
			memberNoText = new JTextField(15);
			memberNoText.setDocument(new UppercaseDocument());
			memberNoText.putClientProperty("infotext", "memberNoInfoText");

			// On focus loss a search is chosen in this order of precedence. A resolved scheme plus
			// a number looks up that membership. A number alone runs the member query. With no
			// number, the option code is used, then the plan code, then the scheme code. If
			// nothing is entered, no search runs.
			memberNoText.addFocusListener(new FocusAdapter() {

				@Override
				public void focusLost(FocusEvent e) {
					super.focusLost(e);
					if (scheme != null && memberNoText.getText().trim().length() > 0) {
						searchScheme(memberNoText.getText().trim());
					} else if (memberNoText.getText().trim().length() > 0) {
						searchMember(memberNoText.getText().trim());
					} else if (option != null) {
						searchOption(option.getCode());
					} else if (plan != null) {
						searchPlan(plan.getCode());
					} else if (scheme != null) {
						searchScheme();
					}
				}
			});
		}
		return memberNoText;
	}

	private JTextField getPlanText() {
		if (planText == null) {
			planText = new JTextField(25);
			planText.putClientProperty("infotext", "planInfoText");
			planText.setDocument(new UppercaseDocument());
			// The scheme is still null when this runs; updateModelFromFields passes in the real
			// scheme once it changes.
			planLookup = PlanLookup.attachPlanLookup(planText, 0, 0, planText.getPreferredSize().width, 250);
			planLookup.setScheme(scheme);
		}
		return planText;
	}

	private JTextField getOptionText() {
		if (optionText == null) {
			optionText = new JTextField(25);
			optionText.setDocument(new UppercaseDocument());
			optionLookup = OptionLookup.attachOptionLookup(optionText, 0, 0, optionText.getPreferredSize().width, 250);
			optionLookup.setPlan(plan);
		}
		return optionText;
	}

	private void searchScheme(String memNo) {
		if (scheme != null) {
			try {
				MedicalAidMembership medicalAidMembership = MedicalAidMembership.getMedicalAidMembership(scheme, memNo);
				if (medicalAidMembership != null) {
					fireObjectSelected(medicalAidMembership);
				}
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}

		}
	}

	private void searchMember(String memNo) {
		// The query text comes from the named template, filled with the value converted by
		// SQLUtils.valueToParam; the other search methods follow the same pattern.
		executeSQL(za.co.galdafen.data.Strings.formatString("MembershipChooser.searchMember", SQLUtils.valueToParam(memNo)));
	}

	private void searchScheme() {
		executeSQL(za.co.galdafen.data.Strings.formatString("MembershipChooser.searchScheme", SQLUtils.valueToParam(scheme.getCode())));
	}

	private void searchOption(String option) {
		executeSQL(za.co.galdafen.data.Strings.formatString("MembershipChooser.searchOption", SQLUtils.valueToParam(option)));
	}

	private void searchPlan(String plan) {
		executeSQL(za.co.galdafen.data.Strings.formatString("MembershipChooser.searchPlan", SQLUtils.valueToParam(plan)));
	}

	/**
	 * A non-empty result is passed whole, as the Object[][] rows, to the listeners, and the method
	 * returns true. An empty result shows a message and returns false. A CacheException is only
	 * logged and also returns false.
	 */
	private boolean executeSQL(String InSql) {
		try {
			Object[][] InList = CacheManager.executeQuery(InSql);
			if (InList.length > 0) {
				fireObjectSelected(InList);
				return true;
			} else {
				GaldaFen.showInformation("No patients found for the medical aid details entered.", "No Patients Found");
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return false;
	}

	/**
	 * Writes the option's name into the field so that the later membership.setOption call in
	 * updateModelFromFields resolves the same option from the text.
	 */
	private void setOption(Option option) {
		this.option = option;
		optionLookup.find(option == null ? "" : option.getName());
		if (option == null) {
			optionText.setText("");
		} else {
			optionText.setText(option.getName());
		}
	}

	/**
	 * The scheme is looked up again from the text rather than taken from the field of the same
	 * name, which this local variable hides. A blank or unknown scheme sends focus back to the
	 * scheme field.
	 */
	protected void maNoTextActionPerformed(ActionEvent e) {
		String s = memberNoText.getText().trim();
		if (s.length() > 0) {
			String scheme = schemeText.getText().trim();

			if (scheme.length() == 0) {
				GaldaFen.showValidationError("A Scheme Name must be entered");
				schemeText.requestFocus();
			} else {
				try {
					Scheme currentScheme = Scheme.getSchemeByName(scheme);

					if (currentScheme != null) {

						MedicalAidMembership membership = MedicalAidMembership.getMedicalAidMembership(currentScheme, s);

						if (membership != null) {
							fireObjectSelected(membership);
						} else {
							GaldaFen.showValidationError("No matching Medical Aid Details were found.");
						}
					} else {
						GaldaFen.showValidationError("Unknown Scheme entered");
						schemeText.requestFocus();
					}
				} catch (CacheException ex) {
					GaldaFen.showException(ex);
				}
			}
		}
	}

	public void addObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.add(ObjectSelectionListener.class, listener);
	}

	public void removeObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.remove(ObjectSelectionListener.class, listener);
	}

	/**
	 * Listeners are stored as class/listener pairs and called from last to first. One event is
	 * created on first need and shared by every listener.
	 */
	private void fireObjectSelected(Object object) {
		Object[] listeners = listenerList.getListenerList();
		ObjectSelectionEvent selection = null;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ObjectSelectionListener.class) {
				if (selection == null) {
					selection = new ObjectSelectionEvent(this, object);
				}
				((ObjectSelectionListener) listeners[i + 1]).objectSelected(selection);
			}
		}
	}

	@Override
	public ValidationResult validateModel() {
		// Uses the superclass result while membership is null, before initialize has created it.
		return membership == null ? super.validateModel() : membership.validate();
	}

	/**
	 * The order of steps is required: each level reads the object resolved just before it, and the
	 * text written for a plan or option is resolved by the step that follows.
	 */
	public void updateModelFromFields() {

		membership.setScheme(schemeText.getText());

		if (membership.getSchemeChanged()) {
			plan = null;
			planLookup.setScheme(scheme);

			if (scheme != null) {

				// When the scheme has exactly one plan, its name is written to the field so the
				// setPlan below picks it. Otherwise the plan and option fields are both blanked.
				Plan[] plans = scheme.getPlans();
				if (plans.length == 1) {
					planText.setText(plans[0].getName());
				} else {
					planText.setText("");
					option = null;
					optionText.setText("");
				}
			} else {
				planText.setText("");
				optionText.setText("");
			}
		}

		membership.setPlan(planText.getText());

		if (membership.getPlanChanged()) {
			setOption(null);
			optionLookup.setPlan(plan);

			// The practice's default option for the plan takes precedence. Without one, a plan
			// that has exactly one option gets that option selected.
			Option defaultOption = Practice.getInstance().getOptionForPlan(plan);

			if (defaultOption == null) {
				if (plan != null) {
					Option[] options = plan.getOptions();
					if (options.length == 1) {
						setOption(options[0]);
					}
				} else {
					Option defOption = null;
				}
			} else {
				setOption(defaultOption);
			}
		}

		membership.setOption(optionText.getText());

		membership.setMemberShip(memberNoText.getText());
	}

	protected void updateFieldsFromModel() {
	}

	/**
	 * Only sets the text; a search runs later, when the field loses focus.
	 */
	public void setMembershipNo(String membershipNo) {
		memberNoText.setText(membershipNo);

	}
}
