/*
 * Modal dialog for editing an SMS message, with a toolbar that inserts variable names into the
 * text. The title shows a live count of characters left out of 160. OK checks the practice SMS
 * settings unless SMS test mode is on, records the text, clears the cancelled flag and closes.
 * Callers read cancelled() and getSMSMessage() once the dialog closes. setViewNode resolves a meta
 * node through a reactor from the application's object container to configure the variable
 * selector.
 */
package za.co.galdafen.account.ui;

import com.jgoodies.validation.util.ValidationUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import za.co.galdafen.common.ui.AddVariableAction;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.LimitedPlainDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.SMSSettings;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.VariableSelector;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.IMeta;
import za.co.pelvito.IReactor;

public class SMSSettingsDialog extends JDialog
{
	private JPanel centerPanel;
	private JPanel variablePanel;
	private JPanel warningPanel;
	private JToolBar toolBar;
	private JTextArea smsMessageText;
	private JScrollPane smsContentScroll;
	private JButton getAddVariableButton;
	/**
	 * Recomputed from the text length on every document change.
	 */
	private int smsCharactersRemaining = 160;
	/**
	 * True by default, so closing the window or pressing Cancel counts as cancelled; only a
	 * successful OK clears it.
	 */
	protected boolean cancelled = true;
	/**
	 * Makes the over-length warning appear at most once per dialog instance.
	 */
	private boolean warned = false;
	/**
	 * Holds the starting text until OK or focus loss copies the text area back into it.
	 */
	private String messageText;
	
	private IObjectContainer container;
	private IReactor reactor;
	private IMeta meta;

	VariableSelector variableSelector = new VariableSelector();
	
	public SMSSettingsDialog(String message)
	{
		this(Application.getInstance().getApplicationFrame(), message);
	}
	
	public SMSSettingsDialog(Frame frame, String message)
	{
		// Modal, so showing the dialog blocks the caller until dispose.
		super(frame, true);
		this.messageText = message;
		initialize();
	}

	public SMSSettingsDialog(Dialog frame, String message)
	{
		super(frame, true);
		this.messageText = message;
		initialize();
	}

