/*
 * Shows the practice-wide settings as Swing controls and copies them between those controls and
 * the Practice singleton. The constructor gets the Practice instance, builds every control through
 * getters that create it on first call, then runs refresh to load the stored values. commitChanges
 * writes the values back in the same set of fields and returns true. Editors contributed by
 * plugins are collected once and receive the same refresh and commit passes after the built-in
 * controls. Three controls stay hidden until a key binding and a code prompt reveal them, and
 * listeners keep dependent checkboxes enabled only while their parent option is selected.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginRegistry;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.LineDocumentPrinter;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Package-private and final, so only code in this package creates it. The expected lifecycle is
 * construct (which loads values), then activate to move focus onto the first option, and later
 * commitChanges to push the edited values into the Practice object.
 */
final class PracticeOptionsPanel extends JPanel {

    /**
     * Key shared by the action map and the input map; the key binding only finds the action
     * because both entries use this same string.
     */
    private static final String EXPERT_MODE = "expert";

    /**
     * The singleton fetched once in the constructor; refresh reads from it, commitChanges writes
     * into it, and getPractice hands out the same reference.
     */
    private Practice practice;

    /**
     * Left column of general options; built once by getOptionsPanel.
     */
    private JPanel optionsPanel;
    private JCheckBox dispensingCheck;
    private JCheckBox onlineCheck;
    private JCheckBox billCapitationAsPrivateCheck;
    private JCheckBox patLiableOnAllRemittancesCheck;
    private JCheckBox defaultToFilingRefCheck;
    private JCheckBox onePatientPerAccountCheck;
    private JCheckBox scriptOnlyStockWarningsCheck;
    private JCheckBox dosageInstructionsInStockCheck;
    private JCheckBox shouldDefaultDoctorCheck;
    private JCheckBox printRegistrationFormCheck;
    private JCheckBox singlePageRegistrationFormCheck;
    /**
     * Set by getWaitCheck; its enabled state follows onlineCheck, both in the onlineCheck listener
     * and in refresh.
     */
    private JCheckBox waitCheck = null;
    /**
     * These three fields are created invisible by their getters and are only made visible by the
     * expert action in initialize; refresh and commitChanges still read and write them while
     * hidden.
     */
    private JCheckBox rateOverrideCheck = null;
    private JCheckBox disableStockCheckBox = null;
    private JCheckBox disableClaimSubmissionCheckBox = null;
    private JCheckBox overrideMAPriceCheck;
    private JCheckBox referingDoctorActiveCheck;
    private JCheckBox cpt4Check;
    private JCheckBox useAbbreviationsCheck;
    private JCheckBox defaultLanguageCheck;
    private JCheckBox overrideStatementNotesCheck;
    private JCheckBox showRepeatsOnScriptCheck;
    /**
     * Holds Option objects, not strings; commitChanges casts the selected item back to Option to
     * take its code.
     */
    private JComboBox defaultPrivateRateCombBox;
    private JCheckBox autoGenerateAccountNumbersCheck;
    private JCheckBox showZeroAmountsOnAccountStatementCheck;
    /**
     * Single zero Insets instance, created lazily and passed as the margin of most checkboxes so
     * they sit tightly in the stacked layout.
     */
    private Insets optionInsets;

    /**
     * East-column panel holding the prefix and WCA registration fields.
     */
    private JPanel registrationOptionsPanel;
    private JTextField prefixField;
    private JTextField wcaRegNoField;

    private JCheckBox printInvoicesCheck;
    private JCheckBox printLabelsCheck;
    private JCheckBox printSummaryLabelCheck;
    /**
     * The three copy-count fields start as null and get their text from their getters, then from
     * refresh.
     */
    private JTextField invoiceCopiesText = null;
    private JTextField statementCopiesText = null;
    private JTextField dispensingLabelsCopiesText = null;
    private JButton resetPrinterButton = null;
    private JPanel printingOptionsPanel = null;

    private JCheckBox printAccountLabelsCheck = null;
    private JCheckBox printReceiptsCheck = null;
    private JCheckBox printJournalSlipCheck = null;
    private JCheckBox useSlipPrinterCheck = null;
    /**
     * Controls whether six statement and after-billing checkboxes are enabled; see its listener
     * and the end of refresh.
     */
    private JCheckBox startPrintingWithoutPromptCheck;
    private JCheckBox outstandingBillsOnlyCheck;
    private JCheckBox allBillsCheck;
    private JCheckBox showFullPatientDetailsCheck;
    private JCheckBox showFullBillDetailCheck;
    private JCheckBox printScriptCheck;
    private JCheckBox emailInvoiceCheck;
    private JCheckBox backgroundLabelPrintingCheck;
    private JCheckBox reasonRequitedCheck;
    private JCheckBox validateOperatorCheckBox;
    /**
     * Holds the components of plugin editors; built once by loadExtensionOptions.
     */
    private JPanel pluginPanel;
    private JPanel defaultPrivateRatePanel;
    private JPanel interestPanel = null;
    private JTextField interestChargeGapText = null;
    private JCheckBox ignoreMAPaymentOnInvoiceTotals;
    private JCheckBox prescriptionsSizeCheck;
    private JCheckBox busyLabelWhenScheduledReportsNotCompletedCheck;
    private JTextField underPaymentAmountText = null;
    private JTextField overPaymentAmountText = null;

    /**
     * Plugin editors in the order the registry returned their extensions; refresh and
     * commitChanges walk this list after handling the built-in controls.
     */
    private Vector<PracticeOptionsEditor> editors = new Vector<PracticeOptionsEditor>();
    /**
     * Component that the next deferred focus request will target; written by selectComponent and
     * read later on the event thread.
     */
    private JComponent comp;
    private JPanel autoWriteOffPanel;

    /**
     * The order matters: initialize assigns every control field through the getters, and refresh
     * dereferences those fields, so calling refresh first would throw a NullPointerException.
     */
    public PracticeOptionsPanel() {
        practice = Practice.getInstance();
        initialize();
        refresh();
    }

    private void initialize() {
        // Border layout with 3-pixel gaps; the options column takes the centre and the printing,
        // registration and plugin panels take the east side.
        setLayout(new BorderLayout(3, 3));

        // Titled wrapper around the general options column.
        JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder("Options"));
        panel.setLayout(new VerticalLayout(false));

        panel.add(getOptionsPanel(), BorderLayout.CENTER);
        add(panel, BorderLayout.CENTER);

        // The east column stacks printing, then registrations, then plugin components, in this add
        // order.
        JPanel eastPanel = new JPanel();
        eastPanel.setLayout(new VerticalLayout(false));
        eastPanel.add(getPrintingOptionsPanel());
        eastPanel.add(getRegistrationOptionsPanel());
        eastPanel.add(loadExtensionOptions());
        add(eastPanel, BorderLayout.EAST);

