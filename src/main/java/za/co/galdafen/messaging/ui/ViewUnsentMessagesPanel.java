/*
 * Shows unsent messages in a sortable table with a title bar of send, refresh and delete tools, a
 * collapsible row of filter fields, and success and failure totals at the bottom. The constructor
 * builds every widget through lazy getters, and setViewModel must follow it. setViewModel links
 * the table model, installs a RowSorter that the view model keeps in its sorter field, binds the
 * filter fields, combo boxes and total labels to view model properties, and then loads the filters
 * and data. The tool actions check for a view model first and do nothing until one is set.
 */
package za.co.galdafen.messaging.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.CheckBoxProvider;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.sort.SortController;
import org.jdesktop.swingx.sort.SortUtils;
import org.jdesktop.swingx.sort.StringValueProvider;
import org.jdesktop.swingx.sort.TableSortController;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.table.CheckBoxTableHeader;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.LabelCellRenderer;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.TableMirrorLayout.Constraint;
import za.co.galdafen.oaf.progress.WorkerPane;

public class ViewUnsentMessagesPanel extends JPanel {

	private UnsentMessagesViewModel viewModel;
	private TitleBar titlePanel;
	private JToolBar toolBar;
	private JPanel filterPanel;
	private JLabel chevronLabel;
	private JXCollapsiblePane collapsibleFilterPane;
	private JTextField dateText;
	private JComboBox typeComboBox;
	private JTextField subjectText;
	private JTextField recipientsText;
	private JComboBox folderComboBox;
	private JLabel clearButton;
	private CheckBoxTableHeader chkHeader;
	private JScrollPane scrollPane;
	private JXTable table;
	private UnsentMessagesTableModel unsentMessagesTableModel;
	private JPanel totalsPanel;
	private JLabel okLabel;
	private JLabel failLabel;

	/**
	 * Extends TableRowSorter for the actual sorting and filtering. Sort orders are read and set on
	 * this sorter's own sort keys; the other SortController calls are forwarded to a separate
	 * TableSortController.
	 */
	static final class RowSorter extends TableRowSorter<UnsentMessagesTableModel>
		implements SortController<UnsentMessagesTableModel> {

		/**
		 * Holds the sortable flag, sort order cycle and string value provider for the
		 * SortController methods; it is built on the same table model but is never installed on
		 * the table.
		 */
		private TableSortController<UnsentMessagesTableModel> delegate;

		/**
		 * Private, so only this panel builds one; setViewModel makes a new sorter each time it is
		 * called.
		 */
		private RowSorter(
				UnsentMessagesTableModel model) {

			super(model);
			this.delegate =
					new TableSortController<>(model);
		}

		@Override
		public SortOrder getSortOrder(
				int column) {

			// Only the first key for the column counts, and a column with no key reports UNSORTED
			// instead of null.
			SortKey key = SortUtils.getFirstSortKeyForColumn(getSortKeys(), column);
			return key == null ? SortOrder.UNSORTED : key.getSortOrder();
		}

		@Override
		public SortOrder[] getSortOrderCycle() {

			return this.delegate.getSortOrderCycle();
		}

		@Override
		public StringValueProvider getStringValueProvider() {

			return this.delegate.getStringValueProvider();
		}

		@Override
		public boolean isSortable() {

			return this.delegate.isSortable();
		}

		@Override
		public void resetSortOrders() {

			// Passing null to setSortKeys leaves the sorter with an empty key list, which drops
			// every column's sort.
			setSortKeys(null);
		}

		@Override
		public void setSortOrder(
				int column,
				SortOrder order) {

			// The copy is needed because the list returned by getSortKeys may not be changeable;
			// moving the column's key to the front makes it the primary sort, so keys
			// [(2,ASC),(0,DESC)] with setSortOrder(0, ASC) become [(0,ASC),(2,ASC)].
			List<SortKey> keys = new ArrayList<>(getSortKeys());
			SortUtils.removeFirstSortKeyForColumn(keys, column);
			keys.add(0, new SortKey(column, order));
			setSortKeys(keys);
		}

		@Override
		public void setSortOrderCycle(
				SortOrder... orders) {

			this.delegate.setSortOrderCycle(orders);
		}

		@Override
		public void setSortable(
				boolean sortable) {

			this.delegate.setSortable(sortable);
		}

		@Override
		public void setStringValueProvider(
				StringValueProvider provider) {

			this.delegate.setStringValueProvider(provider);
		}
	}

