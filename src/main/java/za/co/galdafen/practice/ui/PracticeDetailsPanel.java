/*
 * Lets the user view and edit the shared Practice instance: its number, type, name and VAT data,
 * postal address, contact numbers, bank details, and a table of the practice's doctors. The
 * constructor builds the components lazily through the get...Panel methods and then calls
 * refresh(). updateFieldsFromModel copies the Practice into the fields, updateModelFromFields
 * copies them back, and commitChanges pushes the type, doctors, address and bank details into the
 * Practice. validateModel first registers per-doctor validation keys and then merges address,
 * practice and doctor results. registerPractice runs RegisterWorker under a WaitDialog and may ask
 * the user to pick one of several registered practices before registering again with forceNew set.
 */
package za.co.galdafen.practice.ui;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.CheckBoxProvider;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.common.Address;
import za.co.galdafen.common.BankDetails;
import za.co.galdafen.common.MPNumber;
import za.co.galdafen.common.ui.BankDetailsEntryPanel;
import za.co.galdafen.comms.old.RegisterPracticeResponse;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.table.TextCellEditor;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesComboBoxUI;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.PracticeType;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Package-private panel that binds Swing fields and the doctor table to the Practice returned by
 * Practice.getInstance(), using the validation plumbing inherited from DefaultValidatingPanel.
 */
final class PracticeDetailsPanel extends DefaultValidatingPanel
{
/**
 * Key that links the keystroke in the input map to the action in the action map; both maps must
 * use the same value.
 */
private static final String EXPERT_MODE = "expert";

    /**
     * Column indexes into colNames and into the switch statements of the table model and cell
     * editor; getColumnClass treats every index above 4 as Boolean, so the two checkbox columns
     * must stay at 5 and 6.
     */
    private static final int COL_MP_NUMBER = 0;
    private static final int COL_SURNAME = 1;
    private static final int COL_INITIALS = 2;
    private static final int COL_PRACTICE_NO = 3;
    private static final int COL_QUALIFICATIONS = 4;
    private static final int COL_CAN_DISPENSE = 5;
    private static final int COL_ACTIVE = 6;
    /**
     * Header text in column-index order; getColumnCount returns its length, so the table has seven
     * columns.
     */
    private static final String[] colNames =
    { "MP Number",
            "Surname",
            "Initials",
            "PracNo",
            "Qualifications",
            "Dispensing",
            "Active" };
    /**
     * The one Practice that every field reads from and writes to; getTypeField, activate and
     * updateModelFromFields branch on whether its id is negative (not yet saved) or not.
     */
    private Practice practice = Practice.getInstance();
    private TitledPanel practicePanel;
    private JTextField vatText;
    private JTextField numberText;
    private JTextField nameText;
    private AddressEntryPanel addressPanel;
    private TelTextField telText;
    private TelTextField faxText;
    private TelTextField adminText;
    private JTextField emailText;
    private JTextField websiteText;
    private TitledPanel doctorPanel;
    private MesTable docTable;
    private DoctorTableModel docTableModel;
    private JPanel settingsPanel;
    private JPanel moreStuffPanel;
    private TitledPanel bankDetailsPanel;
    private BankDetailsEntryPanel bankDetailsEntryPanel;
    /**
     * Only one of typeCombo and typeNameLabel is placed in the layout, chosen once by getTypeField
     * while the name row is built.
     */
    private JComboBox typeCombo;
    private JLabel typeNameLabel;
    /**
     * Type handed to the Practice by commitChanges; set from the Practice for a saved practice, or
     * from the combo for a new one, in updateFieldsFromModel and updateModelFromFields.
     */
    private PracticeType practiceType;
    /**
     * Id from the last registration response; a negative value means the server returned candidate
     * practices instead of an id.
     */
    private long practiceId;
    private JCheckBox vatCheckBox;

    /**
     * Components must exist before refresh() runs, because the update methods write straight into
     * the fields.
     */
    public PracticeDetailsPanel()
    {
        initialize();
        refresh();
    }