        // Ctrl+Alt plus the numeric keypad plus key opens the code prompt that reveals the hidden
        // options.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
        // The action and binding are registered only when a keystroke was obtained.
        if (keyStroke != null) {
            AbstractAction expertAction = new AbstractAction("Expert Configuration") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // display input dialog to get admin code.
                    boolean askForCodeAgain = true;
                    boolean codeCorrect = false;
                    // Loops until the user enters a matching code or gives up; each wrong entry
                    // shows an error and asks again.
                    while (askForCodeAgain) {
                        String code = JOptionPane.showInputDialog(GaldaFen.getMainFrame(), "Please enter the SuperUser code", "Enter Code", JOptionPane.PLAIN_MESSAGE);
                        // A cancelled dialog returns null and an empty entry returns an empty
                        // string; both leave the method without changing any visibility.
                        if (code == null || code.length() == 0) {
                            return;
                        }
                        // The expected code is generated again on every attempt by
                        // Utils.generateAdminCode, and case is ignored in the comparison.
                        if (code.equalsIgnoreCase(Utils.generateAdminCode())) {
                            codeCorrect = true;
                            askForCodeAgain = false;
                        } else {
                            GaldaFen.showError("The Code you have entered is not valid.\nPlease phone GaldaFen support for the valid code");
                        }
                    }
                    if (codeCorrect) {
                        // The rate override box toggles, so a second successful unlock hides it
                        // again, while the stock and claim submission boxes are only ever set
                        // visible here and stay shown afterwards.
                        rateOverrideCheck.setVisible(!rateOverrideCheck.isVisible());
                        disableStockCheckBox.setVisible(true);
                        disableClaimSubmissionCheckBox.setVisible(true);
                    }
                }
            };
            // Because the binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, the shortcut fires
            // while focus is on this panel or any component inside it.
            getActionMap().put(EXPERT_MODE, expertAction);
            getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, EXPERT_MODE);
        }
    }

    /**
     * Asks the plugin framework for extensions of the core plugin's practiceOptionEditor extension
     * point and turns each into an editor and a component.
     */
    private JPanel loadExtensionOptions() {
        // Built once; later calls return the cached panel without loading the extensions again.
        if (pluginPanel == null) {
            pluginPanel = new JPanel();
            pluginPanel.setLayout(new VerticalLayout(false));

            PluginManager manager = GaldaFen.getInstance().getPluginManager();
            PluginRegistry registry = manager.getRegistry();
            // The extension point is looked up by plugin id and point id; every connected
            // extension is then processed in the order the registry gives.
            ExtensionPoint extPoint = registry.getExtensionPoint("za.co.galdafen.plugin.core", "practiceOptionEditor");
            Collection<Extension> exts = extPoint.getConnectedExtensions();
            for (Extension ext : exts) {
                // The "class" parameter names the editor class to instantiate; the "group"
                // parameter is read into a local when present.
                Parameter cl = ext.getParameter("class");
                Parameter gr = ext.getParameter("group");
                String group = null;
                JComponent comp = null;
                PracticeOptionsEditor editor = null;
                if (gr != null) {
                    group = gr.valueAsString();
                }
                // Uses the class loader of the plugin that declares the extension, so the editor
                // class resolves against that plugin's own classes.
                PluginClassLoader loader = manager.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
                if (cl != null) {
                    try {
                        // newInstance needs an accessible no-argument constructor; any exception
                        // during loading, creation or getComponent is shown to the user and the
                        // loop goes on with the next extension.
                        editor = (PracticeOptionsEditor) loader.loadClass(cl.valueAsString()).newInstance();
                        comp = editor.getComponent();
                    } catch (Exception e) {
                        GaldaFen.showException(e);
                    }
                }

                // The editor is kept whenever it was created, even if getComponent then threw and
                // comp stayed null, so such an editor still takes part in refresh and commit
                // without showing anything.
                if (editor != null) {
                    editors.add(editor);
                }

                // Only a non-null component is added to the panel; an extension with no "class"
                // parameter contributes neither editor nor component.
                if (comp != null) {
                    pluginPanel.add(comp);
                }
            }
        }
        return pluginPanel;

    }

    /**
     * Built once: two labelled fields added as label, field, label, field, under a titled border
     * with 3-pixel padding.
     */
    private JPanel getRegistrationOptionsPanel() {
        if (registrationOptionsPanel == null) {
            registrationOptionsPanel = new JPanel();
            registrationOptionsPanel.setLayout(new ColumnLayout(2));
            registrationOptionsPanel.setBorder(new CompoundBorder(new TitledBorder("Registrations"), BorderFactory.createEmptyBorder(3, 3, 3, 3)));

            // The prefix field is sized to 3 columns and its document is also constructed with 3.
            prefixField = new JTextField(3);
            prefixField.setDocument(new UppercaseDocument(3));

            wcaRegNoField = new JTextField(3);
            // The Java literal "\\\\" yields two backslash characters, which as a regular
            // expression matches one literal backslash; 25 is passed to the document alongside it.
            wcaRegNoField.setDocument(new MixedCaseRegexDocument(25, "\\\\"));
            // This replaces the 3 columns given to the constructor, so the field is laid out 20
            // columns wide.
            wcaRegNoField.setColumns(20);

            registrationOptionsPanel.add(new FieldLabel("Practice Prefix"));
            registrationOptionsPanel.add(prefixField);

            registrationOptionsPanel.add(new FieldLabel("WCA Registration No"));
            registrationOptionsPanel.add(wcaRegNoField);
        }

        return registrationOptionsPanel;
    }

    private JPanel getOptionsPanel() {
        // Built once; the add order below is the top-to-bottom display order of the options
        // column.
        if (optionsPanel == null) {
            optionsPanel = new JPanel();
            // Vertical stacking with no gap between rows.
            optionsPanel.setLayout(new VerticalLayout(0));
            optionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));

            optionsPanel.add(getDispensingCheck());
            optionsPanel.add(getOnlineCheck());
            optionsPanel.add(getWaitCheck());
            optionsPanel.add(getBillCapitationAsPrivateCheck());
            optionsPanel.add(getPatLiableOnAllRemittancesCheck());
            optionsPanel.add(getDefaultToFilingRef());
            optionsPanel.add(getOnePatientPerAccount());
            optionsPanel.add(getScriptOnlyStockWarningsCheck());
            optionsPanel.add(getDosageInstructionsInStockCheck());
            optionsPanel.add(getPrintRegistrationFormCheck());
            optionsPanel.add(getSinglePageRegistrationFormCheck());
            optionsPanel.add(getDefaultDoctorCheck());
            optionsPanel.add(getCPT4Check());
            optionsPanel.add(getReferringDoctorActive());
            optionsPanel.add(getUseAbbreviationsCheck());
            optionsPanel.add(getDefaultLanguageCheck());
            optionsPanel.add(getOverrideStatementNotes());
            optionsPanel.add(getShowRepeatsScriptsCheckBox());
            // From here on the rows are mixed: the combo panel, the interest-days panel, several
            // checkboxes, the hidden authorised panel and the auto write-off panel.
            optionsPanel.add(getDefaultPrivateRatePanel());
            optionsPanel.add(getInterestChargeGapText());
            optionsPanel.add(getIgnoreMAPaymentOnInvoiceTotals());
            optionsPanel.add(getPrescriptionsSizeCheck());
            optionsPanel.add(getReasonRequiredCheck());
            optionsPanel.add(getValidateOperatorCheckBox());
            optionsPanel.add(getOverrideMAPriceCheck());
            optionsPanel.add(getAutoGenerateAccNumbersCheck());
            optionsPanel.add(getShowZeroAmountsOnAccountStatementCheck());
            optionsPanel.add(getBusyLabelWhenScheduledReportsNotCompletedCheck());
            // The authorised panel is created fresh by this call; its three checkboxes start
            // hidden.
            optionsPanel.add(getAuthorised());
            optionsPanel.add(getAutoWriteOffPanel());
        }
        return optionsPanel;
    }

    private JPanel getPrintingOptionsPanel() {
        // Built once. Each control gets its own GridBagConstraints; position comes only from gridx
        // and gridy, not from the order of the add calls.
        if (printingOptionsPanel == null) {
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints211 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints311 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints411 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints511 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints611 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints43 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints1111 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();

            printingOptionsPanel = new JPanel();
            printingOptionsPanel.setLayout(new GridBagLayout());
            // The TitledBorder named in full here is the same za.co.galdafen.ui class that is
            // imported above.
            printingOptionsPanel.setBorder(new za.co.galdafen.ui.TitledBorder("Printing"));

            // Row 0 holds the dispensing labels check at column 0; gridBagConstraints3 places the
            // reset button at column 1, row 0, and has no anchor, so the button keeps the default
            // centre anchor.
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;

            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy = 1;
            gridBagConstraints2.anchor = GridBagConstraints.WEST;

            // gridBagConstraints12 is row 2 despite its name, holding the background label
            // printing check under the summary label check in row 1.
            gridBagConstraints12.gridx = 0;
            gridBagConstraints12.gridy = 2;
            gridBagConstraints12.anchor = GridBagConstraints.WEST;

            gridBagConstraints3.gridx = 1;
            gridBagConstraints3.gridy = 0;

            gridBagConstraints4.gridx = 0;
            gridBagConstraints4.gridy = 3;
            gridBagConstraints4.anchor = GridBagConstraints.WEST;

            // Rows 4 to 6 are label and field pairs: the label text sits at column 0 and the
            // copies field at column 1, for example row 4 pairs "Copies of Invoice after billing:"
            // with the invoice copies field.
            gridBagConstraints5.gridx = 1;
            gridBagConstraints5.gridy = 4;
            gridBagConstraints5.anchor = GridBagConstraints.WEST;

            gridBagConstraints6.gridx = 0;
            gridBagConstraints6.gridy = 4;
            gridBagConstraints6.anchor = GridBagConstraints.WEST;

            gridBagConstraints111.gridx = 1;
            gridBagConstraints111.gridy = 5;
            gridBagConstraints111.anchor = GridBagConstraints.WEST;

            gridBagConstraints211.gridx = 0;
            gridBagConstraints211.gridy = 5;
            gridBagConstraints211.anchor = GridBagConstraints.WEST;

            gridBagConstraints311.gridx = 1;
            gridBagConstraints311.gridy = 6;
            gridBagConstraints311.anchor = GridBagConstraints.WEST;

            gridBagConstraints411.gridx = 0;
            gridBagConstraints411.gridy = 6;
            gridBagConstraints411.anchor = GridBagConstraints.WEST;

            // Row 7 puts the receipts check at column 0 and the slip printer check beside it at
            // column 1.
            gridBagConstraints511.gridx = 0;
            gridBagConstraints511.gridy = 7;
            gridBagConstraints511.anchor = GridBagConstraints.WEST;

            gridBagConstraints611.gridx = 1;
            gridBagConstraints611.gridy = 7;
            gridBagConstraints611.anchor = GridBagConstraints.WEST;

            // Rows 8 to 16 each hold one left-aligned checkbox in column 0.
            gridBagConstraints23.gridx = 0;
            gridBagConstraints23.gridy = 8;
            gridBagConstraints23.anchor = GridBagConstraints.WEST;

            gridBagConstraints33.gridx = 0;
            gridBagConstraints33.gridy = 9;
            gridBagConstraints33.anchor = GridBagConstraints.WEST;

            gridBagConstraints43.gridx = 0;
            gridBagConstraints43.gridy = 10;
            gridBagConstraints43.anchor = GridBagConstraints.WEST;

            gridBagConstraints7.gridx = 0;
            gridBagConstraints7.gridy = 11;
            gridBagConstraints7.anchor = GridBagConstraints.WEST;

            gridBagConstraints1111.gridx = 0;
            gridBagConstraints1111.gridy = 12;
            gridBagConstraints1111.anchor = GridBagConstraints.WEST;

            gridBagConstraints10.gridx = 0;
            gridBagConstraints10.gridy = 13;
            gridBagConstraints10.anchor = GridBagConstraints.WEST;

            gridBagConstraints11.gridx = 0;
            gridBagConstraints11.gridy = 14;
            gridBagConstraints11.anchor = GridBagConstraints.WEST;
            gridBagConstraints22.gridx = 0;
            gridBagConstraints22.gridy = 15;
            gridBagConstraints22.anchor = GridBagConstraints.WEST;
            gridBagConstraints8.gridx = 0;
            gridBagConstraints8.gridy = 16;
            gridBagConstraints8.anchor = GridBagConstraints.WEST;
            // Adds happen in an order unrelated to rows, e.g. the reset button is added near the
            // end but still appears in row 0 because of gridBagConstraints3.
            printingOptionsPanel.add(getPrintLabelsCheck(), gridBagConstraints1);
            printingOptionsPanel.add(getPrintSummaryLabelCheck(), gridBagConstraints2);
            printingOptionsPanel.add(getPrintLabelsInBackgroundCheck(), gridBagConstraints12);
            printingOptionsPanel.add(getPrintInvoicesCheck(), gridBagConstraints4);
            printingOptionsPanel.add(getInvoiceCopiesText(), gridBagConstraints5);
            printingOptionsPanel.add(new JLabel("Copies of Invoice after billing:"), gridBagConstraints6);
            printingOptionsPanel.add(getStatementCopiesText(), gridBagConstraints111);
            printingOptionsPanel.add(new JLabel("Copies of Statement after billing:"), gridBagConstraints211);
            printingOptionsPanel.add(getDispensingLabelsCopiesText(), gridBagConstraints311);
            printingOptionsPanel.add(new JLabel("Copies of Dispensing Labels after billing:"), gridBagConstraints411);
            printingOptionsPanel.add(getPrintReceiptsCheck(), gridBagConstraints511);
            printingOptionsPanel.add(getUseSlipPrinterCheck(), gridBagConstraints611);
            printingOptionsPanel.add(getPrintAccountLabelsCheck(), gridBagConstraints23);
            printingOptionsPanel.add(getPrintJournalSlipCheck(), gridBagConstraints33);
            printingOptionsPanel.add(getResetPrinterButton(), gridBagConstraints3);
            printingOptionsPanel.add(getStartPrintingWithoutPromptCheck(), gridBagConstraints43);
            printingOptionsPanel.add(getOutstandingBillsOnlyCheck(), gridBagConstraints7);
            printingOptionsPanel.add(getAllBillsCheck(), gridBagConstraints1111);
            printingOptionsPanel.add(getShowFullPatientDetailsCheck(), gridBagConstraints10);
            printingOptionsPanel.add(getShowFullBillDetailCheck(), gridBagConstraints11);
            printingOptionsPanel.add(getPrintScriptCheck(), gridBagConstraints22);
            printingOptionsPanel.add(getEmailInvoiceCheck(), gridBagConstraints8);
        }
        return printingOptionsPanel;
    }

    /**
     * One of six checkboxes whose enabled state follows startPrintingWithoutPromptCheck, both
     * through that box's listener and at the end of refresh.
     */
    private JCheckBox getEmailInvoiceCheck() {
        if (emailInvoiceCheck == null) {
            emailInvoiceCheck = new JCheckBox();
            emailInvoiceCheck.setText("Email Invoice After Billing");
            emailInvoiceCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            emailInvoiceCheck.setMargin(getOptionInsets());
        }
        return emailInvoiceCheck;
    }

    /**
     * Enabled only while printing without prompts is selected.
     */
    private JCheckBox getPrintScriptCheck() {
        if (printScriptCheck == null) {
            printScriptCheck = new JCheckBox();
            printScriptCheck.setText("Print Script After Billing");
            printScriptCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            printScriptCheck.setMargin(getOptionInsets());
        }
        return printScriptCheck;
    }

    /**
     * Enabled only while printing without prompts is selected.
     */
    private JCheckBox getShowFullBillDetailCheck() {
        if (showFullBillDetailCheck == null) {
            showFullBillDetailCheck = new JCheckBox();
            showFullBillDetailCheck.setText("Show Full Bill Details on Statement");
            showFullBillDetailCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            showFullBillDetailCheck.setMargin(getOptionInsets());
        }
        return showFullBillDetailCheck;
    }

    /**
     * Enabled only while printing without prompts is selected.
     */
    private JCheckBox getShowFullPatientDetailsCheck() {
        if (showFullPatientDetailsCheck == null) {
            showFullPatientDetailsCheck = new JCheckBox();
            showFullPatientDetailsCheck.setText("Show Full Patient Details on Statement");
            showFullPatientDetailsCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            showFullPatientDetailsCheck.setMargin(getOptionInsets());
        }
        return showFullPatientDetailsCheck;
    }

    /**
     * Enabled only while printing without prompts is selected.
     */
    private JCheckBox getAllBillsCheck() {
        if (allBillsCheck == null) {
            allBillsCheck = new JCheckBox();
            allBillsCheck.setText("Show All Bills on Statement");
            allBillsCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            allBillsCheck.setMargin(getOptionInsets());
        }
        return allBillsCheck;
    }

    /**
     * Enabled only while printing without prompts is selected.
     */
    private JCheckBox getOutstandingBillsOnlyCheck() {
        if (outstandingBillsOnlyCheck == null) {
            outstandingBillsOnlyCheck = new JCheckBox();
            outstandingBillsOnlyCheck.setText("Outstanding Bills Only on Statement");
            outstandingBillsOnlyCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            outstandingBillsOnlyCheck.setMargin(getOptionInsets());
        }
        return outstandingBillsOnlyCheck;
    }

    /**
     * Parent of the six dependent statement and after-billing checkboxes.
     */
    private JCheckBox getStartPrintingWithoutPromptCheck() {
        if (startPrintingWithoutPromptCheck == null) {
            startPrintingWithoutPromptCheck = new JCheckBox();
            startPrintingWithoutPromptCheck.setText("After Billing start printing without any prompts");
            startPrintingWithoutPromptCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            startPrintingWithoutPromptCheck.setMargin(getOptionInsets());
            // Reacts only to user clicks: setSelected from code fires no ActionEvent, which is why
            // refresh repeats the same enable logic. The listener reads the six dependent fields
            // directly; they already exist because getPrintingOptionsPanel creates them in the
            // same pass before the panel can be shown.
            startPrintingWithoutPromptCheck.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each dependent box is enabled exactly when this one is selected; their
                    // selected values are kept while disabled and are still committed.
                    if (startPrintingWithoutPromptCheck.isSelected()) {
                        outstandingBillsOnlyCheck.setEnabled(true);
                        allBillsCheck.setEnabled(true);
                        showFullPatientDetailsCheck.setEnabled(true);
                        showFullBillDetailCheck.setEnabled(true);
                        printScriptCheck.setEnabled(true);
                        emailInvoiceCheck.setEnabled(true);
                    } else {
                        outstandingBillsOnlyCheck.setEnabled(false);
                        allBillsCheck.setEnabled(false);
                        showFullPatientDetailsCheck.setEnabled(false);
                        showFullBillDetailCheck.setEnabled(false);
                        printScriptCheck.setEnabled(false);
                        emailInvoiceCheck.setEnabled(false);
                    }
                }

            });
        }
        return startPrintingWithoutPromptCheck;
    }

    /**
     * Unlike most checks here, no text position is set, so the checkbox keeps its default.
     */
    private JCheckBox getPrintAccountLabelsCheck() {
        if (printAccountLabelsCheck == null) {
            printAccountLabelsCheck = new JCheckBox();
            printAccountLabelsCheck.setText("Print Account Labels");
            printAccountLabelsCheck.setMargin(getOptionInsets());
        }
        return printAccountLabelsCheck;
    }

    private JCheckBox getPrintJournalSlipCheck() {
        if (printJournalSlipCheck == null) {
            printJournalSlipCheck = new JCheckBox();
            printJournalSlipCheck.setText("Print Journal Slips");
            printJournalSlipCheck.setMargin(getOptionInsets());
        }
        return printJournalSlipCheck;
    }

    /**
     * First control in the options column; activate gives it focus.
     */
    private JCheckBox getDispensingCheck() {
        if (dispensingCheck == null) {
            dispensingCheck = new JCheckBox();
            dispensingCheck.setText("Dispensing");
            dispensingCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            dispensingCheck.setMargin(getOptionInsets());
        }
        return dispensingCheck;
    }

    /**
     * Creates the shared zero margin on first call; all later calls return that same object.
     */
    private Insets getOptionInsets() {
        if (optionInsets == null) {
            optionInsets = new Insets(0, 0, 0, 0);
        }
        return optionInsets;
    }

    /**
     * The checkbox shows the inverse of the Practice batch mode flag; refresh and commitChanges
     * both negate it.
     */
    private JCheckBox getOnlineCheck() {
        if (onlineCheck == null) {
            onlineCheck = new JCheckBox();
            onlineCheck.setText("Online Billing");
            onlineCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            // Keeps waitCheck enabled only while online billing is selected, matching what refresh
            // sets from the stored batch mode.
            onlineCheck.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    waitCheck.setEnabled(onlineCheck.isSelected());
                }

            });
            onlineCheck.setMargin(getOptionInsets());
        }
        return onlineCheck;
    }

    /**
     * Added right after onlineCheck in the options column; disabled whenever online billing is
     * off.
     */
    private JCheckBox getWaitCheck() {
        if (waitCheck == null) {
            waitCheck = new JCheckBox();
            waitCheck.setText("Wait for Medical Aid Responses");
            waitCheck.setMargin(getOptionInsets());
        }
        return waitCheck;
    }

    private JCheckBox getBillCapitationAsPrivateCheck() {
        if (billCapitationAsPrivateCheck == null) {
            billCapitationAsPrivateCheck = new JCheckBox();
            billCapitationAsPrivateCheck.setText("Bill Capitation As Private");
            billCapitationAsPrivateCheck.setMargin(getOptionInsets());
        }
        return billCapitationAsPrivateCheck;
    }

    private JCheckBox getPatLiableOnAllRemittancesCheck() {
        if (patLiableOnAllRemittancesCheck == null) {
            patLiableOnAllRemittancesCheck = new JCheckBox();
            patLiableOnAllRemittancesCheck.setText("Allow Patient Liable on All Remittances");
            patLiableOnAllRemittancesCheck.setMargin(getOptionInsets());
        }
        return patLiableOnAllRemittancesCheck;
    }

    private JCheckBox getDefaultToFilingRef() {
        if (defaultToFilingRefCheck == null) {
            defaultToFilingRefCheck = new JCheckBox();
            defaultToFilingRefCheck.setText("Default Focus On Filing Ref");
            defaultToFilingRefCheck.setMargin(getOptionInsets());
        }
        return defaultToFilingRefCheck;
    }

    private JCheckBox getOnePatientPerAccount() {
        if (onePatientPerAccountCheck == null) {
            onePatientPerAccountCheck = new JCheckBox();
            onePatientPerAccountCheck.setText("One Patient Per Account");
            onePatientPerAccountCheck.setMargin(getOptionInsets());
        }
        return onePatientPerAccountCheck;
    }

    private JCheckBox getScriptOnlyStockWarningsCheck() {
        if (scriptOnlyStockWarningsCheck == null) {
            scriptOnlyStockWarningsCheck = new JCheckBox();
            scriptOnlyStockWarningsCheck.setText("Show Stock Warnings While In Script Only");
            scriptOnlyStockWarningsCheck.setMargin(getOptionInsets());
        }
        return scriptOnlyStockWarningsCheck;
    }

    private JCheckBox getDosageInstructionsInStockCheck() {
        if (dosageInstructionsInStockCheck == null) {
            dosageInstructionsInStockCheck = new JCheckBox();
            dosageInstructionsInStockCheck.setText("Set Default Dosage Instructions In Stock");
            dosageInstructionsInStockCheck.setMargin(getOptionInsets());
        }
        return dosageInstructionsInStockCheck;
    }

    private JCheckBox getDefaultDoctorCheck() {
        if (shouldDefaultDoctorCheck == null) {
            shouldDefaultDoctorCheck = new JCheckBox();
            shouldDefaultDoctorCheck.setText("Default Doctor when Billing");
            shouldDefaultDoctorCheck.setMargin(getOptionInsets());
        }
        return shouldDefaultDoctorCheck;
    }

    private JCheckBox getPrintRegistrationFormCheck() {
        if (printRegistrationFormCheck == null) {
            printRegistrationFormCheck = new JCheckBox();
            printRegistrationFormCheck.setText("Ask user if they want to print a registration form");
            printRegistrationFormCheck.setMargin(getOptionInsets());
        }
        return printRegistrationFormCheck;
    }

    private JCheckBox getSinglePageRegistrationFormCheck() {
        if (singlePageRegistrationFormCheck == null) {
            singlePageRegistrationFormCheck = new JCheckBox();
            singlePageRegistrationFormCheck.setText("Single Page Registration Form");
            singlePageRegistrationFormCheck.setMargin(getOptionInsets());
        }
        return singlePageRegistrationFormCheck;
    }

    /**
     * Maps to the Practice overrideMAPrice flag in refresh and commitChanges.
     */
    private JCheckBox getOverrideMAPriceCheck() {
        if (overrideMAPriceCheck == null) {
            overrideMAPriceCheck = new JCheckBox();
            overrideMAPriceCheck.setText("Keep the full procedure price on claim i.e. don't make patient liable");
            overrideMAPriceCheck.setMargin(getOptionInsets());
        }
        return overrideMAPriceCheck;
    }

    /**
     * Text is given in the constructor rather than through setText.
     */
    private JCheckBox getAutoGenerateAccNumbersCheck() {
        if (autoGenerateAccountNumbersCheck == null) {
            autoGenerateAccountNumbersCheck = new JCheckBox("Automatically generate account numbers");
            autoGenerateAccountNumbersCheck.setMargin(getOptionInsets());
        }
        return autoGenerateAccountNumbersCheck;
    }

    private JCheckBox getShowZeroAmountsOnAccountStatementCheck() {
        if (showZeroAmountsOnAccountStatementCheck == null) {
            showZeroAmountsOnAccountStatementCheck = new JCheckBox("Show zero amounts on account statement");
            showZeroAmountsOnAccountStatementCheck.setMargin(getOptionInsets());
        }
        return showZeroAmountsOnAccountStatementCheck;
    }

    private JCheckBox getBusyLabelWhenScheduledReportsNotCompletedCheck() {
        if (busyLabelWhenScheduledReportsNotCompletedCheck == null) {
            busyLabelWhenScheduledReportsNotCompletedCheck = new JCheckBox("Prevent Data Entry Until Scheduled Reports Have Completed");
            busyLabelWhenScheduledReportsNotCompletedCheck.setMargin(getOptionInsets());
        }
        return busyLabelWhenScheduledReportsNotCompletedCheck;
    }

    /**
     * The listener runs CPT4OptionChanged on user clicks only; refresh setting the box from
     * Practice does not trigger it.
     */
    private JCheckBox getCPT4Check() {
        if (cpt4Check == null) {
            cpt4Check = new JCheckBox();
            cpt4Check.setText("Surgicom CPT4");
            cpt4Check.setMargin(getOptionInsets());
            cpt4Check.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    CPT4OptionChanged();
                }
            });
        }
        return cpt4Check;
    }

    private JCheckBox getReferringDoctorActive() {
        if (referingDoctorActiveCheck == null) {
            referingDoctorActiveCheck = new JCheckBox();
            referingDoctorActiveCheck.setText("Referring Doctor Field Active");
            referingDoctorActiveCheck.setMargin(getOptionInsets());
        }
        return referingDoctorActiveCheck;
    }

    private JCheckBox getUseAbbreviationsCheck() {
        if (useAbbreviationsCheck == null) {
            useAbbreviationsCheck = new JCheckBox();
            useAbbreviationsCheck.setText("Use abbreviations in dosage instructions");
            useAbbreviationsCheck.setMargin(getOptionInsets());
        }
        return useAbbreviationsCheck;
    }

    private JCheckBox getDefaultLanguageCheck() {
        if (defaultLanguageCheck == null) {
            defaultLanguageCheck = new JCheckBox();
            defaultLanguageCheck.setText("Use the patients language as a default for their dependants");
            defaultLanguageCheck.setMargin(getOptionInsets());
        }
        return defaultLanguageCheck;
    }

    private JCheckBox getOverrideStatementNotes() {
        if (overrideStatementNotesCheck == null) {
            overrideStatementNotesCheck = new JCheckBox();
            overrideStatementNotesCheck.setText("Overide statement notes with account notes");
            overrideStatementNotesCheck.setMargin(getOptionInsets());
        }
        return overrideStatementNotesCheck;
    }

    /**
     * The warning appears when a user click leaves the box selected; clearing it is silent, and
     * refresh never triggers it.
     */
    private JCheckBox getShowRepeatsScriptsCheckBox() {
        if (showRepeatsOnScriptCheck == null) {
            showRepeatsOnScriptCheck = new JCheckBox();
            showRepeatsOnScriptCheck.setText("Show Repeats on Prescriptions");
            showRepeatsOnScriptCheck.setMargin(getOptionInsets());
            showRepeatsOnScriptCheck.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (showRepeatsOnScriptCheck.isSelected()) {
                        GaldaFen.showWarning("Some pharmacists may not accept a script where the repeats are not at a line level");
                    }
                }

            });
        }
        return showRepeatsOnScriptCheck;
    }

    /**
     * Returns the panel that wraps the combo box. The combo is filled once
     * from the private options, in the order Option.getPrivateOptions() returns them.
     */
    private JPanel getDefaultPrivateRatePanel() {
        // Built once; the combo is created here, so defaultPrivateRateCombBox is null until this
        // runs.
        if (defaultPrivateRatePanel == null) {
            defaultPrivateRatePanel = new JPanel();
            defaultPrivateRatePanel.setLayout(new ColumnLayout());
            defaultPrivateRateCombBox = new JComboBox();

            // Each private option becomes a combo item and is displayed through its toString by
            // the default renderer; the first item added becomes the initial selection.
            for (Option option : Option.getPrivateOptions()) {
                defaultPrivateRateCombBox.addItem(option);
            }

            defaultPrivateRatePanel.add(defaultPrivateRateCombBox);
            // The combo comes first and its label after it, in this add order.
            defaultPrivateRatePanel.add(new JLabel("Default Option for Private Patients"));
        }

        return defaultPrivateRatePanel;
    }

    /**
     * Despite the name, returns the panel holding the label and the interest days field, built
     * once.
     */
    private JPanel getInterestChargeGapText() {
        if (interestPanel == null) {
            interestPanel = new JPanel();
            interestPanel.setLayout(new ColumnLayout(2));
            interestChargeGapText = new JTextField();
            // The field is 3 columns wide and its document is given 3 as well.
            interestChargeGapText.setDocument(new NumberDocument(3));
            interestChargeGapText.setColumns(3);
            // Swing calls verify when focus tries to leave the field; returning false keeps focus
            // there, so a blank value blocks leaving it.
            interestChargeGapText.setInputVerifier(new InputVerifier() {

                @Override
                public boolean verify(JComponent component) {
                    return validateInterestChargedGapText(true);
                }
            });

            interestPanel.add(new JLabel("Number of days before interest can be charged again "));
            interestPanel.add(interestChargeGapText);
        }
        return interestPanel;
    }

    /**
     * Only emptiness is checked: a blank field shows an error, queues focus back to it and returns
     * false; any non-blank text passes, and the number conversion happens later in commitChanges.
     */
    private boolean validateInterestChargedGapText(boolean select) {
        if (ValidationUtils.isBlank(interestChargeGapText.getText())) {
            GaldaFen.showValidationError("Number of days is a required field.");
            selectComponent(interestChargeGapText);
            return false;
        }

        return true;
    }

    /**
     * Built once with two rows of three cells each: a label, an amount field and a trailing " or
     * less" label.
     */
    private JPanel getAutoWriteOffPanel() {
        if (autoWriteOffPanel == null) {
            autoWriteOffPanel = new JPanel();
            autoWriteOffPanel.setLayout(new ColumnLayout(3));
            // Each amount field is 5 columns wide with a DecimalDocument given 5, and uses the
            // same blank-check verifier pattern as the interest field.
            underPaymentAmountText = new JTextField();
            underPaymentAmountText.setDocument(new DecimalDocument(5));
            underPaymentAmountText.setColumns(5);
            underPaymentAmountText.setInputVerifier(new InputVerifier() {

                @Override
                public boolean verify(JComponent component) {
                    return validateUnderPaymentAmountText(true);
                }
            });

            autoWriteOffPanel.add(new JLabel("Auto Write Off Short Payments "));
            autoWriteOffPanel.add(underPaymentAmountText);
            autoWriteOffPanel.add(new JLabel(" or less"));

            overPaymentAmountText = new JTextField();
            overPaymentAmountText.setDocument(new DecimalDocument(5));
            overPaymentAmountText.setColumns(5);
            overPaymentAmountText.setInputVerifier(new InputVerifier() {

                @Override
                public boolean verify(JComponent component) {
                    return validateOverPaymentAmountText(true);
                }
            });
            autoWriteOffPanel.add(new JLabel("Auto Write Off Over Payments "));
            autoWriteOffPanel.add(overPaymentAmountText);
            autoWriteOffPanel.add(new JLabel(" or less "));
        }
        return autoWriteOffPanel;
    }

    /**
     * Returns false for blank under-payment text after showing an error and queuing focus; any
     * other text is accepted here.
     */
    private boolean validateUnderPaymentAmountText(boolean select) {
        if (ValidationUtils.isBlank(underPaymentAmountText.getText())) {
            GaldaFen.showValidationError("Under payment is a required field.");
            selectComponent(underPaymentAmountText);
            return false;
        }

        return true;
    }

    /**
     * Same rule as the under-payment check, applied to the over-payment field.
     */
    private boolean validateOverPaymentAmountText(boolean select) {
        if (ValidationUtils.isBlank(overPaymentAmountText.getText())) {
            GaldaFen.showValidationError("Over payment amount is a required field.");
            selectComponent(overPaymentAmountText);
            return false;
        }

        return true;
    }

    /**
     * Stores the target and asks for focus later on the event thread, so the request runs after
     * the current focus change and verifier call finish. The runnable reads the field when it
     * runs, so if two calls are queued before either runs, both focus the most recently stored
     * component.
     */
    private void selectComponent(JComponent comp) {
        this.comp = comp;
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Guards against a null target before requesting focus.
                if (PracticeOptionsPanel.this.comp != null) {
                    PracticeOptionsPanel.this.comp.requestFocus();
                }
            }
        });
    }

    /**
     * Maps to the Practice setting for invoice totals with medical aid payments, loaded in refresh
     * and saved in commitChanges.
     */
    private JCheckBox getIgnoreMAPaymentOnInvoiceTotals() {
        if (ignoreMAPaymentOnInvoiceTotals == null) {
            ignoreMAPaymentOnInvoiceTotals = new JCheckBox();
            ignoreMAPaymentOnInvoiceTotals.setText("Do not change the totals on the invoice when MA Payments have been made");
            ignoreMAPaymentOnInvoiceTotals.setMargin(getOptionInsets());
        }
        return ignoreMAPaymentOnInvoiceTotals;
    }

    private JCheckBox getPrescriptionsSizeCheck() {
        if (prescriptionsSizeCheck == null) {
            prescriptionsSizeCheck = new JCheckBox();
            prescriptionsSizeCheck.setText("Print Prescriptions on A5 Paper");
            prescriptionsSizeCheck.setMargin(getOptionInsets());
        }
        return prescriptionsSizeCheck;
    }

    private JCheckBox getReasonRequiredCheck() {
        if (reasonRequitedCheck == null) {
            reasonRequitedCheck = new JCheckBox();
            reasonRequitedCheck.setText("Make reason for reversals / journals compulsory");
            reasonRequitedCheck.setMargin(getOptionInsets());
        }
        return reasonRequitedCheck;
    }

    private JCheckBox getValidateOperatorCheckBox() {
        if (validateOperatorCheckBox == null) {
            validateOperatorCheckBox = new JCheckBox("When billing user must enter an Active Operator");
            validateOperatorCheckBox.setMargin(getOptionInsets());
        }
        return validateOperatorCheckBox;
    }

    /**
     * Loads each stored Practice value into its control and then refreshes the plugin editors.
     * Every field used here must already be built, which the constructor ensures by running
     * initialize first.
     */
    private final void refresh() {
        prefixField.setText(practice.getPrefix());
        wcaRegNoField.setText(practice.getWCARegNo());
        dispensingCheck.setSelected(practice.isDispensingPractice());
        // The checkbox is the inverse of batch mode: a practice in batch mode gets online
        // unchecked and, a few lines below, waitCheck disabled.
        onlineCheck.setSelected(!practice.isInBatchMode());
        waitCheck.setSelected(practice.waitForResponses());
        billCapitationAsPrivateCheck.setSelected(practice.billCapitationAsPrivate());
        patLiableOnAllRemittancesCheck.setSelected(practice.patLiableOnAllRemittances());
        defaultToFilingRefCheck.setSelected(practice.defaultFocusToFilingRef());
        onePatientPerAccountCheck.setSelected(practice.onePatientPerAccount());
        scriptOnlyStockWarningsCheck.setSelected(practice.isScriptOnlyStockWarnings());
        dosageInstructionsInStockCheck.setSelected(practice.isDosageInstructionsInStock());
        waitCheck.setEnabled(!practice.isInBatchMode());
        rateOverrideCheck.setSelected(practice.isRateUsedAsMedicalAidPrice());
        disableStockCheckBox.setSelected(practice.isStockDisabled());
        disableClaimSubmissionCheckBox.setSelected(practice.isClaimSubmissionDisabled());
        shouldDefaultDoctorCheck.setSelected(practice.shouldDefaultDoctor());
        printRegistrationFormCheck.setSelected(practice.isPrintRegistrationForm());
        singlePageRegistrationFormCheck.setSelected(practice.isSinglePageRegistrationForm());
        overrideMAPriceCheck.setSelected(practice.overrideMAPrice());
        cpt4Check.setSelected(practice.isCPT4());
        referingDoctorActiveCheck.setSelected(practice.isReferringDoctorActive());
        useAbbreviationsCheck.setSelected(practice.isUseAbbreviations());
        defaultLanguageCheck.setSelected(practice.isDefaultLanguage());
        printLabelsCheck.setSelected(practice.isDispensingPrintLabels());
        printSummaryLabelCheck.setSelected(practice.isDispensingSummaryLabel());
        backgroundLabelPrintingCheck.setSelected(practice.isBackgroundLabelPrinting());
        printAccountLabelsCheck.setSelected(practice.isAccountsPrintLabels());
        printJournalSlipCheck.setSelected(practice.isPrintJournalSlips());
        printInvoicesCheck.setSelected(practice.isPrintInvoices());
        // The copy counts arrive as strings and are placed in the fields unchanged.
        invoiceCopiesText.setText(practice.getInvoiceCopies());
        statementCopiesText.setText(practice.getStatementCopies());
        dispensingLabelsCopiesText.setText(practice.getDispensingLabelCopies());
        printReceiptsCheck.setSelected(practice.isPrintReceipts());
        useSlipPrinterCheck.setSelected(practice.isUseSlipPrinter());
        overrideStatementNotesCheck.setSelected(practice.isOverrideStetementNotes());
        showRepeatsOnScriptCheck.setSelected(practice.isShowRepeatsOnScript());
        startPrintingWithoutPromptCheck.setSelected(practice.isStartPrintingWithoutPrompt());
        outstandingBillsOnlyCheck.setSelected(practice.isOutstandingBillsOnly());
        allBillsCheck.setSelected(practice.isAllBills());
        showFullPatientDetailsCheck.setSelected(practice.isShowFullPatientDetails());
        showFullBillDetailCheck.setSelected(practice.isShowFullBillDetail());
        printScriptCheck.setSelected(practice.isPrintScript());
        emailInvoiceCheck.setSelected(practice.isEmailInvoice());
        // The stored day count is shown as decimal text, e.g. 30 becomes "30".
        interestChargeGapText.setText(Integer.toString(practice.getInterestChargeGapInDays()));
        ignoreMAPaymentOnInvoiceTotals.setSelected(practice.isIgnoreMAPaymentsOnInvoiceTotals());
        prescriptionsSizeCheck.setSelected(practice.isA5Script());
        reasonRequitedCheck.setSelected(practice.isReasonRequired());
        validateOperatorCheckBox.setSelected(practice.isValidOperatorRequired());
        // Goes through the getter instead of the field; the field is already set at this point, so
        // both refer to the same checkbox.
        getAutoGenerateAccNumbersCheck().setSelected(practice.isAutoGenerateAccNumbers());
        showZeroAmountsOnAccountStatementCheck.setSelected(practice.isShowZeroAmountsOnAccountStatement());
        busyLabelWhenScheduledReportsNotCompletedCheck.setSelected(practice.isWaitForScheduledReports());
        // The two write-off amounts are turned into decimal text by Utils before being shown.
        underPaymentAmountText.setText(Utils.doubleToDecimalString(practice.getUnderPaymentAutoWriteOffAmount()));
        overPaymentAmountText.setText(Utils.doubleToDecimalString(practice.getOverPaymentAutoWriteOffAmount()));
        // Repeats the startPrintingWithoutPromptCheck listener logic, because setSelected above
        // fired no action event and the dependent boxes would otherwise keep their previous
        // enabled state.
        if (startPrintingWithoutPromptCheck.isSelected()) {
            outstandingBillsOnlyCheck.setEnabled(true);
            allBillsCheck.setEnabled(true);
            showFullPatientDetailsCheck.setEnabled(true);
            showFullBillDetailCheck.setEnabled(true);
            printScriptCheck.setEnabled(true);
            emailInvoiceCheck.setEnabled(true);
        } else {
            outstandingBillsOnlyCheck.setEnabled(false);
            allBillsCheck.setEnabled(false);
            showFullPatientDetailsCheck.setEnabled(false);
            showFullBillDetailCheck.setEnabled(false);
            printScriptCheck.setEnabled(false);
            emailInvoiceCheck.setEnabled(false);
        }
        // Looks the stored default code up as an Option; if no option matches, the general private
        // option is selected instead, and a CacheException is only logged, leaving the combo's
        // current selection in place.
        try {
            Option option = Option.getOption(Practice.getInstance().getDefaultPrivatePatientOptionCode());
            if (option == null) {
                defaultPrivateRateCombBox.setSelectedItem(Option.getPrivateOption());
            } else {
                defaultPrivateRateCombBox.setSelectedItem(option);
            }
        } catch (CacheException e) {
            LogUtils.logException(e);
        }

        // Plugin editors refresh after all built-in controls, in the order they were loaded.
        for (PracticeOptionsEditor editor : editors) {
            editor.refresh();
        }
    }

    /**
     * Public entry point to put focus on the first option checkbox.
     */
    public void activate() {
        dispensingCheck.requestFocus();
    }

    /**
     * Copies each control's value into the Practice object, then calls commit on every plugin
     * editor. Text validation happens earlier through the input verifiers, not here.
     */
    boolean commitChanges() {
        // Prefix and WCA number are trimmed before saving; the other text fields are passed
        // through as entered.
        practice.setPrefix(prefixField.getText().trim());
        practice.setWCARegNo(wcaRegNoField.getText().trim());
        practice.setDispensingPractice(dispensingCheck.isSelected());
        // Inverts the checkbox back into batch mode, mirroring refresh.
        practice.setInBatchMode(!onlineCheck.isSelected());
        practice.setWaitForResponses(waitCheck.isSelected());
        practice.setBillCapitationAsPrivate(billCapitationAsPrivateCheck.isSelected());
        practice.setPatLiableOnAllRemittances(patLiableOnAllRemittancesCheck.isSelected());
        practice.setDefaultFocusToFilingRef(defaultToFilingRefCheck.isSelected());
        practice.setOnePatientPerAccount(onePatientPerAccountCheck.isSelected());
        practice.setScriptOnlyStockWarnings(scriptOnlyStockWarningsCheck.isSelected());
        practice.setDosageInstructionsInStock(dosageInstructionsInStockCheck.isSelected());
        practice.setShouldDefaultDoctor(shouldDefaultDoctorCheck.isSelected());
        practice.setPrintRegistrationForm(printRegistrationFormCheck.isSelected());
        practice.setIsSinglePageRegistrationForm(singlePageRegistrationFormCheck.isSelected());
        practice.setRateUsedAsMedicalAidPrice(rateOverrideCheck.isSelected());
        practice.setDisableStock(disableStockCheckBox.isSelected());
        practice.setDisableClaimSubmission(disableClaimSubmissionCheckBox.isSelected());
        practice.setOverrideMAPrice(overrideMAPriceCheck.isSelected());
        practice.setCPT4(cpt4Check.isSelected());
        practice.setReferringDoctorActive(referingDoctorActiveCheck.isSelected());
        practice.setUseAbbreviations(useAbbreviationsCheck.isSelected());
        practice.setDefaultLanguage(defaultLanguageCheck.isSelected());
        practice.setOverrideStatementNotes(overrideStatementNotesCheck.isSelected());
        // Requires a selected Option in the combo: the selected item is cast to Option and its
        // code is saved.
        practice.setDefaultPrivatePatientOption(((Option) defaultPrivateRateCombBox.getSelectedItem()).getCode());
        practice.setDispensingPrintLabels(printLabelsCheck.isSelected());
        practice.setDispensingSummaryLabel(printSummaryLabelCheck.isSelected());
        practice.setBackgroundLabelPrinting(backgroundLabelPrintingCheck.isSelected());
        practice.setAccountsPrintLabels(printAccountLabelsCheck.isSelected());
        practice.setPrintJournalSlips(printJournalSlipCheck.isSelected());
        practice.setPrintReceipts(printReceiptsCheck.isSelected());
        practice.setUseSlipPrinter(useSlipPrinterCheck.isSelected());
        practice.setPrintInvoices(printInvoicesCheck.isSelected());
        // Copy counts are stored as the raw field text.
        practice.setInvoiceCopies(invoiceCopiesText.getText());
        practice.setDispensingLabelCopies(dispensingLabelsCopiesText.getText());
        practice.setStatementCopies(statementCopiesText.getText());
        practice.setShowRepeatsOnScript(showRepeatsOnScriptCheck.isSelected());
        practice.setStartPrintingWithoutPrompt(startPrintingWithoutPromptCheck.isSelected());
        practice.setOutstandingBillsOnly(outstandingBillsOnlyCheck.isSelected());
        practice.setAllBills(allBillsCheck.isSelected());
        practice.setShowFullPatientDetails(showFullPatientDetailsCheck.isSelected());
        practice.setShowFullBillDetail(showFullBillDetailCheck.isSelected());
        practice.setPrintScript(printScriptCheck.isSelected());
        practice.setEmailInvoice(emailInvoiceCheck.isSelected());
        // The days text and, below, the two amount texts are converted by SQLUtils before being
        // stored.
        practice.setInterestChargeGapInDays(SQLUtils.fieldToInt(interestChargeGapText.getText()));
        practice.setIgnoreMAPaymentsOnInvoiceTotals(ignoreMAPaymentOnInvoiceTotals.isSelected());
        practice.setIsA5Script(prescriptionsSizeCheck.isSelected());
        practice.setReasonRequired(reasonRequitedCheck.isSelected());
        practice.setValidOperatorRequired(validateOperatorCheckBox.isSelected());
        practice.setIsAutoGenerateAccountNumbers(getAutoGenerateAccNumbersCheck().isSelected());
        practice.setIsShowZeroAmountsOnAccountStatement(getShowZeroAmountsOnAccountStatementCheck().isSelected());
        practice.setWaitForScheduledReports(busyLabelWhenScheduledReportsNotCompletedCheck.isSelected());
        practice.setUnderPaymentAutoWriteOffAmount(SQLUtils.fieldToDouble(underPaymentAmountText.getText()));
        practice.setOverPaymentAutoWriteOffAmount(SQLUtils.fieldToDouble(overPaymentAmountText.getText()));

        // Plugin editors commit after the built-in settings have been written.
        for (PracticeOptionsEditor editor : editors) {
            editor.commit();
        }

        // This is the only return, so the method returns true whenever it completes.
        return true;
    }

    /**
     * Returns the same singleton this panel reads and writes.
     */
    public Practice getPractice() {
        return practice;
    }

    /**
     * Selecting the box asks for confirmation, and only a NO_OPTION answer clears it again;
     * clearing it with setSelected fires no action event, so this method is not re-entered.
     * Deselecting runs the cache command stored under "RemoveCPT4" right away, on the click itself
     * and before commitChanges; a CacheException is shown and logged.
     */
    private void CPT4OptionChanged() {
        if (cpt4Check.isSelected()) {
            if (GaldaFen.showConfirmation(Strings.getString("Cpt4Selected"), "CPT4 Selected") == JOptionPane.NO_OPTION) {
                cpt4Check.setSelected(false);
            }
        } else {
            try {
                CacheManager.executeCommand(za.co.galdafen.data.Strings.getString("RemoveCPT4"));
            } catch (CacheException e) {
                GaldaFen.showException(e);
                LogUtils.logException(e);
            }
        }
    }

    /*
     * Hidden Options Panel
     */
    private JPanel getAuthorised() {
        // Unlike the other getters this builds a new panel on every call. It is called once from
        // getOptionsPanel, and because the checkboxes are cached, a second call would move them
        // into the new panel, since a Swing component has only one parent.
        JPanel panel = new JPanel();
        panel.setLayout(new VerticalLayout());
        panel.add(getRateOverrideCheck());
        panel.add(getDisableStockCheckBox());
        panel.add(getDisableClaimSubmissionCheckBox());
        return panel;
    }

    /**
     * Created invisible; the expert action toggles its visibility.
     */
    private JCheckBox getRateOverrideCheck() {
        if (rateOverrideCheck == null) {
            rateOverrideCheck = new JCheckBox("Rates Override Med. Aid price");
            rateOverrideCheck.setVisible(false);
            rateOverrideCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            rateOverrideCheck.setMargin(getOptionInsets());
        }
        return rateOverrideCheck;
    }

    /**
     * Created invisible; the expert action only ever makes it visible.
     */
    private JCheckBox getDisableStockCheckBox() {
        if (disableStockCheckBox == null) {
            disableStockCheckBox = new JCheckBox("Disable Stock");
            disableStockCheckBox.setVisible(false);
            disableStockCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
            disableStockCheckBox.setMargin(getOptionInsets());
        }
        return disableStockCheckBox;
    }

    /**
     * Created invisible; the expert action only ever makes it visible.
     */
    private JCheckBox getDisableClaimSubmissionCheckBox() {
        if (disableClaimSubmissionCheckBox == null) {
            disableClaimSubmissionCheckBox = new JCheckBox("Disable Claim Submission");
            disableClaimSubmissionCheckBox.setVisible(false);
            disableClaimSubmissionCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
            disableClaimSubmissionCheckBox.setMargin(getOptionInsets());
        }
        return disableClaimSubmissionCheckBox;
    }

    /*
     * Printing Option Components
     */
    private JCheckBox getPrintInvoicesCheck() {
        if (printInvoicesCheck == null) {
            printInvoicesCheck = new JCheckBox();
            printInvoicesCheck.setText("Print After Billing");
            printInvoicesCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            printInvoicesCheck.setMargin(getOptionInsets());
        }
        return printInvoicesCheck;
    }

    /**
     * Starts at "1" with a NumberDocument given 1; refresh then replaces the text with the stored
     * value.
     */
    private JTextField getInvoiceCopiesText() {
        if (invoiceCopiesText == null) {
            invoiceCopiesText = new JTextField();
            invoiceCopiesText.setDocument(new NumberDocument(1));
            invoiceCopiesText.setText("1");
        }
        return invoiceCopiesText;
    }

    /**
     * Same setup as the invoice copies field, starting at "1" until refresh runs.
     */
    private JTextField getDispensingLabelsCopiesText() {
        if (dispensingLabelsCopiesText == null) {
            dispensingLabelsCopiesText = new JTextField();
            dispensingLabelsCopiesText.setDocument(new NumberDocument(1));
            dispensingLabelsCopiesText.setText("1");
        }
        return dispensingLabelsCopiesText;
    }

    /**
     * Same setup as the invoice copies field, starting at "1" until refresh runs.
     */
    private JTextField getStatementCopiesText() {
        if (statementCopiesText == null) {
            statementCopiesText = new JTextField();
            statementCopiesText.setDocument(new NumberDocument(1));
            statementCopiesText.setText("1");
        }
        return statementCopiesText;
    }

    private JCheckBox getPrintLabelsCheck() {
        if (printLabelsCheck == null) {
            printLabelsCheck = new JCheckBox();
            printLabelsCheck.setText("Print Dispensing Labels");
            printLabelsCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            printLabelsCheck.setMargin(getOptionInsets());
        }
        return printLabelsCheck;
    }

    private JCheckBox getPrintSummaryLabelCheck() {
        if (printSummaryLabelCheck == null) {
            printSummaryLabelCheck = new JCheckBox();
            printSummaryLabelCheck.setText("Print Summary Dispensing Label");
            printSummaryLabelCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            printSummaryLabelCheck.setMargin(getOptionInsets());
        }
        return printSummaryLabelCheck;
    }

    /**
     * Backs the Practice background label printing flag in refresh and commitChanges.
     */
    private JCheckBox getPrintLabelsInBackgroundCheck() {
        if (backgroundLabelPrintingCheck == null) {
            backgroundLabelPrintingCheck = new JCheckBox();
            backgroundLabelPrintingCheck.setText("Print Labels in Background");
            backgroundLabelPrintingCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            backgroundLabelPrintingCheck.setMargin(getOptionInsets());
        }
        return backgroundLabelPrintingCheck;
    }

    private JCheckBox getPrintReceiptsCheck() {
        if (printReceiptsCheck == null) {
            printReceiptsCheck = new JCheckBox();
            printReceiptsCheck.setText("Print Receipts");
            printReceiptsCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            printReceiptsCheck.setMargin(getOptionInsets());
        }
        return printReceiptsCheck;
    }

    private JCheckBox getUseSlipPrinterCheck() {
        if (useSlipPrinterCheck == null) {
            useSlipPrinterCheck = new JCheckBox();
            useSlipPrinterCheck.setText("Use Slip Printer");
            useSlipPrinterCheck.setHorizontalTextPosition(SwingConstants.RIGHT);
            useSlipPrinterCheck.setMargin(getOptionInsets());
        }
        return useSlipPrinterCheck;
    }

    private JButton getResetPrinterButton() {
        if (resetPrinterButton == null) {
            resetPrinterButton = new JButton();
            resetPrinterButton.setText("Reset Printer");
            // The 3-pixel side margins and the fixed 79 by 20 preferred size keep the button
            // compact in its grid cell beside the first printing row.
            resetPrinterButton.setMargin(new Insets(0, 3, 0, 3));
            resetPrinterButton.setPreferredSize(new Dimension(79, 20));
            resetPrinterButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Resets the printer registered under "DispensingLabel" when clicked, then
                    // confirms that the reset applies to this terminal; no Practice setting is
                    // changed.
                    LineDocumentPrinter.resetPrinter("DispensingLabel");
                    GaldaFen.showInformation("Dispensing Label Printer has been reset for this terminal.", "Reset Printer");
                }
            });
        }
        return resetPrinterButton;
    }

}
