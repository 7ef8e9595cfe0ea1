/*
 * Shows a modal dialog with a single-selection table and reports how the user left it. The table's
 * columns come from an XML configuration and its rows from a ChooserModel. showChooser parses the
 * configuration and rebuilds the panel: a header from the root attributes, the table, and an
 * OK/Cancel bar. It then wraps the panel in an application-modal dialog and blocks until that
 * dialog is disposed; the caller reads back result, selection and closed through the getters. A
 * configuration must be set with setConfigurationFile or setConfigurationSource before
 * showChooser, otherwise it returns OPTION_ERROR without showing anything.
 */
package za.co.galdafen.common.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.TableCellRenderer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.DefaultTableColumnModelExt;
import org.jdesktop.swingx.table.TableColumnExt;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This is a panel to allow the user to choose an item from a list.
 * <br>
 * <br>The columns and their renderers are built from an external xml file.
 *<br>
 *<br>The rows are supplied by a {@link ChooserModel}.
 *<br>
 *<br> The xml file contains the columns to use with their identifiers, titles,
 *<br>and prefered width.
 *<br>
 *<br> Several properties can be set for the panel.
 */
public class ChooserPane extends JXPanel
{

    /**
     * Key that links the Enter and Space entries in the table's input map to the entry that
     * configureTableAction puts in its action map.
     */
    private static final String CHOOSE_ROW_ACTION = "chooseRow";

    private static final Logger logger = Logger.getLogger(ChooserPane.class.getName());

    /**
     * Return codes of showChooser; OPTION_CANCELLED is also what is left when the window is closed
     * without pressing a button.
     */
    public static final int OPTION_OK = 0;

    public static final int OPTION_CANCELLED = 1;

    public static final int OPTION_ERROR = -1;

    private JXHeader header;

    private JXPanel centerPanel;

    private String title;

    private InputSource configuration;

    private ChooserModel chooserModel;

    /**
     * Reset to OPTION_CANCELLED at the start of each showChooser call; only OK sets OPTION_OK and
     * only a build failure sets OPTION_ERROR.
     */
    private int result = OPTION_CANCELLED;

    /**
     * Null until showChooser has built a dialog, which is why the button handlers check it before
     * disposing.
     */
    private JDialog dialog = null;

    private ChooserTableModel tableModel;

    private JXTable table;

    /**
     * Set only by the OK handler, and showChooser does not clear it, so it holds an item only when
     * getResult is OPTION_OK.
     */
    private Object selection;

    private Action itemAction;

    private JButton okButton = new JButton("Ok");

    private JButton cancelButton = new JButton("Cancel");

    /**
     * Set only when the user closes the dialog window itself; OK and Cancel dispose the dialog
     * without touching it.
     */
    private boolean closed = false;;

    /**
     * Walks up the parent chain to the first Frame or Dialog, which becomes the dialog's owner. A
     * null component, or a chain with no such ancestor, ends at JOptionPane's shared root frame.
     * For example, a button inside a panel in a JFrame yields that JFrame.
     */
    private static Window getWindowForComponent(Component c) throws HeadlessException
    {
        if (c == null)
        {
            return JOptionPane.getRootFrame();
        }
        if (c instanceof Frame || c instanceof Dialog)
        {
            return (Window) c;
        }
        return getWindowForComponent(c.getParent());
    }

