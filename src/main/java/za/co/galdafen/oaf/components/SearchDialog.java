package za.co.galdafen.oaf.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXHyperlink;

/**
 * Advanced dialog for searching
 * 
 * <p>
 * This dialog has:
 * </p>
 * <ol>
 * <li>Search Providers</li>
 * <li>Search Criteria</li>
 * <li>Search Actions</li>
 * <li>Advanced Search</li>
 * </ol>
 */
public class SearchDialog extends JDialog {
	private JPanel searchPanel;
	private JTabbedPane searchProviderPane;
	private JPanel panel3;
	private JPanel searchActionPanel;
	private JTextField searchTextField;
	private JButton searchButton;
	private JPanel hyperLinkPanel;
	private JXHyperlink advancedHyperLink;
	private JXCollapsiblePane collapsiblePane;
	private JPanel advancedContentPanel;

	/**
	 * Creates the dialog with a frame owner
	 * 
	 * @param owner
	 */
	public SearchDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * Creates the dialog with a dialog owner
	 * 
	 * @param owner
	 */
	public SearchDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	/**
	 * Handle advanced hyperlink press
	 * 
	 * @param event
	 */
	private void advancedHyperLinkActionPerformed(ActionEvent event) {
		// The pane was made invisible in initialize, so it is made visible before the collapsed
		// state is switched, and the dialog, packed for the search row only, is packed again to
		// make room for it.
		collapsiblePane.setVisible(true);
		collapsiblePane.setCollapsed(!collapsiblePane.isCollapsed());
		pack();
	}

	/**
	 * Initialize components
	 */
	private void initialize() {

		searchPanel = new JPanel();
		searchProviderPane = new JTabbedPane();
		panel3 = new JPanel();
		searchActionPanel = new JPanel();
		searchTextField = new JTextField();
		searchButton = new JButton();
		hyperLinkPanel = new JPanel();
		advancedHyperLink = new JXHyperlink();
		collapsiblePane = new JXCollapsiblePane();
		advancedContentPanel = new JPanel();

		// The title and the button share the same message key.
		setTitle(Messages.getString("SearchDialog.Search")); //$NON-NLS-1$
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		// ======== searchPanel ========
		searchPanel.setLayout(new BorderLayout());

		// ======== searchProviderPane ========
		searchProviderPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		searchProviderPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		// ======== panel3 ========
		{
			panel3.setLayout(new FlowLayout());
		}
		// The "Test" tab is a fixed placeholder that does not use Messages, unlike the other
		// labels.
		searchProviderPane.addTab("Test", panel3); //$NON-NLS-1$

		searchPanel.add(searchProviderPane, BorderLayout.NORTH);

		// ======== searchActionPanel ========
		searchActionPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		searchActionPanel.setLayout(new BorderLayout());
		searchActionPanel.add(searchTextField, BorderLayout.CENTER);

		// ---- searchButton ----
		searchButton.setText(Messages.getString("SearchDialog.Search")); //$NON-NLS-1$
		searchButton.setMargin(new Insets(2, 5, 2, 5));
		searchActionPanel.add(searchButton, BorderLayout.EAST);

		searchPanel.add(searchActionPanel, BorderLayout.CENTER);

		// ======== hyperLinkPanel ========
		hyperLinkPanel.setLayout(new BorderLayout());

		// ---- advancedHyperLink ----
		advancedHyperLink.setText(Messages.getString("SearchDialog.Advanced")); //$NON-NLS-1$
		advancedHyperLink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				advancedHyperLinkActionPerformed(e);
			}
		});
		hyperLinkPanel.add(advancedHyperLink, BorderLayout.EAST);

		searchPanel.add(hyperLinkPanel, BorderLayout.SOUTH);

		contentPane.add(searchPanel, BorderLayout.NORTH);

		// ======== collapsiblePane ========
		{
			collapsiblePane.setInheritsPopupMenu(true);
			collapsiblePane.setBorder(new EmptyBorder(5, 5, 5, 5));
			// The advanced pane starts both hidden and collapsed, so the first pack sizes the
			// dialog for the search row only.
			collapsiblePane.setVisible(false);
			collapsiblePane.setCollapsed(true);
			Container collapsiblePaneContentPane = collapsiblePane
					.getContentPane();
			collapsiblePaneContentPane.setLayout(new BorderLayout());

			// ======== advancedContentPanel ========
			advancedContentPanel.setBorder(new LineBorder(Color.red, 4));
			advancedContentPanel.setLayout(new BorderLayout());
			collapsiblePaneContentPane.add(advancedContentPanel,
					BorderLayout.CENTER);
		}
		contentPane.add(collapsiblePane, BorderLayout.CENTER);
		// pack runs before setLocationRelativeTo so the dialog is centred using its final size.
		pack();
		setLocationRelativeTo(getOwner());

	}

}
