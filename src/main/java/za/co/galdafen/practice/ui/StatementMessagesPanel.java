/*
 * Edits the four overdue statement messages (current, 30, 60 and 90+ days) as RTF, together with
 * the minimum balance for printing statements and whether diagnosis codes are printed, and saves
 * them to the Practice singleton. The constructor builds every component through lazy getters.
 * refresh then loads each message under a practice-specific key, falling back to a shared key when
 * that is blank. The toolbar's formatter tools and variable selector work on the four editors, so
 * the editors must exist before the toolbar is built. commitChanges validates the limit field,
 * writes messages and settings back and persists them, returning false when validation fails,
 * settings cannot be written or storeMessages returns false.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledDocument;

import za.co.galdafen.common.ui.AddVariableAction;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.FormatterToolsPanel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.ui.VariableSelector;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.IMeta;
import za.co.pelvito.IReactor;
import za.co.pelvito.imeta.IMetaNode;

/**
 * Package-private panel; StatementMessagesStep creates one and calls commitChanges when the step
 * is accepted.
 */
final class StatementMessagesPanel extends JPanel {

	private JPanel centerPanel;
	private JPanel optionsPanel;
 	private JPanel agingPanel = null;
 	private JTextField statementLimitText;
 	private JCheckBox statementShowDiagnosisCodesBox;
	private FieldLabel overdue00Label = null;
	private FieldLabel overdue30Label = null;
	private FieldLabel overdue60Label = null;
	private FieldLabel overdue90Label = null;

	private JScrollPane overdue00Scroll = null;
	private JScrollPane overdue30Scroll = null;
	private JScrollPane overdue60Scroll = null;
	private JScrollPane overdue90Scroll = null;

	private JTextPane overdue00Editor = null;
	private JTextPane overdue30Editor = null;
	private JTextPane overdue60Editor = null;
	private JTextPane overdue90Editor = null;

	/**
	 * Holds the last value parsed from statementLimitText by validateStatementLimit. commitChanges
	 * stores this field, not the raw text, so a successful validation must run first to bring it
	 * up to date.
	 */
	private double statementLimit;

	private AddVariableAction addVariableAction;

	private FormatterToolsPanel formatterToolsPanel;
	private VariableSelector selector;

	/**
	 * Looked up from the application manager when the panel is instantiated; getReactor resolves
	 * the reactor from it on first use.
	 */
	final IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
	private IReactor reactor;
	private IMeta meta;

	public StatementMessagesPanel() {
		super();
		// initialize must run before refresh, because refresh writes into the editors, the limit
		// field and the check box that initialize creates.
		initialize();
		refresh();
	}

	private void refresh() {
		// The practice id string is prepended to each base key, so a practice can override the
		// shared default. For example, if the id converts to "7", the first lookup is
		// "7Statements.00Days".
		String practiceId = SQLUtils.fieldToString(Practice.getInstance().getId());

		String message00Days = Practice.getInstance().getMessage(practiceId + "Statements.00Days");
		// A null or whitespace-only practice message falls back to the key without the prefix. If
		// that is null as well, setText does nothing and the editor stays empty.
		if (message00Days == null || message00Days.trim().length() < 1)
			setText(overdue00Editor, Practice.getInstance().getMessage("Statements.00Days"));
		else setText(overdue00Editor, message00Days);

		String message30Days = Practice.getInstance().getMessage(practiceId + "Statements.30Days");
		if (message30Days == null || message30Days.trim().length() < 1)
			setText(overdue30Editor, Practice.getInstance().getMessage("Statements.30Days"));
		else setText(overdue30Editor, message30Days);

		String message60Days = Practice.getInstance().getMessage(practiceId + "Statements.60Days");
		if (message60Days == null || message60Days.trim().length() < 1)
			setText(overdue60Editor, Practice.getInstance().getMessage("Statements.60Days"));
		else setText(overdue60Editor, message60Days);

		String message90Days = Practice.getInstance().getMessage(practiceId + "Statements.90Days");
		if (message90Days == null || message90Days.trim().length() < 1)
			setText(overdue90Editor, Practice.getInstance().getMessage("Statements.90Days"));
		else setText(overdue90Editor, message90Days);

		// The limit field shows the stored minimum balance formatted by
		// Utils.doubleToDecimalString. The check box is selected when the setting is absent,
		// because true is passed as the default.
		statementLimit = Practice.getInstance().getMinimumStatementBalance();
		statementLimitText.setText(Utils.doubleToDecimalString(statementLimit));
		statementShowDiagnosisCodesBox.setSelected(Practice.getInstance().getSettings().getBoolean("statement.showDiagCodes", true));
	}