	/**
	 * Does the same job as the Send tool on the step, but this one sits in the panel's title bar.
	 */
	private class SendAction extends AbstractAction {
		public SendAction() {

			putValue(NAME, "<html><body align=\"center\"><b><u>S</u>end</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(SHORT_DESCRIPTION, "Send");
			putValue(SMALL_ICON, Application.getInstance().getTinyIcon("send-16.png"));
		}

		public void actionPerformed(ActionEvent e) {

			if (viewModel != null) {
				// getSelectedItemCount has already told the user when nothing is selected, so a
				// zero count just skips the send.
				if (getSelectedItemCount() > 0) {
					// The result of sendMessages is handed to a progress dialog titled "Sending"
					// that belongs to this panel.
					WorkerPane.showDialog(
							ViewUnsentMessagesPanel.this,
							"Sending",
							viewModel.sendMessages());
				}
			}
		}
	}

	private class RefreshAction extends AbstractAction {
		public RefreshAction() {

			putValue(NAME, "<html><body align=\"center\"><b><u>R</u>efresh</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_R);
			putValue(SHORT_DESCRIPTION, "Refesh");
			putValue(SMALL_ICON, Application.getInstance().getTinyIcon("refresh-16.png"));
		}

		public void actionPerformed(ActionEvent e) {

			if (viewModel != null) {
				// The header checkbox is cleared first so that it does not stay ticked over the
				// freshly loaded rows.
				chkHeader.setSelected(false);
				viewModel.refresh();
				// Redraws the panel, including the header renderer whose state was just changed.
				repaint();
			}
		}
	}

	private class DeleteAction extends AbstractAction {
		public DeleteAction() {

			putValue(NAME, "<html><body align=\"center\"><b><u>D</u>elete</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_T);
			putValue(SHORT_DESCRIPTION, "Delete");
			putValue(SMALL_ICON, Application.getInstance().getTinyIcon("empty_trash-16.png"));
		}

		public void actionPerformed(ActionEvent e) {

			if (viewModel != null) {
				int selected = getSelectedItemCount();
				if (selected > 0) {
					// The count is put into the prompt, for example "delete these 3 item(s).";
					// only a return of 0 deletes, and any other answer leaves the items.
					if (Application.showConfirmation(
							"Please confirm that you want to delete these " + selected
									+ " item(s).",
							"Confirm Deletion") == 0) {
						viewModel.deleteSelection();
					}
				}
			}
		}
	}

	/**
	 * Returns the number of selected items, informing the user when nothing is selected.
	 */
	public int getSelectedItemCount() {

		// The actions go ahead only when this returns more than zero, so the message is shown at
		// most once per click.
		int count = viewModel.getSelectedCount();
		if (count < 1) {
			Application.showInformation("No items have been selected.", "No Items Selected");
		}
		return count;
	}

	public ViewUnsentMessagesPanel() {
		super();

		// The title bar and the filter panel are stacked in one north panel, so the table in the
		// centre gets all the remaining height.
		setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		panel.add(getTitlePanel(), BorderLayout.NORTH);
		panel.add(getFilterPanel(), BorderLayout.CENTER);

		add(panel, BorderLayout.NORTH);
		add(getScrollPane(), BorderLayout.CENTER);
		add(getTotalsPanel(), BorderLayout.SOUTH);

	}

	private TitleBar getTitlePanel() {

		if (titlePanel == null) {
			titlePanel = new TitleBar("Messages");
			titlePanel.addTool(new SendAction());
			titlePanel.addTool(new RefreshAction());
			titlePanel.addTool(new DeleteAction());
		}
		return titlePanel;
	}

	private static JLabel getTitleLabel() {

		JLabel titleLabel = new JLabel("Messages");
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 14));
		return titleLabel;
	}

	private JPanel getTotalsPanel() {

		if (totalsPanel == null) {
			FlowLayout flowLayout2 = new java.awt.FlowLayout();
			totalsPanel = new JPanel();
			totalsPanel.setLayout(flowLayout2);
			flowLayout2.setAlignment(FlowLayout.RIGHT);
			okLabel = new JLabel();
			okLabel.setIcon(Application.getInstance().getTinyIcon("ok.png"));
			okLabel.setText("0");
			failLabel = new JLabel();
			failLabel.setIcon(Application.getInstance().getTinyIcon("excludebox.png"));
			failLabel.setText("0");
			totalsPanel.add(okLabel);
			totalsPanel.add(failLabel);
			totalsPanel.setPreferredSize(new Dimension(300, 22));
		}
		return totalsPanel;
	}