    /**
     * Places the practice details at the top, the doctor table in the centre where it takes the
     * spare height, and bank details at the bottom, then binds the hidden expert-mode keystroke.
     */
    private void initialize()
    {
        setLayout(new BorderLayout(2, 2));
        add(this.getPracticeDetailsPanel(), BorderLayout.NORTH);
        add(this.getDoctorPanel(), BorderLayout.CENTER);
        add(getSettingsPanel(), BorderLayout.SOUTH);
            // Ctrl+Alt plus the numeric keypad plus key opens the expert prompt.
            KeyStroke expertKey = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.ALT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK);
            if (expertKey != null)
            {
                // Keeps prompting until the user cancels, submits an empty code, or enters a code
                // that matches Utils.generateAdminCode() ignoring case; a wrong code shows an
                // error and the prompt appears again.
                AbstractAction expertConfigAction = new AbstractAction("Expert Configuration")
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        boolean trying = true;
                        while (trying)
                        {
                            String adminCode = JOptionPane.showInputDialog(GaldaFen.getMainFrame(), "Please enter the SuperUser code",
                                    "Enter Code", JOptionPane.PLAIN_MESSAGE);
                            // showInputDialog returns null when the dialog is cancelled or closed,
                            // so both cancel and an empty entry end the loop.
                            if (adminCode == null || adminCode.length() == 0)
                            {
                                trying = false;
                                return;
                            }
                            if (adminCode.equalsIgnoreCase(Utils.generateAdminCode()))
                            {
                                trying = false;
                            }
                            else
                            {
                                Application
                                        .showError("The Code you have entered is not valid.\nPlease phone GaldaFen support for the valid code");
                            }
                        }
                    }
                };
                getActionMap().put(EXPERT_MODE, expertConfigAction);
                // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keystroke work while focus is in
                // any child field, not only when the panel itself has focus.
                getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(expertKey, EXPERT_MODE);
            }
    }

    /**
     * Built once and cached in settingsPanel, so repeated calls return the same panel.
     */
    private JPanel getSettingsPanel()
    {
        if (settingsPanel == null)
        {
            settingsPanel = new JPanel();
            settingsPanel.setLayout(new BorderLayout(2, 2));
            settingsPanel.add(getMoreStuffPanel(), BorderLayout.CENTER);
        }
        return settingsPanel;
    }

    private JPanel getMoreStuffPanel()
    {
        if (moreStuffPanel == null)
        {
            moreStuffPanel = new JPanel();
            moreStuffPanel.setLayout(new VerticalLayout());
            moreStuffPanel.add(getBankDetailsPanel());
        }
        return moreStuffPanel;
    }

    /**
     * Wraps the cached BankDetailsEntryPanel in a titled border; updateFieldsFromModel and
     * commitChanges reach the same entry panel through the bankDetailsEntryPanel field.
     */
    private TitledPanel getBankDetailsPanel()
    {
        if (bankDetailsPanel == null)
        {
            bankDetailsPanel = new TitledPanel("Bank Details");
            bankDetailsPanel.setLayout(new BorderLayout());
            bankDetailsPanel.add(getBankDetailsEntryPanel(), BorderLayout.CENTER);
        }
        return bankDetailsPanel;
    }

    @SuppressWarnings("serial")
	private TitledPanel getDoctorPanel()
    {
        if (doctorPanel == null)
        {
            doctorPanel = new TitledPanel(Strings.getString("Doctors"));
            doctorPanel.setLayout(new BorderLayout(2, 2));
            docTable = new MesTable();
            docTable.setColumnSelectionAllowed(false);
            docTable.setRowSelectionAllowed(false);
            docTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            docTable.setModel(this.getDocTableModel());
            // Key "practicedrs.doctors" has the same prefix and property that
            // DoctorValidation.validate uses for its at-least-one-doctor error, so that error is
            // linked to the table as a whole.
            initializeValidatingComponent(docTable, "practicedrs.doctors", false); //$NON-NLS-1$
            // Checkbox cells are drawn disabled whenever the cell reports itself as not editable;
            // with this model's isCellEditable every cell is editable, so they always appear
            // enabled.
            docTable.setDefaultRenderer(Boolean.class, new DefaultTableRenderer(new CheckBoxProvider()
            {
                protected void format(CellContext context)
                {
                    super.format(context);
                    this.rendererComponent.setEnabled(context.isEditable());
                }
            }));
            
            // Both Boolean columns get their own JCheckBox editor because setCellValue ignores
            // columns 5 and 6; the listeners below are the only route by which a click reaches the
            // Doctor.
            TableColumn dispensingCol = docTable.getColumnModel().getColumn(COL_CAN_DISPENSE);
            TableColumn activeCol = docTable.getColumnModel().getColumn(COL_ACTIVE);
            
            
            final JCheckBox activeBox = new JCheckBox();
            activeBox.setHorizontalAlignment(JCheckBox.CENTER);
            
            // Applies the clicked state to the doctor in the selected row; for the blank entry row
            // getDoctor returns null and setActive then does nothing.
            activeBox.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int row = docTable.getSelectedRow();
                    if (row > -1)
                    {
                        Doctor d = getDocTableModel().getDoctor(row);
                        // setActive also keeps activeDoctors in step, and that list drives the
                        // at-least-one-doctor check.
                        getDocTableModel().setActive(activeBox.isSelected(), d, row);
                    }
                }
            });
            activeCol.setCellEditor(new DefaultCellEditor(activeBox));

            final JCheckBox editorC = new JCheckBox();
            editorC.setHorizontalAlignment(JCheckBox.CENTER);
            // Same pattern as the active column, but it writes the dispensing flag through
            // setCanDispense.
            editorC.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int row = docTable.getSelectedRow();
                    if (row > -1)
                    {
                        Doctor d = getDocTableModel().getDoctor(row);
                        getDocTableModel().setCanDispense(editorC.isSelected(), d, row);
                    }
                }
            });
            dispensingCol.setCellEditor(new DefaultCellEditor(editorC));
            // ValidatingCellEditor asks getCellEditor for the editor of each cell; String columns
            // without their own case share the inherited textCellEditor.
            docTable.setDefaultEditor(String.class, new ValidatingCellEditor(docTableModel)
            {
                private TextCellEditor qualificationEditor = new TextCellEditor();
                private TextCellEditor initailsEditor = new TextCellEditor();
                private TextCellEditor surnameEditor = new TextCellEditor();

                protected TableCellEditor getCellEditor(int row, int column)
                {
                    switch (column)
                    {
                        case COL_QUALIFICATIONS:
                            // A new document is installed each time editing starts, so text left
                            // over from a previous edit of this column is not carried into the
                            // next one.
                            qualificationEditor.setDocument(new MixedCaseRegexDocument(40, "\\\\"));
                            return qualificationEditor;
                        case COL_INITIALS:
                            initailsEditor.setDocument(new MixedCaseRegexDocument(6, "\\\\"));
                            return initailsEditor;
                        case COL_SURNAME:
                            surnameEditor.setDocument(new MixedCaseRegexDocument(40, "\\\\"));
                            return surnameEditor;
                        // MP number and practice number cells fall through to the shared
                        // textCellEditor.
                        default:
                            return textCellEditor;
                    }
                }

                // After the normal stop, if the model asks for its value to be reset, an edit of
                // the MP number column puts the model's old value back into the shared text
                // editor; other columns keep what was typed.
                public boolean stopCellEditing()
                {
                    boolean stopped = super.stopCellEditing();
                    if (table != null)
                    {
                        if (tableModel.resetValue())
                        {
                            switch (table.getEditingColumn())
                            {
                                case COL_MP_NUMBER:
                                    textCellEditor.setCellEditorValue(tableModel.getOldValue());
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    return stopped;
                }
            });
            
            // Only the five text columns get fixed widths; under AUTO_RESIZE_SUBSEQUENT_COLUMNS
            // the two checkbox columns take the remaining width.
            docTable.setColumnWidth(COL_MP_NUMBER, 80);
            docTable.setColumnWidth(COL_SURNAME, 170);
            docTable.setColumnWidth(COL_INITIALS, 50);
            docTable.setColumnWidth(COL_PRACTICE_NO, 80);
            docTable.setColumnWidth(COL_QUALIFICATIONS, 170);

            // A small preferred height of 50 keeps the table short by default; in the centre of
            // the BorderLayout it still stretches to the space available.
            docTable.setPreferredScrollableViewportSize(new Dimension(550, 50));

            JScrollPane c = new JScrollPane();
            c.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            c.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            c.setViewportView(docTable);
            c.setFocusable(false);
            // Each scroll step sends feedbackDecorator a result-change event with null old and new
            // values, so it reacts as if the validation result had changed while the rows moved
            // under the viewport.
            c.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener()
            {

                public void adjustmentValueChanged(AdjustmentEvent e)
                {
                    feedbackDecorator.propertyChange(new PropertyChangeEvent(e, ValidationResultModel.PROPERTYNAME_RESULT, null, null));
                }

            });
            doctorPanel.add(c, BorderLayout.CENTER);

        }
        return doctorPanel;
    }

    /**
     * Cached; stacks the name row above the address and contact sub-panel.
     */
    private TitledPanel getPracticeDetailsPanel()
    {
        if (practicePanel == null)
        {
            practicePanel = new TitledPanel(Strings.getString("PracticeDetails"));
            practicePanel.setLayout(new ColumnLayout(1, 3, 10));
            practicePanel.add(getPracticeNamePanel());
            practicePanel.add(getSubPanel());
        }
        return practicePanel;
    }

    /**
     * Not cached: each call creates a new AddressEntryPanel and assigns it to addressPanel, so it
     * must be called only once, from getPracticeDetailsPanel.
     */
    private JPanel getSubPanel()
    {
        JPanel p = new JPanel();
        p.setLayout(new ColumnLayout(2, 3, 1));

        // The two section headings are added before the address and contact panels they title,
        // with widths of 260 and 350 to match the panels below them.
        TitleSeparator l = new TitleSeparator(Strings.getString("PostalAddress"));
        l.setPreferredSize(new Dimension(260, 20));
        p.add(l);
        l = new TitleSeparator("Contact Details");
        l.setPreferredSize(new Dimension(350, 20));
        p.add(l);
        addressPanel = new AddressEntryPanel();
        p.add(addressPanel);
        p.add(getContactDetailsPanel());
        return p;
    }

    /**
     * Six header cells (four labels and two empty ones) sit above the six inputs added later in
     * the same order: number, type field, name, VAT number, the VAT Registered label and its
     * checkbox.
     */
    private JPanel getPracticeNamePanel()
    {
        JPanel c = new JPanel();
        c.setLayout(new ColumnLayout(6, 8, 1));
        c.add(new FieldLabel(Strings.getString("BHFNumber")));
        c.add(new FieldLabel("Practice Type"));
        c.add(new FieldLabel(Strings.getString("Name")));
        c.add(new FieldLabel(Strings.getString("VATNumber")));
        c.add(new JLabel());
        c.add(new JLabel());
        numberText = new JTextField(10);
        // The number field uses a NumberDocument with a limit of 14, replacing the default
        // document.
        numberText.setDocument(new NumberDocument(14));
        numberText.setColumns(10);

        initializeValidatingComponent(numberText, "practice.number", false); //$NON-NLS-1$
        c.add(numberText);
        typeCombo = new JComboBox();
        typeCombo.setModel(new TypeComboModel());
        // Replaces the popup so its width is always 150 pixels, whatever the width of the combo
        // itself.
        typeCombo.setUI(new MesComboBoxUI()
        {
            protected ComboPopup createPopup()
            {
                BasicComboPopup popup = new BasicComboPopup(comboBox)
                {

                    protected Rectangle computePopupBounds(int px, int py, int pw, int ph)
                    {
                        Rectangle r = super.computePopupBounds(px, py, pw, ph);
                        r.width = 150;
                        return r;
                    }
                };
                return popup;
            }
        });
        initializeValidatingComponent(typeCombo, "practice.type", false); //$NON-NLS-1$
        // Starts as a single space rather than empty, so the label already has the height of a
        // line of text before a type name is set.
        typeNameLabel = new JLabel(" ");
        // The choice between label and combo happens here, once; a later change of the practice id
        // does not swap the component.
        c.add(getTypeField());
        nameText = new JTextField();
        nameText.setDocument(new UppercaseDocument(50));
        nameText.setColumns(40);
        initializeValidatingComponent(nameText, "practice.name", false); //$NON-NLS-1$
        c.add(nameText);

        vatText = new JTextField();
        vatText.setColumns(10);
        initializeValidatingComponent(vatText, "practice.vat", false); //$NON-NLS-1$
        c.add(vatText);
        c.add(new JLabel("<html><b>VAT</b> Registered</html>"));
        vatCheckBox = new JCheckBox();
        initializeValidatingComponent(vatCheckBox, "practice.vatRegistered", false); //$NON-NLS-1$
        vatCheckBox.setBorder(null);
        c.add(vatCheckBox);
        return c;
    }

    /**
     * Each label is right-aligned next to its field, and the fields are added in the same order
     * that updateFieldsFromModel and updateModelFromFields use.
     */
    private JPanel getContactDetailsPanel()
    {
        JPanel p = new JPanel();
        p.setLayout(new ColumnLayout(2, 3, 2));
        FieldLabel label = new FieldLabel(Strings.getString("TelNo"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        p.add(label);
        telText = new TelTextField();
        telText.setColumns(12);
        initializeValidatingComponent(telText, "practice.tel", false); //$NON-NLS-1$
        p.add(telText);
        label = new FieldLabel(Strings.getString("AdminTel"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        p.add(label);
        adminText = new TelTextField();
        adminText.setColumns(12);
        initializeValidatingComponent(adminText, "practice.adminTel", false); //$NON-NLS-1$
        p.add(adminText);
        label = new FieldLabel(Strings.getString("FaxNo"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        p.add(label);
        faxText = new TelTextField();
        faxText.setColumns(12);
        initializeValidatingComponent(faxText, "practice.fax", false); //$NON-NLS-1$
        p.add(faxText);
        label = new FieldLabel(Strings.getString("email"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        p.add(label);
        emailText = new JTextField();
        emailText.setColumns(40);
        initializeValidatingComponent(emailText, "practice.email", false); //$NON-NLS-1$
        p.add(emailText);
        label = new FieldLabel(Strings.getString("website"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        p.add(label);
        websiteText = new JTextField();
        websiteText.setColumns(40);
        initializeValidatingComponent(websiteText, "practice.website", false); //$NON-NLS-1$
        p.add(websiteText);
        return p;
    }

    /**
     * A saved practice (id 0 or higher) shows its type as a read-only label; a new practice (id
     * below 0, or no practice) gets the combo so a type can be chosen. For example, id 5 gives the
     * label and id -1 gives the combo.
     */
    private Component getTypeField()
    {
        if (practice != null && practice.getId() >= 0)
        {
            return typeNameLabel;
        }
        return typeCombo;
    }

    /**
     * Lazily creates the single model shared by the table, the editors and the validation methods.
     */
    private DoctorTableModel getDocTableModel()
    {
        if (docTableModel == null)
        {
            docTableModel = new DoctorTableModel();
        }
        return docTableModel;
    }

    /**
     * Combo model over the available practice types, sorted by type code; the selection is held
     * separately from the list.
     */
    private static final class TypeComboModel extends AbstractListModel implements ComboBoxModel
    {
        private Vector<PracticeType> entries;
        private PracticeType selection;

        public TypeComboModel()
        {
            load();
        }

        /**
         * A String argument is compared with each entry through pt.equals(item), and the first
         * entry that matches replaces it; any other argument is stored as the selection by a
         * direct cast. No change event is fired.
         */
        public void setSelectedItem(Object item)
        {
            if (item instanceof String)
            {
                Iterator<PracticeType> it = entries.iterator();
                while (it.hasNext())
                {
                    PracticeType pt = it.next();
                    if (pt.equals(item))
                    {
                        item = pt;
                        break;
                    }
                }
            }
            selection = (PracticeType) item;
        }

        public Object getSelectedItem()
        {
            return selection;
        }

        public int getSize()
        {
            if (entries == null)
            {
                return 0;
            }
            return entries.size();
        }

        /**
         * A negative index, or a list that failed to load, yields null; an index past the end is
         * passed to Vector.get unchecked.
         */
        public Object getElementAt(int index)
        {
            if (entries == null || index < 0)
            {
                return null;
            }
            return entries.get(index);
        }

        /**
         * Empties the entries and clears the selection.
         */
        public void clear()
        {
            entries.clear();
            setSelectedItem(null);
        }

        /**
         * Copies the available types, sorts them by ascending type code (for example codes B, A
         * and C become A, B and C) and reports rows 0 to n-1 as added. If loading throws
         * CacheException, the error is shown and entries stays null, which getSize and
         * getElementAt handle as an empty list.
         */
        public void load()
        {
            try
            {
                PracticeType[] types = Practice.getAvailablePracticeTypes();
                entries = new Vector<PracticeType>(types.length);
                for (int i = 0; i < types.length; i++)
                {
                    entries.add(types[i]);
                }
                Collections.sort(entries, new Comparator<PracticeType>()
                {
                    public int compare(PracticeType o1, PracticeType o2)
                    {
                        return o1.getTypeCode().compareTo(o2.getTypeCode());
                    }
                });
                fireIntervalAdded(this, 0, types.length - 1);
            }
            catch (CacheException e)
            {
                Application.showException(e);
            }
        }
    }

    /**
     * Shows every doctor, including those not active and those added in this session, then moves
     * focus once the queued events have run.
     */
    public void activate()
    {
        refresh(false);
        // Deferred so that the events queued by refresh, including its own focus request for the
        // table, are handled before this focus request.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (practice != null && practice.getId() >= 0)
                {
                    nameText.requestFocus();
                }
                else
                {
                    numberText.requestFocus();
                }
            }
        });
    }

    /**
     * Relies on practiceType having been set by updateFieldsFromModel or updateModelFromFields; it
     * always returns true.
     */
    boolean commitChanges()
    {
        practice.setType(practiceType);
        practice.setDoctors(docTableModel.getDoctors());
        practice.setAddress(addressPanel.getAddress());
        practice.setBankDetails(bankDetailsEntryPanel.getBankDetails());
        return true;
    }

    private BankDetailsEntryPanel getBankDetailsEntryPanel()
    {
        if (bankDetailsEntryPanel == null)
        {
            bankDetailsEntryPanel = new BankDetailsEntryPanel();
        }
        return bankDetailsEntryPanel;
    }

    /**
     * Keeps four doctor lists: allDoctors (every doctor loaded from the practice), activeDoctors
     * (those not deleted), newDoctors (added in this panel) and doctors (the rows on show), plus
     * newDoctor, the blank entry row shown after the last doctor.
     */
    public class DoctorTableModel extends ValidatingTableModel
    {
        /**
         * Validates the doctors as a group; getValidatingDoctors must run before validate, because
         * validate loops over the list that it builds.
         */
        public class DoctorValidation
        {
            private Vector<Doctor> validatingDoctors;

            /**
             * Rebuilds validatingDoctors from allDoctors followed by newDoctors, with duplicates
             * removed through equals, and returns them as an array.
             */
            public Doctor[] getValidatingDoctors()
            {
                validatingDoctors = new Vector<Doctor>();
                addDoctorsFromList(allDoctors, validatingDoctors);
                addDoctorsFromList(newDoctors, validatingDoctors);
                Doctor[] doctors = new Doctor[validatingDoctors.size()];
                doctors = validatingDoctors.toArray(doctors);
                return doctors;
            }

            /**
             * Property names used here (mpnumber, surname, initails, pracno, qualifactions) must
             * match getColumnIndex and the keys built in initializeValidatingTable, or a message
             * cannot be tied to its cell.
             */
            public ValidationResult validate()
            {
                EntityValidationSupport support = new EntityValidationSupport(this, "practicedrs");
                // Counts only doctors in activeDoctors, so a table holding only deleted doctors
                // still gets this error.
                if (activeDoctors.size() == 0)
                {
                    support.addError("doctors", "At least one <b>Doctor</b> must be entered");
                }
                for (Doctor doctor : validatingDoctors)
                {
                    if (ValidationUtils.isBlank(doctor.getMpNumber()))
                    {
                        support.addWarning(doctor, "mpnumber", "The <b>MP Number</b> is required");
                    }
                    else
                    {
                        try
                        {
                            MPNumber.validate(doctor.getMpNumber());
                        }
                        catch (ValidationException e)
                        {
                            support.addError(doctor, "mpnumber", e.getLocalizedMessage());
                        }
                        // A clash with another doctor that is not deleted is an error, while a
                        // clash involving a deleted doctor is only a warning. For example, with A
                        // active and B deleted, both holding MP 123, A passes the error check (B
                        // is skipped) but gets a warning, and B, being deleted, also gets only a
                        // warning.
                        if (!validateMPUniqueError(doctor))
                        {
                            support.addError(doctor, "mpnumber", "<b>" + doctor.getDisplayName()
                                    + "</b> Does not have a <b>unique</b> MP No. Please change so <b>"
                                    + doctor.getMpNumber() + "</b> only occurs once in the list.");
                        }
                        else
                        {
                            if (!validateMPUniqueWarning(doctor))
                            {
                                support.addWarning(doctor, "mpnumber", "<b>" + doctor.getDisplayName()
                                        + "</b> Does not have a <b>unique</b> MP No. Please change so <b>"
                                        + doctor.getMpNumber() + "</b> only occurs once in the list.");
                            }
                        }
                    }
                    if (ValidationUtils.isBlank(doctor.getSurname()))
                    {
                        support.addError(doctor, "surname", "<b>Surname</b> is required");
                    }
                    if (ValidationUtils.isBlank(doctor.getInitials()))
                    {
                        support.addError(doctor, "initails", "Please add the doctors <b>Initails</b>");
                    }
                    if (ValidationUtils.isBlank(doctor.getPracticeNo()))
                    {
                        support.addError(doctor, "pracno", "Practice number cannot be empty");
                    }
                    else
                    {
                        // The trimmed length must be exactly 7 or 13, so "1234567" passes and
                        // "12345" gets a warning; the check is on length only, not on the
                        // characters.
                        if (doctor.getPracticeNo().trim().length() != 7
                                && doctor.getPracticeNo().trim().length() != 13)
                        {
                            support.addWarning(doctor, "pracno", "Practice number must be <b>7</b> or <b>13</b> Digits.");
                        }
                    }
                    if (ValidationUtils.isBlank(doctor.getQualifications()))
                    {
                        support.addWarning(doctor, "qualifactions", "Please enter the doctors <b>qualifications</b> e.g. MBChB");
                    }
                }
                return support.getResult();
            }

            /**
             * Returns false when some other doctor that is not deleted, in validatingDoctors, has
             * an equal MP number; a deleted doctor always passes.
             */
            private boolean validateMPUniqueError(Doctor doctor)
            {
                if (doctor.isDeleted())
                {
                    return true;
                }
                if (validatingDoctors != null)
                {
                    for (Doctor like : validatingDoctors)
                    {
                        if (like != null && !like.equals(doctor) && !like.isDeleted())
                        {
                            if (like.getMpNumber() != null && like.getMpNumber().equals(doctor.getMpNumber()))
                            {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
            /**
             * Like validateMPUniqueError, but deleted doctors on either side count too, so it also
             * catches clashes with deleted doctors.
             */
            private boolean validateMPUniqueWarning(Doctor doctor)
            {
                if (validatingDoctors != null)
                {
                    for (Doctor like : validatingDoctors)
                    {
                        if (like != null && !like.equals(doctor))
                        {
                            if (like.getMpNumber() != null && like.getMpNumber().equals(doctor.getMpNumber()))
                            {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        }

        private List<Doctor> allDoctors = new Vector<Doctor>();
        private List<Doctor> activeDoctors = new Vector<Doctor>();
        private List<Doctor> newDoctors = new Vector<Doctor>();
        private List<Doctor> doctors = new Vector<Doctor>();
        private Doctor newDoctor = new Doctor();
        /**
         * Created in the constructor and reached directly from the enclosing panel's validateModel
         * and initializeValidatingTable.
         */
        private DoctorValidation doctorValidation;

        public DoctorTableModel()
        {
            doctorValidation = new DoctorValidation();
        }

        public int getColumnCount()
        {
            return colNames.length;
        }

        public int getRowCount()
        {
            // One row more than doctors.size() for the blank entry row; zero at design time so GUI
            // builders show an empty table.
            return Beans.isDesignTime() ? 0 : doctors.size() + 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Doctor doc = null;
            if (rowIndex >= 0)
            {
                // The row just past the last doctor (row == doctors.size()) maps to newDoctor, the
                // blank entry row.
                doc = rowIndex == doctors.size() ? newDoctor : doctors.get(rowIndex);
            }
            if (doc == null)
            {
                return null;
            }
            switch (columnIndex)
            {
                case COL_MP_NUMBER:
                    return doc.getMpNumber();
                case COL_PRACTICE_NO:
                    return doc.getPracticeNo();
                case COL_QUALIFICATIONS:
                    return doc.getQualifications();
                case COL_INITIALS:
                    return doc.getInitials();
                case COL_SURNAME:
                    return doc.getSurname();
                case COL_CAN_DISPENSE:
                    return doc.canDispense();
                case COL_ACTIVE:
                    // The Active column shows the inverse of isDeleted.
                    return !doc.isDeleted();
            }
            return null;
        }

        /**
         * Rebuilds the all, active and shown lists from the practice; the shown rows become every
         * doctor, whether active or not. newDoctors and newDoctor are left unchanged.
         */
        public void setPractice(Practice practice)
        {
            doctors = new Vector<Doctor>();
            allDoctors = new Vector<Doctor>();
            activeDoctors = new Vector<Doctor>();
            if (practice != null)
            {
                activeDoctors.addAll(Arrays.asList(practice.getDoctors(true)));
                allDoctors.addAll(Arrays.asList(practice.getDoctors(false)));
                doctors.clear();
                addDoctorsFromList(allDoctors, doctors);
            }
        }

        public String getColumnName(int column)
        {
            return colNames[column];
        }

        /**
         * Every cell is editable, including the checkbox cells of the blank entry row.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return true;
        }

        private boolean setInitials(String value, Doctor doc, int row)
        {
            doc.setInitials(value.trim());
            return true;
        }

        private boolean setSurname(String value, Doctor doc, int row)
        {
            doc.setSurname(value);
            return true;
        }

        /**
         * An empty value on a doctor added in this session asks whether to delete it; doctors
         * loaded from the practice, and the blank row, are left unchanged. An unchanged value does
         * nothing. A new value on the blank row promotes it: with 3 doctors, typing in row 3 makes
         * that row a doctor and adds a new blank row 4.
         */
        private boolean setMpNumber(String value, Doctor doc, int row)
        {
            if (value.length() == 0)
            {
                // this could be a deleted row
                if (doc != newDoctor && newDoctors.contains(doc))
                {
                    if (Application.showConfirmation("<html>Do you want to <b>delete</b> this <b>doctor</b> ?<html>", "Remove Doctor") == JOptionPane.YES_OPTION)
                    {
                        newDoctors.remove(doc);
                        activeDoctors.remove(doc);
                        doctors.remove(doc);
                        fireTableRowsDeleted(row, row);
                        validateModel();
                        // After the row is removed, focus goes to column 0 of the blank entry row
                        // once pending events have run.
                        SwingUtilities.invokeLater(new TableFocusSetter(docTable, getDocTableModel().getRowCount() - 1, 0));
                    }
                }
                return true;
            }
            if (value.equals(doc.getMpNumber()))
            {
                return true;
            }
            doc.setMpNumber(value);
            doc.setPractice(practice);
            if (doc == newDoctor)
            {
                doctors.add(newDoctor);
                newDoctors.add(newDoctor);
                // A fresh blank Doctor takes over as the entry row, so the one just filled in is
                // not reused.
                newDoctor = new Doctor();
                fireTableRowsInserted(row, row);
            }
            validateModel();
            return true;
        }

        private boolean setPracticeNo(String value, Doctor doc, int row)
        {
            doc.setPracticeNo(value);
            validateModel();
            return true;
        }

        private boolean setQualifications(String value, Doctor doc, int row)
        {
            doc.setQualifications(value);
            validateModel();
            return true;
        }

        /**
         * A null doctor, which getDoctor returns for the blank row, is ignored.
         */
        private boolean setCanDispense(boolean dispense, Doctor d, int row)
        {
            if (d != null)
            {
                d.setCanDispense(dispense);
                fireTableDataChanged();
                validateModel();
            }
            return true;
        }
        /**
         * The doctor's deleted state after setActive decides whether it is removed from or added
         * to activeDoctors; contains avoids adding it twice.
         */
        private boolean setActive(boolean active, Doctor d, int row)
        {
            if (d != null)
            {
                d.setActive(active);
                validateModel();
                if (d.isDeleted())
                {
                    activeDoctors.remove(d);
                }
                else if (!activeDoctors.contains(d))
                {
                    activeDoctors.add(d);
                }
                fireTableDataChanged();
            }
            return true;
        }
        
        /**
         * Columns 5 and 6 (Dispensing and Active) are Boolean, so the table uses the checkbox
         * renderer and editors for them; all others are String.
         */
        public Class<?> getColumnClass(int columnIndex)
        {
            if (columnIndex > 4)
            {
                return Boolean.class;
            }
            return String.class;
        }

        /**
         * Merges newDoctors into allDoctors in place and returns that same list, so the Practice
         * receives the model's own list rather than a copy.
         */
        public List<Doctor> getDoctors()
        {
            addDoctorsFromList(newDoctors, allDoctors);
            return allDoctors;
        }

        /**
         * Appends each doctor from fromList that toList does not already contain, judged by
         * equals, keeping fromList's order; a null list on either side does nothing.
         */
        private void addDoctorsFromList(List<Doctor> fromList, List<Doctor> toList)
        {
            if (fromList != null && toList != null)
            {
                for (Doctor d : fromList)
                {
                    if (!toList.contains(d))
                    {
                        toList.add(d);
                    }
                }
            }
        }

        /**
         * Rows beyond the blank entry row are ignored. The Boolean columns fall to the default
         * case because their checkbox editors update the doctor directly. Every column except
         * practice number is trimmed before it is stored.
         */
        public boolean setCellValue(Object aValue, int rowIndex, int columnIndex)
        {
            if (rowIndex > doctors.size())
            {
                return true;
            }
            Doctor doc = rowIndex == doctors.size() ? newDoctor : doctors.get(rowIndex);
            switch (columnIndex)
            {
                case COL_INITIALS:
                    return setInitials(aValue.toString().trim(), doc, rowIndex);
                case COL_MP_NUMBER:
                    return setMpNumber(aValue.toString().trim(), doc, rowIndex);
                case COL_PRACTICE_NO:
                    return setPracticeNo((String) aValue, doc, rowIndex);
                case COL_QUALIFICATIONS:
                    return setQualifications(aValue.toString().trim(), doc, rowIndex);
                case COL_SURNAME:
                    return setSurname(aValue.toString().trim(), doc, rowIndex);
                default:
                    return true;
            }
        }
        /**
         * Maps a validation property name back to its column, returning -1 for names it does not
         * know; the spellings must match those used in DoctorValidation.
         */
        public int getColumnIndex(String property)
        {
            if (property.equals("mpnumber"))
            {
                return COL_MP_NUMBER;
            }
            if (property.equals("surname"))
            {
                return COL_SURNAME;
            }
            if (property.equals("initails"))
            {
                return COL_INITIALS;
            }
            if (property.equals("pracno"))
            {
                return COL_PRACTICE_NO;
            }
            if (property.equals("qualifactions"))
            {
                return COL_QUALIFICATIONS;
            }
            if (property.equals("dispensing"))
            {
                return COL_CAN_DISPENSE;
            }
            if (property.equals("active"))
            {
                return COL_ACTIVE;
            }
            return -1;
        }

        /**
         * Returns the position of key among the rows on show, or -1 for null or not found; the
         * blank entry row is never matched.
         */
        public int getIndexOf(Object key)
        {
            if (key == null) { return -1; }
            int index = 0;
            for (Doctor doc : doctors)
            {
                if (key.equals(doc))
                {
                    return index;
                }
                index += 1;
            }
            return -1;
        }

        /**
         * Active-only shows just activeDoctors; otherwise it shows all loaded doctors followed by
         * the ones added here. Either way the table is redrawn and validated again.
         */
        public void showHide(boolean showActiveOnly)
        {
            if (showActiveOnly)
            {
                doctors.clear();
                addDoctorsFromList(activeDoctors, doctors);
            }
            else
            {
                doctors.clear();
                addDoctorsFromList(allDoctors, doctors);
                addDoctorsFromList(newDoctors, doctors);
            }
            fireTableDataChanged();
            validateModel();
        }

        /**
         * An index equal to the size, which is the blank entry row, returns null; callers check
         * for a negative row before calling.
         */
        public Doctor getDoctor(int index)
        {
            if (doctors != null && index < doctors.size())
            {
                return doctors.get(index);
            }
            return null;
        }
    }

    /**
     * Background task for WaitDialog that calls practice.register with forceNew and keeps the
     * response for the caller.
     */
    private static final class RegisterWorker extends WaitDialog.Worker
    {
        private JComponent component;
        private Practice practice;
        private boolean forceNew;
        private RegisterPracticeResponse response;

        public RegisterWorker(Practice practice, boolean forceNew)
        {
            this.practice = practice;
            this.forceNew = forceNew;
        }

        public String getDescription()
        {
            return "Registering Practice";
        }

        public JComponent getComponent()
        {
            // The row of icons is built on first request and then reused.
            if (component == null)
            {
                component = new JPanel();
                component.setLayout(new FlowLayout(FlowLayout.CENTER));
                component.add(new LogoLabel("pc.gif"));
                component.add(new LogoLabel("uploadarrow.gif"));
                component.add(new LogoLabel("world.gif"));
            }
            return component;
        }

        public void run()
        {
            // failed starts as true and is cleared only after register returns, so any exception
            // leaves the worker marked as failed; an IOException is also shown to the user.
            failed = true;
            try
            {
                response = practice.register(forceNew);
                failed = false;
            }
            catch (IOException e)
            {
                failed = true;
                Application.showException(e);
            }
        }

        public RegisterPracticeResponse getResponse()
        {
            return response;
        }

        /**
         * Registration cannot be interrupted from the wait dialog.
         */
        public boolean isInteruptable()
        {
            return false;
        }
    }

    /**
     * Registers the practice once; a response id of 0 or more is stored and the panel refreshes. A
     * negative id with candidate practices lets the user pick one, then registers again with
     * forceNew set and stores the second response's id. Returns false on failure, an empty
     * response, no candidates, or cancel.
     */
    boolean registerPractice()
    {
        RegisterWorker worker = new RegisterWorker(practice, false);
        new WaitDialog(worker).doWork();
        if (worker.failed())
        {
            return false;
        }
        RegisterPracticeResponse response = worker.getResponse();
        if (response == null)
        {
            Application.showError("Failed to register the Practice with the Central Server");
            return false;
        }
        practiceId = response.getPracticeId();
        RegisterPracticeResponse.PracticeData[] practiceDatas = response.getRegisteredPractices();
        if (practiceId < 0)
        {
            if (practiceDatas.length == 0)
            {
                Application.showError("Failed to register the Practice with the Central Server");
                return false;
            }
            ChooseRegisteredPracticeDialog dlg = new ChooseRegisteredPracticeDialog(practiceDatas);
            dlg.setVisible(true);
            if (dlg.cancelled())
            {
                return false;
            }
            RegisterPracticeResponse.PracticeData selected = dlg.getSelection();
            // If nothing was picked, the practice keeps its current id, and the forced
            // registration still runs.
            if (selected != null)
            {
                practice.setPracticeId(selected.id);
            }
            worker = new RegisterWorker(practice, true);
            new WaitDialog(worker).doWork();
            if (worker.failed())
            {
                return false;
            }
            response = worker.getResponse();
            if (response == null)
            {
                Application.showError("Failed to register the Practice with the Central Server");
                return false;
            }
            practice.setPracticeId(response.getPracticeId());
        }
        else
        {
            practice.setPracticeId(practiceId);
        }
        // Reloads the panel only after the new id is stored on the practice.
        refresh();
        return true;
    }

    /**
     * Copies the practice into every field; setPractice runs at the start and again at the end, so
     * the doctor lists are rebuilt after the other fields are set.
     */
    protected void updateFieldsFromModel()
    {
        if (practice != null)
        {
            docTableModel.setPractice(practice);
            BankDetails bankDetails = null;
            numberText.setText(practice.getNumber());
            nameText.setText(practice.getName());
            vatCheckBox.setSelected(practice.isVATRegistered());
            if (practicePanel != null)
            {
                // A saved practice shows its type as "discipline - name" in the label; a new one
                // selects its type in the combo.
                if (practice != null && practice.getId() >= 0)
                {
                    practiceType = practice.getType();
                    if (practiceType != null)
                    {
                        typeNameLabel.setText(practiceType.getDiscipline() + " - " + practiceType.getName());
                    }
                }
                else
                {
                    typeCombo.setSelectedItem(practice.getType());
                }
                practicePanel.validate();
            }
            // A missing address is replaced by an empty Address, so the address panel always
            // receives an object.
            Address a = practice.getAddress();
            if (a == null)
            {
                a = new Address();
            }
            addressPanel.setAddress(a);
            bankDetails = practice.getBankDetails();
            bankDetailsEntryPanel.setBankDetails(bankDetails);
            vatText.setText(practice.getVatNumber());
            telText.setText(practice.getTelNumber());
            adminText.setText(practice.getAdminTelNumber());
            faxText.setText(practice.getFax());
            emailText.setText(practice.getEmail());
            websiteText.setText(practice.getWebsite());
            // refresh the model data
            docTableModel.setPractice(practice);
        }
    }

    public Practice getPractice()
    {
        return practice;
    }

    /**
     * Each text value is trimmed before it is stored, and a missing checkbox counts as VAT
     * registered. Only a new practice (id below 0) takes its type from the combo; an empty combo
     * leaves the type unchanged, while a saved practice keeps its stored type.
     */
    public void updateModelFromFields()
    {
        practice.setNumber(numberText.getText() == null ? null : numberText.getText().trim());
        practice.setName(nameText.getText() == null ? null : nameText.getText().trim());
        practice.setEmail(emailText.getText() == null ? null : emailText.getText().trim());
        practice.setWebsite(websiteText.getText() == null ? null : websiteText.getText().trim());
        practice.setTelNumber(telText.getText() == null ? null : telText.getText().trim());
        practice.setFax(faxText.getText() == null ? null : faxText.getText().trim());
        practice.setAdminTelNumber(adminText.getText() == null ? null : adminText.getText().trim());
        practice.setVatNumber(vatText.getText() == null ? null : vatText.getText().trim());
        practice.setAddress(addressPanel == null ? null : addressPanel.getAddress());
        practice.setVATRegistered(vatCheckBox == null ? true : vatCheckBox.isSelected());
        if (practice.getId() < 0)
        {
            if (typeCombo != null && typeCombo.getSelectedItem() != null)
            {
                practice.setType((PracticeType) typeCombo.getSelectedItem());
                practiceType = (PracticeType) typeCombo.getSelectedItem();
            }
        }
        else
        {
            practiceType = practice.getType();
        }
    }

    /**
     * Validation keys for the current doctors are registered first; that step also rebuilds the
     * list DoctorValidation reads. Then address, practice and doctor results are merged into one
     * result.
     */
    public ValidationResult validateModel()
    {
        initializeValidatingTable();

        EntityValidationSupport vs = new EntityValidationSupport(this, "practice");
        if (addressPanel != null)
        {
            // The address is marked as required before it is validated, so an empty address is
            // reported.
            addressPanel.setAddressRequired(true);
            vs.addAll(addressPanel.validateModel());
        }
        if (practice != null)
        {
            vs.addAll(practice.validate());
        }
        vs.addAll(docTableModel.doctorValidation.validate());
        return vs.getResult();
    }

    /**
     * Builds six keys per doctor, "practicedrs." plus the property plus the doctor's hashCode; for
     * example, a doctor with hashCode 12345 gets "practicedrs.mpnumber12345". All of them are
     * registered against docTable, and the Active column gets no key.
     */
    private void initializeValidatingTable()
    {
        if (practice == null)
        {
            return;
        }

        Doctor[] doctors = docTableModel.doctorValidation.getValidatingDoctors();
        if (doctors == null)
        {
            return;
        }
        List<String> allComps = new ArrayList<String>();
        for (int i = 0; i < doctors.length; i++)
        {
            allComps.add(new String("practicedrs.mpnumber" + doctors[i].hashCode()));
            allComps.add(new String("practicedrs.surname" + doctors[i].hashCode()));
            allComps.add(new String("practicedrs.initails" + doctors[i].hashCode()));
            allComps.add(new String("practicedrs.pracno" + doctors[i].hashCode()));
            allComps.add(new String("practicedrs.qualifactions" + doctors[i].hashCode()));
            allComps.add(new String("practicedrs.dispensing" + doctors[i].hashCode()));
        }
        Object[] payNodesList = new Object[allComps.size()];
        allComps.toArray(payNodesList);
        initializeValidatingComponent(docTable, payNodesList, false); 
    }

    /**
     * Fills the table with either active doctors only or every doctor, then moves focus to column
     * 0 of the blank entry row after pending events.
     */
    public void refresh(boolean showActive)
    {
        docTableModel.showHide(showActive);
        SwingUtilities.invokeLater(new TableFocusSetter(docTable, docTableModel.getRowCount() - 1, 0));
    }
}