	private void initialize() {
		this.setLayout(new BorderLayout(3, 3));
		// The center panel is added first because building it creates the four editors. getToolBar
		// hands those editors to FormatterToolsPanel, which would otherwise receive nulls.
		this.add(getCenterPanel(), BorderLayout.CENTER);
		this.add(getToolBar(), BorderLayout.NORTH);
	}

    /**
     * This method initializes aging Panel
     *
     * @return JPanel
     */
    private JPanel getAgingPanel() {

// Built once; later calls return the cached panel.
if (agingPanel == null) {

GridBagConstraints overdue00LabelConstraints = new GridBagConstraints();
GridBagConstraints overdue30LabelConstraints = new GridBagConstraints();
GridBagConstraints overdue60LabelConstraints = new GridBagConstraints();
GridBagConstraints overdue90LabelConstraints = new GridBagConstraints();

GridBagConstraints overdue00ScrollConstraints = new GridBagConstraints();
GridBagConstraints overdue30ScrollConstraints = new GridBagConstraints();
GridBagConstraints overdue60ScrollConstraints = new GridBagConstraints();
GridBagConstraints overdue90ScrollConstraints = new GridBagConstraints();

overdue90Label = new FieldLabel();
overdue60Label = new FieldLabel();
overdue30Label = new FieldLabel();
overdue00Label = new FieldLabel();

agingPanel = new JPanel();
agingPanel.setLayout(new GridBagLayout());
CompoundBorder border = new CompoundBorder(new TitledBorder("Overdue Messages"), BorderFactory.createEmptyBorder(3, 3, 3, 3));
agingPanel.setBorder(border);

overdue00Label.setText("Current");
overdue30Label.setText("30 Days overdue");
overdue60Label.setText("60 Days overdue");
overdue90Label.setText("90+ Days overdue");

// The grid is one column of eight rows. Each label sits in an even row, anchored west with no
// weight, and its editor's scroll pane sits in the odd row below it.
overdue00LabelConstraints.gridx = 0;
overdue00LabelConstraints.gridy = 0;
overdue00LabelConstraints.anchor = GridBagConstraints.WEST;
overdue00LabelConstraints.insets = new Insets(0, 0, 0, 0);

overdue00ScrollConstraints.gridx = 0;
overdue00ScrollConstraints.gridy = 1;
// Equal weights on all four scroll panes share extra width and height evenly among the editors,
// while the labels get none. The 2-pixel bottom inset separates each editor from the next label.
overdue00ScrollConstraints.weightx = 1.0D;
overdue00ScrollConstraints.weighty = 1.0D;
overdue00ScrollConstraints.fill = GridBagConstraints.BOTH;
overdue00ScrollConstraints.insets = new Insets(0, 0, 2, 0);

overdue30LabelConstraints.gridx = 0;
overdue30LabelConstraints.gridy = 2;
overdue30LabelConstraints.anchor = GridBagConstraints.WEST;
overdue30LabelConstraints.insets = new Insets(0, 0, 0, 0);

overdue30ScrollConstraints.gridx = 0;
overdue30ScrollConstraints.gridy = 3;
overdue30ScrollConstraints.weightx = 1.0D;
overdue30ScrollConstraints.weighty = 1.0D;
overdue30ScrollConstraints.fill = GridBagConstraints.BOTH;
overdue30ScrollConstraints.insets = new Insets(0, 0, 2, 0);

overdue60LabelConstraints.gridx = 0;
overdue60LabelConstraints.gridy = 4;
overdue60LabelConstraints.anchor = GridBagConstraints.WEST;
overdue60LabelConstraints.insets = new Insets(0, 0, 0, 0);

overdue60ScrollConstraints.gridx = 0;
overdue60ScrollConstraints.gridy = 5;
overdue60ScrollConstraints.weightx = 1.0D;
overdue60ScrollConstraints.weighty = 1.0D;
overdue60ScrollConstraints.fill = GridBagConstraints.BOTH;
overdue60ScrollConstraints.insets = new Insets(0, 0, 2, 0);

overdue90LabelConstraints.gridx = 0;
overdue90LabelConstraints.gridy = 6;
overdue90LabelConstraints.anchor = GridBagConstraints.WEST;
overdue90LabelConstraints.insets = new Insets(0, 0, 0, 0);

overdue90ScrollConstraints.gridx = 0;
overdue90ScrollConstraints.gridy = 7;
overdue90ScrollConstraints.weightx = 1.0D;
overdue90ScrollConstraints.weighty = 1.0D;
overdue90ScrollConstraints.fill = GridBagConstraints.BOTH;
overdue90ScrollConstraints.insets = new Insets(0, 0, 2, 0);

// Adding through the scroll getters also creates the editors, which the toolbar needs afterwards.
agingPanel.add(overdue00Label, overdue00LabelConstraints);
agingPanel.add(getOverdue00Scroll(), overdue00ScrollConstraints);

agingPanel.add(overdue30Label, overdue30LabelConstraints);
agingPanel.add(getOverdue30Scroll(), overdue30ScrollConstraints);

agingPanel.add(overdue60Label, overdue60LabelConstraints);
agingPanel.add(getOverdue60Scroll(), overdue60ScrollConstraints);

agingPanel.add(overdue90Label, overdue90LabelConstraints);
agingPanel.add(getOverdue90Scroll(), overdue90ScrollConstraints);

	}

	return agingPanel;
}