	public void setViewModel(
			UnsentMessagesViewModel viewModel) {

		this.viewModel = viewModel;
		this.unsentMessagesTableModel.setViewModel(viewModel);
		// The sorter is stored on the view model as well as installed on the table, so the view
		// model works with the same sorter that the table shows.
		this.viewModel.sorter = new RowSorter(getMessagesTableModel());
		this.table.setRowSorter(this.viewModel.sorter);
		// The bindings need the view model and the filter and total widgets, which the constructor
		// has already created.
		initDataBindings();
		// These calls come after the bindings so that the lists and filter values they change can
		// reach the bound widgets.
		this.viewModel.refreshFilters();
		this.viewModel.refresh();
		this.viewModel.clearFilter();
	}

	/**
	 * This method initializes scrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getScrollPane() {

		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.add(getTable(), null);
			// The viewport view is what the scroll pane actually shows and scrolls.
			this.scrollPane.setViewportView(this.getTable());
			this.scrollPane.setBackground(java.awt.Color.WHITE);
		}
		return scrollPane;
	}

	/**
	 * This method initializes table
	 * 
	 * @return org.jdesktop.swingx.JXTable
	 */
	private JXTable getTable() {

		if (table == null) {
			table = new JXTable();
			table.setModel(getMessagesTableModel());
			table.setColumnSelectionAllowed(false);
			table.setRowSelectionAllowed(true);
			// Only one row at a time can be highlighted; the rows picked for an action are counted
			// through the view model instead.
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setAutoResizeMode(JXTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			// Columns stay in model order, so the fixed column indexes used by the filter row
			// constraints and the header checkbox keep matching.
			table.getTableHeader().setReorderingAllowed(false);
			table.setShowGrid(false);

			// Finds the view column that shows model column 0 and gives its header a checkbox
			// renderer, which the refresh action later resets.
			TableColumn column = table.getColumn(table.convertColumnIndexToView(0));
			this.chkHeader = new CheckBoxTableHeader(column);
			column.setHeaderRenderer(this.chkHeader);

			// Date cells show the year, the abbreviated month and the day, in that order.
			table.setDefaultRenderer(Date.class, new DateCellRenderer("yyyy MMM dd"));
			table.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
			table.setDefaultRenderer(Boolean.class, new DefaultTableRenderer(new CheckBoxProvider() {
				@Override
				protected void format(CellContext context) {

					super.format(context);
					// Checkbox cells in rows that cannot be edited are drawn disabled, so they
					// look greyed out rather than clickable.
					rendererComponent.setEnabled(context.isEditable());
				}
			}));

		}
		return table;
	}

	/**
	 * This method initializes tableModel
	 * 
	 * @return UnsentMessagesTableModel
	 */
	private UnsentMessagesTableModel getMessagesTableModel() {

		if (unsentMessagesTableModel == null) {
			unsentMessagesTableModel = new UnsentMessagesTableModel();
		}
		return unsentMessagesTableModel;
	}

	private JPanel getFilterPanel() {

		// The grid puts the "Filter By" separator at (0,0), stretching with a 3-pixel left inset,
		// and the chevron at (1,0) at its natural size with a 3-pixel right inset. The collapsible
		// filter pane goes on row 1 and stretches sideways.
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.anchor = GridBagConstraints.WEST;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.weightx = 1.0D;

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.anchor = GridBagConstraints.WEST;
		gridBagConstraints2.fill = GridBagConstraints.NONE;
		gridBagConstraints2.weightx = 0.0D;
		gridBagConstraints2.insets = new Insets(0, 0, 0, 3);

		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.insets = new Insets(0, 3, 0, 0);

		if (filterPanel == null) {
			filterPanel = new JPanel();
			filterPanel.setLayout(new GridBagLayout());

			filterPanel.add(
					new TitleSeparator("Filter By"), gridBagConstraints1);

			filterPanel.add(getChevronLabel(), gridBagConstraints2);

			filterPanel.add(getCollapsibleFilterPane(), gridBagConstraints3);
		}
		return filterPanel;
	}

	private JLabel getChevronLabel() {

		if (chevronLabel == null) {
			chevronLabel = new JLabel();
			chevronLabel.setIcon(Application.getInstance().getTinyIcon("expand.png"));
			chevronLabel.addMouseListener(new java.awt.event.MouseAdapter() {
				// Starts true to match the pane, which getCollapsibleFilterPane creates already
				// collapsed.
				boolean collapsed = true;

				public void mouseClicked(
						java.awt.event.MouseEvent e) {

					if (collapsed) {
						chevronLabel.setIcon(Application.getInstance().getTinyIcon("collapse.png"));
					} else {
						chevronLabel.setIcon(Application.getInstance().getTinyIcon("expand.png"));
					}
					// The icon is set from the old state, and then the flag is flipped and
					// applied; a first click shows collapse.png, sets collapsed to false and opens
					// the pane.
					collapsibleFilterPane.setCollapsed(collapsed = !collapsed);
				}
			});
		}
		return chevronLabel;
	}

	private JXCollapsiblePane getCollapsibleFilterPane() {

		collapsibleFilterPane = new JXCollapsiblePane();
		// The pane's layout is given the table, so the filter widgets are laid out against the
		// table's columns.
		collapsibleFilterPane.setLayout(new TableMirrorLayout(collapsibleFilterPane, getTable()));
		collapsibleFilterPane.setAnimated(false);
		collapsibleFilterPane.setCollapsed(true);

		// Each Constraint names a table column index with a span of one, and indexes 0 to 6 are
		// given to the seven widgets in table order.
		Constraint dateViewConstraint = new Constraint();
		dateViewConstraint.columnIndex = 0;
		dateViewConstraint.colSpan = 1;

		Constraint dateEditConstraint = new Constraint();
		dateEditConstraint.columnIndex = 1;
		dateEditConstraint.colSpan = 1;

		Constraint typeComboConstraint = new Constraint();
		typeComboConstraint.columnIndex = 2;
		typeComboConstraint.colSpan = 1;

		Constraint subjectPanelConstraint = new Constraint();
		subjectPanelConstraint.columnIndex = 3;
		subjectPanelConstraint.colSpan = 1;

		Constraint recipientsPanelConstraint = new Constraint();
		recipientsPanelConstraint.columnIndex = 4;
		recipientsPanelConstraint.colSpan = 1;

		Constraint folderPanelConstraint = new Constraint();
		folderPanelConstraint.columnIndex = 5;
		folderPanelConstraint.colSpan = 1;

		Constraint clearPanelConstraint = new Constraint();
		clearPanelConstraint.columnIndex = 6;
		clearPanelConstraint.colSpan = 1;

		// An empty label fills column 0, the checkbox column, so the date filter lines up with
		// column 1.
		collapsibleFilterPane.add(
				new JLabel(), dateViewConstraint);
		collapsibleFilterPane.add(
				getDateFilter(), dateEditConstraint);
		collapsibleFilterPane.add(
				getTypeFilterCombo(), typeComboConstraint);
		collapsibleFilterPane.add(
				getSubjectFilter(), subjectPanelConstraint);
		collapsibleFilterPane.add(
				getRecipientsFilter(), recipientsPanelConstraint);
		collapsibleFilterPane.add(
				getFolderFilterCombo(), folderPanelConstraint);
		collapsibleFilterPane.add(
				getClearButton(), clearPanelConstraint);

		return collapsibleFilterPane;
	}

	/**
	 * This method initializes clearButton
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getClearButton() {

		if (clearButton == null) {
			clearButton = new JLabel(Application.getInstance().getTinyIcon("cancel.png"));
			clearButton.setHorizontalAlignment(JLabel.LEFT);
			clearButton.setBorder(new EmptyBorder(2, 10, 0, 0));
			clearButton.addMouseListener(new java.awt.event.MouseAdapter() {
				public void mouseClicked(
						java.awt.event.MouseEvent e) {

					// Clearing goes through the view model; the cleared values reach the filter
					// fields through the bindings that setViewModel made.
					if (viewModel != null) viewModel.clearFilter();
				}
			});
		}
		return clearButton;
	}

	/**
	 * This method initializes folderComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getFolderFilterCombo() {

		if (folderComboBox == null) {
			folderComboBox = new JComboBox<>();
		}
		return folderComboBox;
	}

	/**
	 * This method initializes recipientsText
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getRecipientsFilter() {

		if (recipientsText == null) {
			recipientsText = new JTextField();
		}
		return recipientsText;
	}

	/**
	 * This method initializes subjectText
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getSubjectFilter() {

		if (subjectText == null) {
			subjectText = new JTextField();
		}
		return subjectText;
	}

	/**
	 * This method initializes typeComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getTypeFilterCombo() {

		if (typeComboBox == null) {
			typeComboBox = new JComboBox<>();
		}
		return typeComboBox;
	}

	/**
	 * This method initializes dateText
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getDateFilter() {

		if (dateText == null) {
			dateText = new JTextField();
		}
		return dateText;
	}

	protected void initDataBindings() {

		// The three text filters use READ_WRITE, so typing in a field updates the matching view
		// model property, and the property's value is copied into the field when the binding is
		// bound.
		BeanProperty<UnsentMessagesViewModel, String> unsentMessagesViewModelBeanProperty = BeanProperty.create("dateFilter");
		BeanProperty<JTextField, String> jTextFieldBeanProperty = BeanProperty.create("text");
		AutoBinding<UnsentMessagesViewModel, String, JTextField, String> autoBinding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, viewModel, unsentMessagesViewModelBeanProperty, dateText, jTextFieldBeanProperty);
		autoBinding.bind();

		BeanProperty<UnsentMessagesViewModel, String> unsentMessagesViewModelBeanProperty_1 = BeanProperty.create("subjectFilter");
		BeanProperty<JTextField, String> jTextFieldBeanProperty_1 = BeanProperty.create("text");
		AutoBinding<UnsentMessagesViewModel, String, JTextField, String> autoBinding_1 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, viewModel, unsentMessagesViewModelBeanProperty_1, subjectText, jTextFieldBeanProperty_1);
		autoBinding_1.bind();

		BeanProperty<UnsentMessagesViewModel, String> unsentMessagesViewModelBeanProperty_2 = BeanProperty.create("recipientsFilter");
		BeanProperty<JTextField, String> jTextFieldBeanProperty_2 = BeanProperty.create("text");
		AutoBinding<UnsentMessagesViewModel, String, JTextField, String> autoBinding_2 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, viewModel, unsentMessagesViewModelBeanProperty_2, recipientsText, jTextFieldBeanProperty_2);
		autoBinding_2.bind();

		BindingGroup bindingGroup = new BindingGroup();
		// Fills the type combo box from the view model's observable list, which keeps it in step
		// as that list changes; it is bound before the selection binding so that the items exist
		// first.
		JComboBoxBinding binding = SwingBindings.createJComboBoxBinding(UpdateStrategy.READ_WRITE, viewModel.getTypesList().getObservableList(), typeComboBox);
		binding.bind();
		bindingGroup.addBinding(binding);

		BeanProperty<JComboBox, Object> jComboBoxBeanProperty = BeanProperty.create("selectedItem");
		BeanProperty<UnsentMessagesViewModel, Object> unsentMessagesViewModelBeanProperty_4 = BeanProperty.create("typeFilter");
		// Here the combo box is the source and the view model is the target, so when the group
		// binds, the view model's typeFilter is set from the combo box's selected item.
		AutoBinding<JComboBox, Object, UnsentMessagesViewModel, Object> autoBinding_4 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, typeComboBox, jComboBoxBeanProperty, viewModel, unsentMessagesViewModelBeanProperty_4);
		bindingGroup.addBinding(autoBinding_4);
		bindingGroup.bind();

		BindingGroup bindingGroup_1 = new BindingGroup();

		JComboBoxBinding binding_1 = SwingBindings.createJComboBoxBinding(UpdateStrategy.READ_WRITE, viewModel.getFoldersList().getObservableList(), folderComboBox);
		binding_1.bind();
		bindingGroup_1.addBinding(binding_1);

		AutoBinding<JComboBox, Object, UnsentMessagesViewModel, Object> autoBinding_5 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, folderComboBox, BeanProperty.<JComboBox, Object> create("selectedItem"), viewModel, BeanProperty.<UnsentMessagesViewModel, Object> create("folderFilter"));
		bindingGroup_1.addBinding(autoBinding_5);
		bindingGroup_1.bind();

		// Both total labels show the view model's success and failure counts in place of the "0"
		// text set in getTotalsPanel.
		BeanProperty<UnsentMessagesViewModel, String> unsentMessagesViewModelBeanProperty_3 = BeanProperty.create("successCount");
		BeanProperty<JLabel, String> jLabelBeanProperty = BeanProperty.create("text");
		AutoBinding<UnsentMessagesViewModel, String, JLabel, String> autoBinding_3 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, viewModel, unsentMessagesViewModelBeanProperty_3, okLabel, jLabelBeanProperty);
		autoBinding_3.bind();

		BeanProperty<UnsentMessagesViewModel, String> unsentMessagesViewModelBeanProperty_5 = BeanProperty.create("failedCount");
		BeanProperty<JLabel, String> jLabelBeanProperty_1 = BeanProperty.create("text");
		AutoBinding<UnsentMessagesViewModel, String, JLabel, String> autoBinding_6 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, viewModel, unsentMessagesViewModelBeanProperty_5, failLabel, jLabelBeanProperty_1);
		autoBinding_6.bind();
	}
}
