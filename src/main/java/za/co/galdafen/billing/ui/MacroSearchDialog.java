/*
 * Modal dialog for finding and picking a macro. Pressing Enter in the Find field runs a
 * SearchWorker under a ProgressDialog; the worker queries the cache and passes the raw rows to
 * MacroTableSearchModel, which fills the JXTable. Selecting a row shows its macro name in a value
 * label. Enter or a double-click on the table calls chooseRow, which stores the chosen Macro and
 * disposes the dialog so the caller can read getSelectedMacro. The dialog size is read from and
 * saved to user preferences.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.billing.Macro;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.ui.LabelTextCellRenderer;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.MesDialog;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class MacroSearchDialog extends MesDialog {

	/**
	 * Action-map key that links the table's Enter keystroke to SelectMacroAction.
	 */
	private static final String CHOOSE_ROW = "chooseRow";
	
	private final class SearchMacroAction extends AbstractAction {

		public SearchMacroAction() {
		}

		public void actionPerformed(ActionEvent e) {
			startSearch();
		}
	}
	
	private final class SelectMacroAction extends AbstractAction {

		public SelectMacroAction() {
		}

		public void actionPerformed(ActionEvent e) {
			chooseRow();
		}
	}
	
	/**
	 * Runs the search for searchString inside a ProgressDialog, reporting indeterminate progress.
	 */
	private final class SearchWorker extends ProgressWorker {
		
		public String searchString;

		public SearchWorker(String search) {
			this.searchString = search;
		}
		
		public boolean isIndeterminate() {
			return true;
		}

		public String getDescription() {
			return "Searching for Macro";
		}
		
		public void run() {
			try {
				String query = null;
				Object[][] misces = null;
				// A null or blank search loads every macro with the GetAll query; otherwise the
				// trimmed text plus a trailing % is bound as the Search parameter, so typing "AB"
				// sends "AB%".
				if ((searchString == null) || (searchString.trim().length() < 1))
					query = Strings.formatString("Macro.GetAll", 
							searchString);
				else
					query = Strings.formatString("Macro.Search", 
							za.co.galdafen.utils.SQLUtils.valueToParam(searchString.trim() + "%"));
				misces = CacheManager.executeQuery(query);
				// The untrimmed searchString goes on as the match text that the model marks in
				// code and description cells.
				getMacroTableModel().setMacros(misces, searchString);
			} catch (CacheException e) {
				LogUtils.logException(e);
				Application.showException(e);
			}
		}
		
	}
	
	private Macro[] macros = null;
	private JPanel mainPanel = null;
	private JPanel searchPanel = null;
	private JTextField macroField = null;
	private ValueLabel selectedMacroLabel = null;
	private JXTable macroTable = null;
	/**
	 * Created lazily by getMacroTableModel; the table, the selection listener and the highlighter
	 * all read rows from this one instance.
	 */
	private MacroTableSearchModel macroTableModel = null;
	private JScrollPane resultScrollPane = null;
	/**
	 * Set only by chooseRow, and null until then; choosing with no row selected also leaves it
	 * null.
	 */
	private Macro selectedMacro;
	private JPanel northPanel;
	private JXHeader header;
	private boolean highlight;
	/**
	 * Used for both the window title and the header; the Dialog-owner constructor leaves it null.
	 */
	private String title;

	public MacroSearchDialog(Frame owner, String t) throws HeadlessException {
		super(owner);
		this.title = t;
		initialize();
	}
	
	public MacroSearchDialog(Dialog owner) throws HeadlessException {
		super(owner);
		initialize();
	}
	
	/**
	 * The selected view row is mapped to a model row because JXTable can sort the view. With no
	 * selection the row stays -1, getMacro returns null, and the dialog still closes.
	 */
	public void chooseRow() {
		int row = getMacroTable().getSelectedRow();
		if (row >= 0)
			row = getMacroTable().convertRowIndexToModel(row);
		selectedMacro = getMacroTableModel().getMacro(row);
		dispose();
	}
	
	/**
	 * Content is built and packed first. The size is then replaced by the stored preference,
	 * defaulting to 605 by 400, and the dialog is centred on its parent. A preference failure is
	 * only logged, which leaves the packed size and the default location.
	 */
	private void initialize() {
		this.setModal(true);
		this.setTitle(title);
		this.setContentPane(getMainPanel());
		this.pack();
		try {
			Preferences p = Preferences.userNodeForPackage(this.getClass()).node("uiprefs");
			this.setSize(p.getInt("macroSearch.width", 605), 
					p.getInt("macroSearch.height", 400));
			this.setLocationRelativeTo(getParent());
		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}

	/**
	 * Each panel getter builds its component on the first call and returns the cached instance
	 * after that.
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout(3, 3));
			mainPanel.add(getNorthPanel(), BorderLayout.NORTH);
			JPanel p = new JPanel();
			p.setLayout(new GridLayout(1, 1));
			p.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			p.add(getProcedureScrollPane());
			mainPanel.add(p, BorderLayout.CENTER);
		}
		return mainPanel;
	}

	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout(2 ,2));
			northPanel.add(getHeader(), BorderLayout.NORTH);
			northPanel.add(getSearchPanel(), BorderLayout.CENTER);
		}
		return northPanel;
	}
	
	private JXHeader getHeader() {
		if (header == null) {
			header = new JXHeader();
			header.setTitle(title);
			header.setDescription("<HTML><br>Type a <b>keyword</b> (<i>or</i> leave <i><u>empty</u></i> for <b>all</b>) "
					+ "then press <b>Enter</b>. The system will search for any macros containing the keyword."
					+ "<br><br>Highlight the required Item (using the up / down cursor keys or mouse) "
					+ "then press <b>Enter</b><i>or</i> <b>double-click</b> to select it."
					+ "<br><br>If you want to exit without making a selection press the <b>Esc</b>(ape) key.</HTML>");
			header.setIcon(Application.getInstance().getIcon("images/edit-find.png"));
		}
		return header;
	}
	
	private JPanel getSearchPanel() {
		if (searchPanel == null) {
			searchPanel = new JPanel();
			searchPanel.setLayout(new BorderLayout(3, 3));
			searchPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			searchPanel.add(new JLabel("Find"), BorderLayout.WEST);
			searchPanel.add(getMacroField(), BorderLayout.CENTER);
		}
		return searchPanel;
	}
	
	public JTextField getMacroField() {
		if (macroField == null) {
			macroField = new JTextField();
			macroField.setColumns(8);
			macroField.setDocument(new UppercaseDocument());
			// Setting the action on the text field makes Enter in the field start a search.
			macroField.setAction(new SearchMacroAction());
		}
		return macroField;
	}
	
	public ValueLabel getSelectedMacroLabel() {
		if (selectedMacroLabel == null) {
			selectedMacroLabel = new ValueLabel();
		}
		return selectedMacroLabel;
	}
	
	public JScrollPane getProcedureScrollPane() {
		if (resultScrollPane == null) {
			resultScrollPane = new JScrollPane();
			// The table never scrolls horizontally, and the vertical scroll bar is always shown.
			resultScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			resultScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			resultScrollPane.setViewportView(getMacroTable());
		}
		return resultScrollPane;
	}
	
	/**
	 * Preferred widths for the Name, Code and Description columns, one for each of the model's
	 * three columns.
	 */
	private final static int[] macroColWidths = { 100, 45, 140};

	private JTable getMacroTable() {
		if (macroTable == null) {
			macroTable = new JXTable();
			macroTable.setModel(getMacroTableModel());
			macroTable.setPreferredScrollableViewportSize(new Dimension(10, 10));
			macroTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			macroTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					// Same view-to-model mapping as chooseRow; with no selection getMacro returns
					// null and the label is cleared.
					int row = getMacroTable().getSelectedRow();
					if (row >= 0)
						row = getMacroTable().convertRowIndexToModel(row);
					Macro proc = getMacroTableModel().getMacro(row);
					getSelectedMacroLabel().setText(
							proc == null ? "" : proc.getName());
				}});
			
			macroTable.getColumnModel().getColumn(0).setPreferredWidth(macroColWidths[0]);
			macroTable.getColumnModel().getColumn(1).setPreferredWidth(macroColWidths[1]);
			// The Code column is also capped at 45 pixels wide.
			macroTable.getColumnModel().getColumn(1).setMaxWidth(45);
			// Code and Description cells hold JLabels, so they use LabelTextCellRenderer to show
			// the HTML marking that the model builds.
			macroTable.getColumnModel().getColumn(1).setCellRenderer(new LabelTextCellRenderer());
			macroTable.getColumnModel().getColumn(2).setPreferredWidth(macroColWidths[2]);
			macroTable.getColumnModel().getColumn(2).setCellRenderer(new LabelTextCellRenderer());

			macroTable.getActionMap().put(CHOOSE_ROW, new SelectMacroAction());
			// Binds Enter on the focused table to SelectMacroAction, which chooses the selected
			// row.
			macroTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW);
			
			macroTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Only a left-button double-click chooses a row; single clicks just change the
					// selection.
					if ((e.getButton() != MouseEvent.BUTTON1) || (e.getClickCount() <= 1))
						return;
					chooseRow();
				}});
			
			addHiglighters();
		}
		return macroTable;
	}

	private void addHiglighters() {
		HighlightPredicate predicate = new HighlightPredicate() {

			public boolean isHighlighted(Component component,
					ComponentAdapter adapter) {
				// Highlighter rows arrive in view order and are mapped to the model before the
				// type field is read; rows whose type equals ITEM get a translucent dark gray
				// foreground.
				final MacroTableSearchModel.MacroResults item = macroTableModel.getMacroResultAt(adapter.convertRowIndexToModel(adapter.row));
				return item.type == null ? false : item.type.equals("ITEM");
			}};
		ColorHighlighter highlighter = new ColorHighlighter(predicate, null, 
				MesGraphicsUtils.makeTranslucent(Color.DARK_GRAY, 205));
		macroTable.addHighlighter(highlighter);
	}

	protected MacroTableSearchModel getMacroTableModel() {
		if (macroTableModel == null) {
			macroTableModel = new MacroTableSearchModel();
		}
		return macroTableModel;
	}

	public Macro getSelectedMacro() {
		return selectedMacro;
	}
	
	/**
	 * Stores the current size under the same uiprefs keys that initialize reads, and flushes so it
	 * persists; a flush failure is only logged.
	 */
	private void writeSettings() {
		Preferences pref = Preferences.userNodeForPackage(this.getClass()).node("uiprefs");
		Dimension dim = this.getSize();
		pref.putInt("macroSearch.width", dim.width);
		pref.putInt("macroSearch.height", dim.height);
		try {
			pref.flush();
		} catch (BackingStoreException e) {
			LogUtils.logException(e);
		}
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// The size is saved only on WINDOW_CLOSING; chooseRow closes the dialog through dispose,
		// which does not raise this event.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			writeSettings();
		super.processWindowEvent(e);
	}

	public void setSearchText(String search) {
		getMacroField().setText(search);
	}

	public void startSearch() {
		// Reads macroField directly, so the field must already exist; initialize builds it through
		// getMainPanel.
		String search = macroField.getText().trim();
		new ProgressDialog(this, new SearchWorker(search)).doWork();
	}
}