    /**
     * This method initializes overdue00Scroll
     *
     * @return JScrollPane
     */
    private JScrollPane getOverdue00Scroll() {
        if (overdue00Scroll == null) {

            overdue00Scroll = new JScrollPane();
	        overdue00Scroll.setViewportView(getOverdue00Editor());
	        // 150x50 is only the preferred size; the fill and weights in the aging panel let the
	        // pane grow beyond it.
	        overdue00Scroll.setPreferredSize(new Dimension(150, 50));
        }

        return overdue00Scroll;
    }

    /**
     * This method initializes overdue30Scroll
     *
     * @return JScrollPane
     */
    private JScrollPane getOverdue30Scroll() {
        if (overdue30Scroll == null) {

            overdue30Scroll = new JScrollPane();
	        overdue30Scroll.setViewportView(getOverdue30Editor());
	        overdue30Scroll.setPreferredSize(new Dimension(150, 50));
        	overdue30Scroll.setBorder(MesBorders.getStandardBorder());
        }

        return overdue30Scroll;
    }


    private JScrollPane getOverdue60Scroll() {
        if (overdue60Scroll == null) {

            overdue60Scroll = new JScrollPane();
	        overdue60Scroll.setViewportView(getOverdue60Editor());
	        overdue60Scroll.setPreferredSize(new Dimension(150, 50));
        	overdue60Scroll.setBorder(MesBorders.getStandardBorder());
        }

        return overdue60Scroll;
    }

    private JScrollPane getOverdue90Scroll() {
        if (overdue90Scroll == null) {

            overdue90Scroll = new JScrollPane();
	        overdue90Scroll.setViewportView(getOverdue90Editor());
	        overdue90Scroll.setPreferredSize(new Dimension(150, 50));
        	overdue90Scroll.setBorder(MesBorders.getStandardBorder());
        }

        return overdue90Scroll;
    }

    private JTextPane getOverdue00Editor() {
        if (overdue00Editor == null) {

        	overdue00Editor = new JTextPane();
	        // Setting the content type to text/rtf installs Swing's RTF editor kit. getText and
	        // setText use that kit to write and read the stored message.
	        overdue00Editor.setContentType("text/rtf");
        }

        return overdue00Editor;
    }
    /**
     * This method initializes overdue30Editor
     *
     * @return JTextPane
     */
    private JTextPane getOverdue30Editor() {
        if (overdue30Editor == null) {
        	overdue30Editor = new JTextPane();
	        overdue30Editor.putClientProperty("selectOnFocus", Boolean.FALSE);
	        overdue30Editor.setContentType("text/rtf");
        }
        return overdue30Editor;
    }

