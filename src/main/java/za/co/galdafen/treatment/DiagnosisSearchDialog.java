/*
 * A modal Swing dialog that searches diagnoses by the text typed into its field, runs the search
 * under a progress dialog and lists the results in a table. Enter or a left double-click on a row
 * records that diagnosis and disposes the dialog, and callers then read it through getSelection.
 * Every component is built lazily by its getter, once, on first call; setting the content pane in
 * initialize triggers the whole tree. Window size is read from user preferences at start and
 * written back on WINDOW_CLOSING. A bottom pane may show a component from the first plugin
 * connected to the infocontent extension point, and each selection change is passed to it.
 */
package za.co.galdafen.treatment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.jdesktop.swingx.JXCollapsiblePane;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.ui.AddKeyToDiagAliasDialog;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.info.InfoCollapsiblePanel;
import za.co.galdafen.oaf.info.InfoComponent;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class DiagnosisSearchDialog extends JDialog

{
  /**
   * Installed on the search field with setAction, so pressing Enter in the field fires it.
   */
  private final class SearchDiagnosisAction extends AbstractAction

  {
    /**
     * Reports itself as indeterminate because the search gives no progress count to show.
     */
    private final class SearchWorker extends ProgressWorker

    {
      public boolean isIndeterminate()
        {
        return true;
        }


      public String getDescription()
        {
        return "Searching for Diagnosis";
        }


			@Override
      public void run()

        {
        try

          {
          // Searches with the field's text as it stands and with today's date; if this throws,
          // neither diagnoses nor the table changes.
          diagnoses = Diagnosis.findDiagnoses(getDiagnosisField().getText(), new Date());
          // The same array is kept in diagnoses and handed to the model, which fires a full data
          // change so the table redraws the new rows.
          getDiagnosisTableModel().setDiagnosis(diagnoses);
          }

        catch (Exception e)

          {
          Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
          LogUtils.logException(e);
          }
        }
      }


    public SearchDiagnosisAction()

      {
      }


    public void actionPerformed(ActionEvent e)

      {
      // Each press builds a new worker and a new progress dialog, so no run state carries over
      // between searches.
      ProgressDialog dlg = new ProgressDialog(DiagnosisSearchDialog.this, new SearchWorker());
      dlg.doWork();
      }
    }


  /**
   * Bound to Enter in the table's input map under the CHOOSE_ROW key.
   */
  private final class SelectDiagnosisAction extends AbstractAction

  {
    public SelectDiagnosisAction()

      {
      }


    public void actionPerformed(ActionEvent e)

      {
      chooseRow();
      }
    }

  /**
   * Bound to F2 in the table's input map under the "alias" key.
   */
  private final class AddKeyToDiagAlias extends AbstractAction

  {
    public AddKeyToDiagAlias()

      {
      }


    public void actionPerformed(ActionEvent e)

      {
      aliasDiag();
      }
    }

	/**
	 * Key that links the Enter keystroke in the table's input map to SelectDiagnosisAction in its
	 * action map.
	 */
	private static final String CHOOSE_ROW = "chooseRow";
  private Diagnosis[] diagnoses = null;
  private JPanel mainPanel = null;
  private JPanel searchPanel = null;
  private JTextField diagnosisField = null;
  private ValueLabel selectedDiagnosisLabel = null;
  private ValueLabel infoLabel = null;
  private JTable diagnosisTable = null;
  private DiagnosisTableModel diagnosisTableModel = null;
  private JScrollPane resultScrollPane = null;
  /**
   * Value returned by getSelection; stays null until a row is chosen.
   */
  private Diagnosis selectedDiagnosis;
  private JPanel infoPanel;
	private InfoCollapsiblePanel infoPane;
	private InfoComponent infoComponent;



  /**
   * With no row selected, getSelectedRow gives -1 and the model maps that to null, so the dialog
   * still closes, with a null selection.
   */
  private void chooseRow()

    {
    int row = getDiagnosisTable().getSelectedRow();
    selectedDiagnosis = getDiagnosisTableModel().getDiagnosis(row);
      dispose();
    }

  private void aliasDiag()

    {
    // This also overwrites selectedDiagnosis without closing, so getSelection later returns this
    // diagnosis even if the dialog is closed from its title bar.
    int row = getDiagnosisTable().getSelectedRow();
    selectedDiagnosis = getDiagnosisTableModel().getDiagnosis(row);
    new AddKeyToDiagAliasDialog(selectedDiagnosis).setVisible(true);
    }


  public DiagnosisSearchDialog(Frame owner, boolean modal) throws HeadlessException

    {
    // The modal flag reaches JDialog, but initialize then calls setModal(true), so the dialog ends
    // up modal either way.
    super(owner, modal);
    initialize();
    }

  public DiagnosisSearchDialog(Frame owner) throws HeadlessException

    {
    super(owner);
    initialize();
    }



  public DiagnosisSearchDialog()

    {
    // Uses the application's main frame as the owner.
    this(Application.getInstance().getApplicationFrame());
    }


  /**
   * This method initializes this
   */
  private void initialize()

    {
    this.setTitle("Search for Diagnosis");
    this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
    this.setModal(true);
    Preferences pref = Preferences.userNodeForPackage(getClass()).node("uiprefs");
    // Reads the same node and keys that writeSettings stores; before any save, the size defaults
    // to 500 by 350.
    setSize(pref.getInt("diagnosesSearch.width", 500), pref.getInt("diagnosesSearch.height", 350));
    // Placed after setSize because centring over the owner depends on the dialog's size.
    setLocationRelativeTo(getParent());
    setContentPane(getMainPanel());
    }


  /**
   * This method initializes mainPanel
   *
   * @return javax.swing.JPanel
   */
  private JPanel getMainPanel()

    {
    if (mainPanel == null)

      {
      mainPanel = new JPanel();
      // Gaps of 3 pixels; the search panel sits on top, the table fills the centre and takes any
      // spare space, and the info panel sits at the bottom.
      mainPanel.setLayout(new BorderLayout(3, 3));
      mainPanel.add(getSearchPanel(), BorderLayout.NORTH);
      mainPanel.add(getDiagnosisScrollPane(), BorderLayout.CENTER);
			mainPanel.add(getInfoPanel(), BorderLayout.SOUTH);
      }
    return mainPanel;
    }

  private JPanel getInfoPanel()
    {
    if (infoPanel == null)
      {
      infoPanel = new JPanel(new BorderLayout(0, 0));
      infoPanel.add(getInfoPane(), BorderLayout.SOUTH);
      }
    return infoPanel;
    }

  protected InfoCollapsiblePanel getInfoPane()
    {
    if (infoPane == null)
      {
			// Plugin loading runs before the pane is built, so infoComponent is already known when
			// it is checked below; without a plugin the pane is left with no info component.
			loadPluginPromotionalContent();
      infoPane = new InfoCollapsiblePanel(JXCollapsiblePane.Direction.DOWN);
			if (infoComponent != null)
				infoPane.setInfoComponent(infoComponent);
      }
    return infoPane;
    }

  /**
   * This method initializes searchPanel
   *
   * @return javax.swing.JPanel
   */
  private JPanel getSearchPanel()

    {
    if (searchPanel == null)

      {
      searchPanel = new JPanel();
      searchPanel.setLayout(new GridBagLayout());
      // The two rows share these insets; weightx 1 with horizontal fill stretches both the field
      // in row 0 and the label in row 1 to the panel's width.
      Insets insets = new Insets(1, 2, 1, 2);
      GridBagConstraints c0 = new GridBagConstraints();
      GridBagConstraints c1 = new GridBagConstraints();
      c0.gridx = 0;
      c0.gridy = 0;
      c0.insets = insets;
      c0.weightx = 1;
      c0.fill = GridBagConstraints.HORIZONTAL;
      c0.anchor = GridBagConstraints.WEST;
      c1.gridx = 0;
      c1.gridy = 1;
      c1.weightx = 1;
      c1.insets = insets;
      c1.fill = GridBagConstraints.HORIZONTAL;
      c1.anchor = GridBagConstraints.WEST;
      searchPanel.add(getDiagnosisField(), c0);
      searchPanel.add(getSelectedDiagnosisLabel(), c1);
      }
    return searchPanel;
    }


  /**
   * This method initializes diagnosisField
   *
   * @return javax.swing.JTextField
   */
  private JTextField getDiagnosisField()

    {
    if (diagnosisField == null)

      {
      diagnosisField = new JTextField();
      diagnosisField.setDocument(new UppercaseDocument());
      diagnosisField.setAction(new SearchDiagnosisAction());
      }
    return diagnosisField;
    }


  /**
   * This method initializes selectedDiagnosisLabel
   *
   * @return za.co.galdafen.oaf.components.ValueLabel
   */
  private ValueLabel getSelectedDiagnosisLabel()

    {
    if (selectedDiagnosisLabel == null)

      {
      selectedDiagnosisLabel = new ValueLabel();
      }
    return selectedDiagnosisLabel;
    }

  public ValueLabel getInfoLabel()

    {
    if (infoLabel == null)

      {
      infoLabel = new ValueLabel();
      // This label is built on first call to the getter and is not placed in any panel by the
      // shown layout methods.
      infoLabel.setText("Use the F2 key if you wish to add a keyword to a Diagnosis");
      }
    return infoLabel;
    }


  /**
   * This method initializes resultScrollPane
   *
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getDiagnosisScrollPane()

    {
    if (resultScrollPane == null)

      {
      resultScrollPane = new JScrollPane();
      // With no horizontal bar, the columns must fit the viewport's width; the vertical bar is
      // always shown, so the width does not change when results arrive.
      resultScrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      resultScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      resultScrollPane.setViewportView(getDiagnosisTable());
      }
    return resultScrollPane;
    }


  /**
   * This method initializes diagnosisTable
   *
   * @return javax.swing.JTable
   */
  private JTable getDiagnosisTable()

    {
    if (diagnosisTable == null)

      {
      diagnosisTable = new JTable();
      // A zero preferred viewport size stops the table from enlarging the scroll pane's preferred
      // size; the dialog's size comes from setSize instead.
      diagnosisTable.setPreferredScrollableViewportSize(new Dimension(0, 0));
      // diagnosisColWidths is static, so it is already set at class load, before any instance
      // builds this table.
      diagnosisTable.setColumnModel(new PersistingTableColumnModel(diagnosisTable,
        "admin.administration.diagnosisdialog", diagnosisColWidths));
      diagnosisTable.setModel(getDiagnosisTableModel());
      // Single selection keeps getSelectedRow pointing at the one row the actions use.
      diagnosisTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      diagnosisTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()

				{
          public void valueChanged(ListSelectionEvent e)
            {
            // Clearing the selection, which a full data change from a new search does, gives row
            // -1 and so a null diagnosis: the label is emptied and addItem also receives null.
            int row = getDiagnosisTable().getSelectedRow();
				    Diagnosis diagnosis = getDiagnosisTableModel().getDiagnosis(row);
            getSelectedDiagnosisLabel().setText(diagnosis == null ? "" : diagnosis.getDisplayName());
						if (infoComponent != null)
							infoComponent.addItem(diagnosis);
            }
          });

      diagnosisTable.getActionMap().put(CHOOSE_ROW, new SelectDiagnosisAction());
      // The focused-component input map takes precedence, so while the table has focus, Enter
      // chooses the row rather than moving the selection down.
      diagnosisTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW);

			diagnosisTable.getActionMap().put("alias", new AddKeyToDiagAlias());
      // Pressing F2 in the table opens the keyword dialog for the selected row.
      diagnosisTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "alias");

      diagnosisTable.addMouseListener(new MouseAdapter()
        {
        @Override
        public void mouseClicked(MouseEvent e)

          {
          // Only left clicks with a count of two or more choose a row; the first click of the pair
          // has already selected it.
          if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1)
            chooseRow();
          }
        });
      }
    return diagnosisTable;
    }


  /**
   * This method initializes diagnosisTableModel
   *
   * @return za.co.galdafen.treatment.DiagnosisTableModel
   */
  private DiagnosisTableModel getDiagnosisTableModel()

    {
    if (diagnosisTableModel == null)

      {
      // false: no extra blank row, so each table row maps to one result.
      diagnosisTableModel = new DiagnosisTableModel(false);
      }
    return diagnosisTableModel;
    }


    public Diagnosis getSelection()
    {
        return selectedDiagnosis;
    }

  /**
   * Default widths for the Code and Description columns, in that order.
   */
  static private final int[] diagnosisColWidths = new int[]{25, 150};

  private void writeSettings()

    {
    Preferences pref = Preferences.userNodeForPackage(getClass()).node("uiprefs");
    Dimension size = getSize();
    pref.putInt("diagnosesSearch.width", size.width);
    pref.putInt("diagnosesSearch.height", size.height);
    try

      {
      // Flushing forces the size to storage now; a failure is only logged, and the close goes
      // ahead.
      pref.flush();
      }

    catch (BackingStoreException e)

      {
      LogUtils.logException(e);
      }
    }

  protected void processWindowEvent(WindowEvent e)
    {
    // Saved before super handles the event, so the size is read while the window is still shown;
    // dispose() in chooseRow sends no WINDOW_CLOSING, so that path does not save.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
      writeSettings();
      }
    // Here JDialog applies DISPOSE_ON_CLOSE.
    super.processWindowEvent(e);
    }

	/**
	 * Loads the InfoComponent declared by the first extension connected to the
	 * infocontent extension point, provided the extension has an orientation
	 * parameter that is not vertical.
	 */
	private void loadPluginPromotionalContent()
		{
		try
			{
			PluginManager manager = GaldaFen.getInstance().getPluginManager();
// find the extensions connected to the infocontent extension point
			ExtensionPoint ext = manager.getRegistry().
				getExtensionPoint("za.co.galdafen.plugin.core", "infocontent");
			// Only the first extension returned by this collection's iterator is considered, in
			// whatever order the registry gives.
			Collection<Extension> exts = ext.getConnectedExtensions();
			Iterator<Extension> it = exts.iterator();
// check out the first connected plugin only
			if (it.hasNext())
				{
				Extension extension = it.next();
				PluginDescriptor descriptor = extension.getDeclaringPluginDescriptor();
// find the class
				Extension.Parameter parameterClass = extension.getParameter("class");
				Extension.Parameter parameterOrientation = extension.getParameter("orientation");
// get a hold onto the class loader
				PluginClassLoader loader = manager.getPluginClassLoader(descriptor);
// is there a non-vertical orientation parameter?
				if (parameterOrientation != null && !parameterOrientation.valueAsString().equals("vertical"))
					{
					JComponent component = null;
// is there a loadable class?
					if (parameterClass != null)
						try
							{
							// Loaded through the declaring plugin's own class loader so that
							// classes inside the plugin resolve; newInstance needs an accessible
							// no-argument constructor.
							Class<?> infoClass = loader.loadClass(parameterClass.valueAsString());
							InfoComponent infoContent = (InfoComponent)infoClass.newInstance();
							if (infoContent != null)
								infoComponent = infoContent;

							} catch (Exception e)
							{
							// A missing class, a failing constructor or a class that is not an
							// InfoComponent ends here, and infoComponent stays null.
							LogUtils.logException(e);
							}
					}
				}
			}
		catch (Exception e)
			{
			// Any other failure in the lookup is logged and leaves infoComponent null, so the
			// dialog still opens without plugin content.
			LogUtils.logException(e);
			}
		}


  }