    /**
     * Show the Chooser panel and return the status.
     * @param parent parent component for the dialog
     * @param title dialog title
     * @return 'OPTION_OK if OK was selected', 'OPTION_CANCELLED if the user cancelled the dialog',
     * and OPTION_ERROR if an problem occurs.
     */
    public int showChooser(Component parent, String title)
    {
        // Clears the outcome of any earlier call on the same pane.
        result = OPTION_CANCELLED;

        // Without a model the table is still built, but with zero rows.
        if (chooserModel == null)
        {
            createDefaultModel();
        }
        try
        {
            // Rebuilds every child of the pane from the configuration on each call, so
            // configuration changes between calls take effect.
            buildComponents(configuration, chooserModel);

            // Application modality makes the later setVisible(true) block until the dialog is
            // disposed by OK, Cancel or the window close.
            dialog = new JDialog(getWindowForComponent(parent), Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window disposes the dialog, which releases the blocked showChooser with
            // result still OPTION_CANCELLED.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(this);
            dialog.setTitle(title);
            // Sizes the dialog from the components' preferred sizes, including any preferredWidth
            // values read from the configuration.
            dialog.pack();
            dialog.setLocationRelativeTo(dialog.getParent());
            dialog.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    // Lets callers tell a window close apart from Cancel, since both leave the
                    // result as OPTION_CANCELLED.
                    closed = true;
                }
            });
        }
        catch (Exception e)
        {
            // Any failure while parsing or building, such as a missing configuration, a bad number
            // or a parser error, ends up here, and no dialog is shown.
            LogUtils.logException(e);
            result = OPTION_ERROR;
        }
        if (result != OPTION_ERROR)
        {
            // Blocks here until the dialog is disposed, because it is modal.
            dialog.setVisible(true);
        }
        return getResult();
    }

    /**
     * Create a default model that has 0 rows.
     */
    private void createDefaultModel()
    {
        chooserModel = new ChooserModel()
        {

            public Object getValue(int row, String columnIdentifier)
            {
                return null;
            }

            public int getRowCount()
            {
                return 0;
            }

            public Object getItem(int row)
            {
                return null;
            }
        };
    }

    public ChooserPane()
    {
        super();
        initialize();
    }

 

    /**
     * This method initializes this
     */
    private void initialize()
    {
        // Gaps of 3 pixels between the header in the north region and the table panel in the
        // centre region.
        this.setLayout(new BorderLayout(3, 3));

        // Runs only in a GUI builder's design mode; at run time all children are created by
        // buildComponents when the chooser is shown.
        if (Beans.isDesignTime())
        {

            header = new JXHeader();
            header.setTitle("title");
            header.setDescription("The Description goes here...");
            this.add(header, BorderLayout.NORTH);

            centerPanel = new JXPanel();
            centerPanel.setLayout(new BorderLayout());
            centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            JXTable table = new JXTable();
            table.setColumnControlVisible(true);

            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(table);
            centerPanel.add(scrollPane, BorderLayout.CENTER);
        }

    }

    private void buildComponents(InputSource configuration, ChooserModel chooserModel)
            throws IOException
    {
        // A missing configuration is reported as an IOException, which showChooser turns into
        // OPTION_ERROR.
        if (configuration == null)
        {
            throw new IOException("No Configuration file has been set");
        }

        try
        {
            // Parse the XML file

            DocumentBuilderFactory fbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities in the configuration
            fbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder fb = fbf.newDocumentBuilder();

            // The document's first child node is used as the root, so the root element must be the
            // first node in the file; a leading comment there would be taken instead.
            Node root = fb.parse(configuration).getFirstChild();

            header = buildHeader(root);

            // Removes anything from an earlier showChooser call before the new header and centre
            // panel are added.
            removeAll();
            if (header != null)
            {
                add(header, BorderLayout.NORTH);
            }
            add(buildCenterPanel(root, chooserModel), BorderLayout.CENTER);
        }
        catch (ParserConfigurationException e)
        {
            // Parser failures are rethrown as IOException, so buildComponents reports a single
            // checked exception type.
            throw new IOException(e);
        }
        catch (SAXException e)
        {
            throw new IOException(e);
        }
    }

    private static JXHeader buildHeader(Node rootNode)
    {
        // A header is created only when the root has a title or a description attribute; with
        // neither, the north region stays empty.
        String title = getAttributeValue(rootNode, "title");
        String description = getAttributeValue(rootNode, "description");
        JXHeader header = null;
        if (title != null || description != null)
        {
            header = new JXHeader();
            header.setTitle(title);
            header.setDescription(description);
        }
        return header;
    }

    private JXPanel buildCenterPanel(Node root, ChooserModel chooserModel)
    {
        centerPanel = new JXPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        table = new JXTable();
        // Single selection, because OK and the row action each read exactly one selected row.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnControlVisible(true);
        // Columns are built first because the table model takes its column count and column
        // identifiers from this column model.
        DefaultTableColumnModelExt columnModel = buildColumns(root);

        tableModel = new ChooserTableModel(table, columnModel);
        tableModel.setChooserModel(chooserModel);
        table.setModel(tableModel);
        // Set after setModel so the XML-defined columns replace any columns the table created from
        // the model.
        table.setColumnModel(columnModel);

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only a multi-click with an item action set runs the action. It acts on the row
                // selected at that time, and the event's source is this pane.
                if (e.getClickCount() > 1 && itemAction != null)
                {
                    rowActioned(new ActionEvent(ChooserPane.this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });

        // These entries override any existing binding for Enter and Space in this map, while the
        // table has focus or contains the focused component.
        InputMap inputMap = table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

        // Registers the row action now, because setItemAction may have been called before this
        // table existed.
        configureTableAction();

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        centerPanel.add(buildButtonBar(), BorderLayout.SOUTH);
        return centerPanel;
    }

    private static DefaultTableColumnModelExt buildColumns(Node root)
    {

        // Each child element named column becomes one column, and other child nodes such as
        // whitespace text are skipped. Model indices follow document order: three column elements
        // get indices 0, 1 and 2. Unless the attributes say otherwise, a column is resizable, not
        // editable and visible.
        DefaultTableColumnModelExt columnModel = new DefaultTableColumnModelExt();
        NodeList children = root.getChildNodes();

        TableCellRenderer renderer;
        int colIndex = 0;
        for (int i = 0; i < children.getLength(); i++)
        {
            Node node = children.item(i);

            if (node.getNodeName().equals("column"))
            {
                TableColumnExt column = new TableColumnExt();
                column.setIdentifier(getAttributeValue(node, "id"));
                column.setTitle(getAttributeValue(node, "title"));
                column.setResizable(getBooleanAttributeValue(node, "resizable", true));
                column.setEditable(getBooleanAttributeValue(node, "editable", false));
                // The preferred width is set only when the attribute is present; otherwise the
                // column keeps its default width.
                if (node.getAttributes().getNamedItem("preferredWidth") != null)
                {
                    column.setPreferredWidth(getIntAttributeValue(node, "preferredWidth"));
                }
                column.setVisible(getBooleanAttributeValue(node, "visible", true));
                column.setModelIndex(colIndex++);
                // The type attribute holds a fully qualified class name, and format is passed on
                // as a date pattern.
                renderer = createRenderer(getAttributeValue(node, "type"), getAttributeValue(node,
                                                                                             "format"));
                if (renderer != null)
                {
                    column.setCellRenderer(renderer);
                }
                columnModel.addColumn(column);
            }
        }
        return columnModel;
    }

    private static TableCellRenderer createRenderer(String classes, String format)
    {
        TableCellRenderer render = null;
        // Only types assignable to Date get a renderer. Any other type, or no type at all, returns
        // null, and the column keeps the table's default renderer for the value's class.
        if (classes != null)
        {
            try
            {
                Class cls = Class.forName(classes);

                if (Date.class.isAssignableFrom(cls))
                {
                    // A column with no format attribute uses the application's default date
                    // pattern.
                    render = new DateCellRenderer((format == null) ? Utils.getDefaultDateFormatPattern()
                            : format);
                }


            }
            catch (ClassNotFoundException e)
            {
                // An unknown class name is shown to the user, and the column is built without a
                // renderer instead of failing.
                GaldaFen.showException(e);
            }
        }
        return render;
    }

    /**
     * @return the result
     */
    public int getResult()
    {
        return result;
    }

    private static boolean getBooleanAttributeValue(Node node, String name, boolean defValue)
    {
        String attributeValue = getAttributeValue(node, name);
        // A missing attribute gives the default. Any present value goes through
        // Boolean.parseBoolean, so only "true" in any case yields true and "yes" yields false.
        return attributeValue == null ? defValue : Boolean.parseBoolean(attributeValue);
    }

    private static int getIntAttributeValue(Node node, String name)
    {
        String attributeValue = getAttributeValue(node, name);
        // A missing or empty value gives Integer.MIN_VALUE. A non-numeric value throws
        // NumberFormatException, which reaches showChooser and makes it return OPTION_ERROR.
        return (attributeValue == null || attributeValue.length() == 0) ? Integer.MIN_VALUE : Integer
                .parseInt(attributeValue);
    }

    private static String getAttributeValue(Node node, String attributeName)
    {
        NamedNodeMap attributes = node.getAttributes();
        Node namedItem = attributes.getNamedItem(attributeName);
        // Null when the node has no attribute of that name.
        return namedItem == null ? null : namedItem.getNodeValue();
    }

    private JXPanel buildButtonBar()
    {
        JXPanel buttonPanel = new JXPanel();

        buttonPanel.setBorder(Borders.BUTTON_BAR_GAP_BORDER);

        // There are four columns: a glue column that pushes the buttons to the right, OK in column
        // 2, a related gap, and Cancel in column 4, all in one row at preferred height.
        PanelBuilder builder = new PanelBuilder(new FormLayout(
                new ColumnSpec[]
                { FormFactory.GLUE_COLSPEC, FormFactory.BUTTON_COLSPEC,
                        FormFactory.RELATED_GAP_COLSPEC, FormFactory.BUTTON_COLSPEC },
                RowSpec.decodeSpecs("pref")), buttonPanel);
        CellConstraints constraints = new CellConstraints();
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Delegates to a protected method so subclasses can change what OK does.
                okButtonActionPerformed(e);
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                // Cancel disposes the dialog, which lets the blocked showChooser return
                // OPTION_CANCELLED.
                result = OPTION_CANCELLED;
                if (dialog != null)
                {
                    dialog.dispose();
                }
            }

        });
        builder.add(okButton, constraints.xy(2, 1));
        builder.add(cancelButton, constraints.xy(4, 1));
        return buttonPanel;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * @param configuration the configuration to read the configuration from
     */
    public void setConfigurationFile(File configuration)
    {
        // The file's URI is used as the system id, so the parser opens and reads the file itself
        // when the chooser is shown.
        this.configuration = new InputSource(configuration.toURI().toASCIIString());
    }

    /**
     * @param configurationFile the configuration source for the chooser table
     */
    public void setConfigurationSource(InputSource configurationFile)
    {
        this.configuration = configurationFile;
    }

    /**
     * Get the chooser model.
     *
     * @return the chooser model
     */
    public ChooserModel getChooserModel()
    {
        return chooserModel;
    }

    /**
     * Set the chooser model that supplies the rows.
     *
     * @param listModel the chooser model
     */
    public void setChooserModel(ChooserModel listModel)
    {
        this.chooserModel = listModel;
    }

    public static void main(String[] args)
    {
        // Manual launch on the event thread that loads listchooser.xml from the application
        // folder; with no model set, the table has zero rows.
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    UIManager.setLookAndFeel(new MesLookAndFeel());
                }
                catch (UnsupportedLookAndFeelException e)
                {
                    e.printStackTrace();
                }
                ChooserPane chooserPane = new ChooserPane();
                chooserPane.setConfigurationFile(new File(Utils.getApplicationFolder(),
                                                          "listchooser.xml"));
                chooserPane.showChooser(null, "Test");
            }
        });
    }

    protected void okButtonActionPerformed(ActionEvent e)
    {
        // With no row selected, a validation error is shown and the dialog stays open with the
        // result unchanged.
        if (table.getSelectedRow() < 0)
        {
            GaldaFen.showValidationError("Please select an item from the list");
        }
        else
        {
            result = OPTION_OK;
            // The selected view row is converted to the model row, so sorting and filtering are
            // respected.
            selection = tableModel.getItemAt(table.convertRowIndexToModel(table.getSelectedRow()));
            if (dialog != null)
            {
                dialog.dispose();
            }
        }
    }

    public Object getSelection()
    {
        return selection;
    }

    /**
     * Action to be fired when a row is double clicked or enter is pressed.
     *
     * @param action the action to set
     */
    public void setItemAction(Action action)
    {
        // Can be called before or after the table is built; in both cases the key binding picks up
        // the new action.
        this.itemAction = action;
        configureTableAction();
    }

    private void configureTableAction()
    {
        if (table != null)
        {

            table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // With no item action set, Enter and Space do nothing, because their entries
                    // in the input map still point here.
                    if (itemAction != null)
                    {
                        rowActioned(e);
                    }
                }
            });
        }
    }

    private void rowActioned(ActionEvent e)
    {
        // The chosen item is passed to the action through its "selection" property before the
        // action runs. With no row selected, the selection passed is null.
        int viewRow = table.getSelectedRow();
        itemAction.putValue("selection", viewRow < 0 ? null
                : tableModel.getItemAt(table.convertRowIndexToModel(viewRow)));
        // The event is either the key-binding event or the one built by the double-click handler.
        itemAction.actionPerformed(e);
    }

    /**
     * @param text to use on the ok button
     */
    public void setOkText(String text)
    {
        // The buttons are created with the pane, so their text can be set at any time before
        // showChooser.
        okButton.setText(text);

    }

    /**
     * @param text to use on the cancel button
     */
    public void setCancelText(String text)
    {
        cancelButton.setText(text);
    }

    /**
     * @return whether the dialog was closed
     */
    public boolean closed()
    {
        // True only if the window was closed with its close control; see the closed field.
        return closed;
    }

}