    private JTextPane getOverdue60Editor() {
        if (overdue60Editor == null) {

        	overdue60Editor = new JTextPane();
	        overdue60Editor.putClientProperty("selectOnFocus", Boolean.FALSE);
	        overdue60Editor.setContentType("text/rtf");
        }
        return overdue60Editor;
    }

    private JTextPane getOverdue90Editor() {
        if (overdue90Editor == null) {
        	overdue90Editor = new JTextPane();
	        overdue90Editor.putClientProperty("selectOnFocus", Boolean.FALSE);
	        overdue90Editor.setContentType("text/rtf");
        }
        return overdue90Editor;
    }

	private JPanel getToolBar() {

		// The array is filled from the fields at this moment, so each editor must already exist;
		// initialize ensures this by building the center panel first.
		formatterToolsPanel = new FormatterToolsPanel(new JTextPane[] { overdue00Editor, overdue30Editor, overdue60Editor, overdue90Editor });

		final JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		// getVaraibleSelector assigns the selector field, which AddVariableAction reads on the
		// next line, so it has to run first.
		toolBar.add(getVaraibleSelector());
		addVariableAction = new AddVariableAction(selector, true);
		// The button returned by JToolBar.add is made non-focusable, so clicking it does not take
		// keyboard focus away from the current editor.
		toolBar.add(addVariableAction).setFocusable(false);
		formatterToolsPanel.add(toolBar);

    	// The toolbar is nested inside the formatter tools panel, and that panel is what
    	// initialize places in the NORTH slot.
    	return formatterToolsPanel;
	}

	private VariableSelector getVaraibleSelector() {
		// A new selector is created on each call and stored in the field.
		selector = new VariableSelector();
    	selector.setOpaque(false);

		try {

			final String shortName = "za.co.galdafen.account_view";
			// The view node comes from the meta model, which is reached through the reactor
			// resolved from the container. Any failure along that path is logged, and the selector
			// is still returned without a view node.
			final IMetaNode metaNode = getMeta().getMetaNode(shortName);
			selector.setViewNode(metaNode);
			selector.getSelectedVariableName();

		} catch (Exception e) {

			LogUtils.logException(e);
		}

		return selector;
	}


    public boolean commitChanges() {

        // store is true here, so an empty limit is rejected. On success, statementLimit holds the
        // parsed value that is saved below.
        if (!validateStatementLimit(true))
			return false;

		Practice instance = Practice.getInstance();

		String practiceId = SQLUtils.fieldToString(instance.getId());
		// Messages are always saved under the practice-specific keys, even when the text was first
		// loaded from the shared fallback key.
		instance.setMessage(practiceId + "Statements.00Days", getText(overdue00Editor));
		instance.setMessage(practiceId + "Statements.30Days", getText(overdue30Editor));
		instance.setMessage(practiceId + "Statements.60Days", getText(overdue60Editor));
		instance.setMessage(practiceId + "Statements.90Days", getText(overdue90Editor));

		instance.setMinimumStatementBalance(statementLimit);
		instance.getSettings().putBoolean("statement.showDiagCodes", statementShowDiagnosisCodesBox.isSelected());
		// Settings are written before messages are stored, so a settings failure returns false
		// without storeMessages being attempted.
		try {
			instance.writeSettings();
		} catch (IOException e) {
			GaldaFen.showException(e);
			return false;
		}

		try {
			// A false result is shown as an ordinary error and rejects the commit.
			if (!instance.storeMessages()) {
				GaldaFen.showError("Failed to store Messages.");
				return false;
			}
		} catch (IOException e) {
			Application.showFatalException("Failed to store Messages.", e);
		}

		return true;
	}