	private void initialize()
	{
		// Resolved first because getReactor later reads it.
		container = Application.getInstance().getManager(IObjectContainer.class);

		setTitle("SMS Message");
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(3, 3));
		((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Building the scroll pane creates the text area, which copies messageText. This is why
		// the constructors set messageText before calling initialize.
		getContentPane().add(getSMSContentScroll(), BorderLayout.CENTER);
		getContentPane().add(getToolBar(), BorderLayout.NORTH);
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new ButtonAreaLayout());
		JButton btn = new JButton();
		btn.setText("OK");
		btn.setMnemonic('O');
		btn.setDefaultCapable(true);
		btn.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				okButtonActionPerformed(e);
			}
		});
		getRootPane().setDefaultButton(btn);
		btnPanel.add(btn);
		btn = new JButton();
		btn.setText("Cancel");
		btn.setMnemonic('C');
		btn.setDefaultCapable(true);
		btn.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				cancelled = true;
				dispose();
			}
		});
		getRootPane().setDefaultButton(btn);
		btnPanel.add(btn);
		getContentPane().add(btnPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	protected void okButtonActionPerformed(ActionEvent e)
	{
		// In SMS test mode the settings check is skipped. Otherwise, missing settings or a blank
		// user name show an error and leave the dialog open, with cancelled still true.
		if (!Utils.isTestMode("SMS"))
		{
			final SMSSettings smsSettings = Practice.getInstance().getSMSSettings();
			if ((smsSettings == null) || ValidationUtils.isBlank(smsSettings.getUserName()))
			{
				Application.showError("Cannot send SMS. Please check your SMS settings");
				return;
			}
		}

		cancelled = false;
		// Copies the edited text into messageText before dispose so getSMSMessage returns it.
		validateSMSMessage(false);
		dispose();		
	}

	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.add(getSMSContentScroll(), BorderLayout.SOUTH);
		}
		return centerPanel;
	}
	
	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar();
			toolBar.add(variableSelector);
			// The button added for the action is made non-focusable, so clicking it does not take
			// focus from the text area.
			toolBar.add(new AddVariableAction(variableSelector, false)).setFocusable(false);
			toolBar.setFloatable(false);
			toolBar.setFocusable(false);
			toolBar.setBorderPainted(false);
		}
		return toolBar;
	}
	
	private JButton getAddVariableButton() {
		if (getAddVariableButton == null) {
			getAddVariableButton = new JButton();
			getAddVariableButton.setText("Add variable");
			getAddVariableButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addVariable();
				}
			});
		}
		return getAddVariableButton;
	}

	private JPanel getVariablePanel() {
		if (variablePanel == null) {
			variablePanel = new JPanel(new BorderLayout(5, 5));
		}
		return variablePanel;
	}
	
	private JTextArea getSMSMessageText() {
		if (smsMessageText == null) {
			smsMessageText = new JTextArea();
			// The document is installed before setText so the initial text goes into it. The
			// listener is added after setText, so the title shows no count until the first edit.
			smsMessageText.setDocument(new LimitedPlainDocument());
			smsMessageText.setColumns(50);
			smsMessageText.setRows(4);
			smsMessageText.setText(messageText);
			smsMessageText.setLineWrap(true);
			smsMessageText.setWrapStyleWord(true);
			// Always returns true. It only syncs messageText when focus leaves the text area.
			smsMessageText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent comp) {
					return validateSMSMessage(false);
				}
			});
			
			smsMessageText.getDocument().addDocumentListener(new DocumentListener()
			{
				
				@Override
				public void removeUpdate(DocumentEvent e)
				{
					updateChrsRemaining();
				}
				
				@Override
				public void insertUpdate(DocumentEvent e)
				{
					updateChrsRemaining();
				}
				
				@Override
				public void changedUpdate(DocumentEvent e)
				{
					updateChrsRemaining();
				}
			});
		}
		return smsMessageText;
	}

	private void updateChrsRemaining()
	{
		// For example, 170 characters give -10. The warning fires the first time the count reaches
		// 0 or below, which is at exactly 160 characters.
		smsCharactersRemaining = 160 - smsMessageText.getText().length(); 
		setTitle("SMS Message      Chars Remaining " + smsCharactersRemaining);

		if ((smsCharactersRemaining <= 0) && !warned)
		{
			GaldaFen.showMessage("SMS messages longer than 160 characters\n may be split when sending\n", "SMS Warning", JOptionPane.WARNING_MESSAGE);
			warned = true;
		}
		
	}

	private JScrollPane getSMSContentScroll() {
		if (smsContentScroll == null) {
			smsContentScroll = new JScrollPane();
			smsContentScroll.setViewportView(getSMSMessageText());
			smsContentScroll.setPreferredSize(new Dimension(500, 100));
			smsContentScroll.add(new FieldLabel("The message to appear in the SMS"));
			smsContentScroll.setBorder(MesBorders.getStandardBorder());
		}
		return smsContentScroll;
	}

	private boolean validateSMSMessage(boolean flash) {
		messageText = smsMessageText.getText();
		return true;
	}

	public boolean cancelled()
	{
		return cancelled;
	}
	
	public String getSMSMessage()
	{
		return messageText;
	}
	
	/**
	 * Inserts the selected variable name at the selection start without removing any selected
	 * text. Nothing happens if no variable is chosen.
	 */
	private void addVariable()
	{
		if (smsMessageText == null)
			return;
		
		int pos = smsMessageText.getSelectionStart();
		try
		{
			if (variableSelector.getSelectedVariableName() != null)
				smsMessageText.getDocument().insertString(pos, variableSelector.getSelectedVariableName(), null);
		}
		catch (BadLocationException e)
		{
			GaldaFen.showException(e);
		}
	}

	/**
	 * The meta object and the reactor are each resolved once and cached. The reactor is looked up
	 * by the name "galdafen", and failures propagate to the caller.
	 */
	private IMeta getMeta() throws Exception 
	{
		if (meta == null) 
		{
			meta = getReactor().meta();
		}
		return meta;
	}

	private IReactor getReactor() throws Exception 
	{
		if (reactor == null) 
		{
			reactor = container.resolve(IReactor.class, "galdafen");
		}
		return reactor;
	}

	/**
	 * A null view node clears the selector's node. Any failure is logged and leaves the selector
	 * unchanged.
	 */
	public void setViewNode(final String viewNode)
	{
		try
		{
			variableSelector.setViewNode(viewNode == null ? null : getMeta().getMetaNode(viewNode));
		}
		catch (Exception e)
		{
			LogUtils.logException(e);
		}
	}
}
