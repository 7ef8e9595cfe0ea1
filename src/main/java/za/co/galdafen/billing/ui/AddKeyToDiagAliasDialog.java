/*
 * Modal dialog that adds search words to a diagnosis so the diagnosis can be found by them. The
 * code field fills from the diagnosis passed in. Pressing Enter in it, or clicking Ok, looks the
 * code up again through refresh, which replaces the selection and shows its description. On Ok,
 * the words are split on spaces, and each word not yet linked to the code is stored as a
 * user_diag_alias entry. Cancel closes without writing.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;

public class AddKeyToDiagAliasDialog extends JDialog
{

	private JPanel mainPanel = null;
	private JPanel keyPanel = null;
	private JTextField codeText = null;
	private JTextField keyText = null;
	private ValueLabel selectionLabel = null;
	private Diagnosis selection;

	public AddKeyToDiagAliasDialog(Diagnosis aSelection)
	{
		// The dialog is owned by the application's main frame and is centred on it once built.
		super(GaldaFen.getMainFrame());
		selection = aSelection;
		initialize();
		setLocationRelativeTo(getParent());
	}

	/**
	 * Initializes the dialog
	 */
	private void initialize()
	{
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		this.setTitle("Add a search word or words to a Diagnosis");
		setModal(true);

		this.setContentPane(getMainPanel());
		// pack runs after the content pane is set, so the size fits the fields and buttons.
		pack();
	}

	/**
	 * Initializes the main panel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel()
	{
		if (mainPanel == null)
		{
			final BorderLayout lb = new BorderLayout();
			mainPanel = new JPanel();
			mainPanel.setLayout(lb);
			lb.setHgap(3);
			lb.setVgap(3);
			mainPanel
					.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			mainPanel.add(getKeyPanel(), BorderLayout.NORTH);
			mainPanel.add(getButtonsPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	/**
	 * Initializes the panel holding the code and words fields
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getKeyPanel()
	{
		if (keyPanel == null)
		{
			selectionLabel = new ValueLabel();
			selectionLabel.setText(selection == null ? ""
					: selection.getDescription());
			keyPanel = new JPanel();
			keyPanel.setLayout(new ColumnLayout(1));

			JPanel lastPanel = new JPanel();
			lastPanel.setLayout(new ColumnLayout(3, 3, 3));
			lastPanel.add(new JLabel("Code"));
			lastPanel.add(getCodeText());
			lastPanel.add(selectionLabel);
			keyPanel.add(lastPanel);

			lastPanel = new JPanel();
			lastPanel.setLayout(new ColumnLayout(2, 3, 3));
			lastPanel.add(new JLabel("Words"));
			lastPanel.add(getKeyText());
			keyPanel.add(lastPanel);

		}
		return keyPanel;
	}

	/**
	 * Creates the panel holding the Ok and Cancel buttons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonsPanel()
	{
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new ButtonAreaLayout());
		final JButton jButton = new JButton("Ok");
		jButton.setMnemonic('o');
		jButton.setVerifyInputWhenFocusTarget(true);
		jButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Refreshing first means a code typed without pressing Enter is still used. If the
				// lookup gives null, nothing is written and the dialog still closes.
				refresh();
				if (selection != null)
				{
					write();
				}
				dispose();
			}
		});
		buttonsPanel.add(jButton);
		final JButton jButton1 = new JButton("Cancel");
		jButton1.setMnemonic('c');
		jButton1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		buttonsPanel.add(jButton1);
		return buttonsPanel;
	}

	/**
	 * Initializes the search words field
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getKeyText()
	{
		if (keyText == null)
		{
			keyText = new JTextField();

			keyText.setColumns(30);
			keyText.setDocument(new UppercaseDocument(50));
			keyText.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
				}
			});
		}
		return keyText;
	}

	/**
	 * Initializes the diagnosis code field
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getCodeText()
	{
		if (codeText == null)
		{
			codeText = new JTextField();
			codeText.setDocument(new UppercaseDocument(6));
			codeText.setColumns(6);
			if (selection == null)
			{
				codeText.setText("");
			}
			else
			{
				// The field is filled from the diagnosis passed in, or left blank when none was
				// given.
				codeText.setText(selection.getCode());
			}
			codeText.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					refresh();
				}
			});

		}
		return codeText;
	}

	private void refresh()
	{
		try
		{
			// The selection is replaced even when the new code matches nothing. The label is then
			// cleared, and the old diagnosis is no longer written to.
			selection = Diagnosis.getDiagnosis(codeText.getText());
			selectionLabel.setText(selection == null ? ""
					: selection.getDescription());
		}
		catch (CacheException ex)
		{
			GaldaFen.showException(ex);
		}
	}

	private void write()
	{
		// Only the space is a delimiter, and runs of spaces give no empty tokens. For example,
		// "BACK  PAIN" gives BACK and PAIN, each stored as its own alias.
		StringTokenizer t = new StringTokenizer(keyText.getText().trim(), " ");
		final String sCode = selection.getCode();
		String sKey, sQuery;

		while (t.hasMoreTokens())
		{
			sKey = t.nextToken();
			sQuery = Strings.formatString("UserDiagAlias.Select",
					SQLUtils.valueToParam(sKey), SQLUtils.valueToParam(sCode));

			try
			{
				Object o[][] = CacheManager.executeQuery(sQuery);
				// An empty or null result means this word and code pair is not stored yet, so
				// duplicates are skipped.
				if (o == null || o.length < 1)
				{
					// The entry is the code and the word, each turned into a parameter and joined
					// by "|".
					CacheManager.addToCache("user_diag_alias", SQLUtils
							.valueToParam(sCode)
							+ "|" + SQLUtils.valueToParam(sKey));
				}
			}
			catch (CacheException e)
			{
				// A failure on one word is shown, and the loop goes on with the remaining words.
				GaldaFen.showException(e);
			}

		}
	}
}