    private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			// VerticalLayout stacks the options panel above the aging panel.
			centerPanel.setLayout(new VerticalLayout());
			centerPanel.add(getOptionsPanel());
			centerPanel.add(getAgingPanel());
		}

		return centerPanel;
	}

	private JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new JPanel();
			optionsPanel.setBorder(new CompoundBorder(new TitledBorder("Options"), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			optionsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			optionsPanel.add(new FieldLabel("Print Account Statements if Balance is greater than R"));
			optionsPanel.add(getStatementLimitText());
			optionsPanel.add(new FieldLabel(" Print Diagnosis Codes"));
			optionsPanel.add(getStatementShowDiagnosisCodesBox());
		}

		return optionsPanel;
	}

	private JTextField getStatementLimitText() {
    	if (statementLimitText == null) {
    		statementLimitText = new JTextField(5);
    		statementLimitText.setDocument(new DecimalDocument(999999.99d));
    		// The verifier passes store as false. Blank text therefore skips the "must be entered"
    		// check and goes straight to the parser, while text that fails to parse shows an error
    		// and keeps focus in the field.
    		statementLimitText.setInputVerifier(new InputVerifier() {

        	@Override
            public boolean verify(JComponent input) {
            	return validateStatementLimit(false);
            }


    		});
    	}
    	return statementLimitText;
    }

     private JCheckBox getStatementShowDiagnosisCodesBox() {
 		if (statementShowDiagnosisCodesBox == null) {
 			statementShowDiagnosisCodesBox = new JCheckBox();
 			// Starts selected; refresh then replaces this with the stored setting.
 			statementShowDiagnosisCodesBox.setSelected(true);
 		}

 		return statementShowDiagnosisCodesBox;
 	}

    /**
     * On every successful parse this also updates statementLimit, so the verifier keeps that field
     * current as the user leaves the text field. For example, with store true and blank text, the
     * error is shown, focus returns to the field and false is returned before any parsing.
     */
    private boolean validateStatementLimit(boolean store) {
        final String text = statementLimitText.getText().trim();
    	if (text.length() == 0 && store) {
    		GaldaFen.showValidationError("A Minimum Statement Limit must be entered");
    		statementLimitText.requestFocus();
    		return false;
    	}

		try {
			statementLimit = Utils.stringToDecimal(text);
		} catch (ParseException e) {
			GaldaFen.showValidationError("Invalid Minimum Statement Limit entered");
			statementLimitText.requestFocus();
			return false;
		}

		return true;
    }

    /**
     * Serializes the whole document through the editor's kit, which is the RTF kit after
     * setContentType, into bytes. The bytes are decoded with the platform default charset, the
     * same charset setText's getBytes uses. Line endings are written as \n. On failure the error
     * is logged and shown, and null is returned.
     */
    private String getText(final JTextPane editor) {

    	Object object = null;
    	final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    	try {
    		final EditorKit kit = editor.getEditorKit();
    		final StyledDocument doc = editor.getStyledDocument();

    		editor.setCaretPosition(0);

    		doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");

    		kit.write(baos, doc, 0, doc.getLength());
        	object = new String(baos.toByteArray());

    	} catch (Exception e) {
    		LogUtils.logException(e);
    		GaldaFen.showError("Failed to write to Notes");
    	}

    	return (String)object;
    }

    /**
     * A null text leaves the editor unchanged. Text not starting with the RTF header "{\rtf" is
     * inserted at offset 0 without styles, while RTF is parsed and appended at the end. Neither
     * path clears existing content, so this expects an empty editor, as at construction.
     */
    private void setText(final JTextPane editor, final String text) {

    	if (text != null) try {
    		final EditorKit kit = editor.getEditorKit();
    		final StyledDocument doc = editor.getStyledDocument();

    		// getEndPosition's offset is one past the content length, so this puts the caret at
    		// the end of the current content.
    		editor.setCaretPosition(doc.getEndPosition().getOffset() - 1);

    		doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
    		if (!text.startsWith("{\\rtf")) doc.insertString(0, text, null);
    		else {
    			kit.read(new ByteArrayInputStream(text.getBytes()), doc, doc.getLength());
    			if (doc.getLength() > 0)
    				doc.remove(doc.getLength() - 1, 1);
	        }

    	} catch (Exception e) {
    		LogUtils.logException(e);
    		GaldaFen.showError("Failed to refresh to Notes");
    	}

    	return;
    }

	/**
	 * Cached after the first call. The Exception from the reactor lookup propagates to
	 * getVaraibleSelector, which logs it.
	 */
	private IMeta getMeta() throws Exception {
		if (meta == null) {
			meta = getReactor().meta();
		}

		return meta;
	}

	private IReactor getReactor() throws Exception {
		// The reactor is resolved once, by name "galdafen", and cached. The same goes for meta in
		// getMeta.
		if (reactor == null) {
			reactor = container.resolve(IReactor.class, "galdafen");
		}

		return reactor;
	}


}
