/*
 * Shows one bill's history as a tree table of entries (bill items and transactions). A header
 * shows bill, patient, account and medical aid details, a footer shows sub-total and total rows
 * lined up under the table columns, and an HTML notes pane sits below. getTreeModel builds a fresh
 * model from the bill; the table receives it on creation, on setBill and on refresh(true), and the
 * tableModel field always points at the latest one. Selecting a row makes the model compute
 * subtotals for that entry, which drive the footer, the notes warning and the row highlighting.
 * Double-click, Enter, Space, the popup menu and the notes link open item-history or
 * payment-allocation steps through the Application. The header labels stay empty until refresh
 * runs.
 */
package za.co.galdafen.account.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.BillHistoryTableModel.Entry;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.events.PopupAdaptor;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.TableMirrorLayout.Constraint;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.payments.ui.ViewPaymentAllocationStep;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.utils.HTMLEncoder;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class ViewBillHistoryPanel extends JPanel {

	/**
	 * Action-map key shared by the Enter and Space bindings and the action that calls
	 * entryTableItemChosen.
	 */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	
	// This class renders icons or nothing in the tree cell, even though it is
	// a tree. The warning label in the entry always has the correct
	// icon (if any), which this cell renderer uses.
	private class LabelCellRenderer extends JLabel implements TreeCellRenderer {
		/**
		 * Icon that paints nothing but reports a fixed size, so rows without a warning icon still
		 * reserve an icon slot.
		 */
		private final class EmptyIcon implements Icon {
			private int width;
			private int height;

			public EmptyIcon() {
				this(0, 0);
			}

			public EmptyIcon(int width, int height) {
				this.width = width;
				this.height = height;
			}

			public int getIconHeight() {
				return height;
			}

			public int getIconWidth() {
				return width;
			}

			public void paintIcon(Component c, Graphics g, int x, int y) {
			}
		}

		/**
		 * 10 by 10 placeholder used for every row whose entry has no warning icon.
		 */
		private final EmptyIcon emptyIcon = new EmptyIcon(10, 10);
		
		/**
		 * Returns this same label for every row and never sets its text, so the tree column shows
		 * only icons. The icon is the entry's warning-label icon when there is one, otherwise the
		 * empty placeholder; the background always follows the tree's, whatever the selection
		 * state.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			setOpaque(true);
			setBackground(tree.getBackground());

			if (value instanceof BillHistoryTreeTableNode) {
				BillHistoryTreeTableNode node = (BillHistoryTreeTableNode) value;
				// The user object is cast without a check, so every BillHistoryTreeTableNode
				// reaching this renderer must carry an Entry.
				Entry entry = (Entry) node.getUserObject();
				if (entry.warningLabel != null && entry.warningLabel.getIcon() != null) {
					Icon icon = entry.warningLabel.getIcon();
					setIcon(icon);
					return this;
				}
			}
			setIcon(emptyIcon); // just to make sure it aligns with the rest.

			return this;
		}
	};

	/**
	 * Mouse listener for header labels that opens an application route for the current patient
	 * when the label is clicked.
	 */
	private final class HyperlinkHandler extends MouseAdapter {
		
		private final String url;
		
		private HyperlinkHandler(String url) {
			this.url = url;
		}
		
		/**
		 * The stored url must contain "patientid=". It is cut just after that marker and the
		 * current patient's number is appended at click time, so a label built for patient 42
		 * opens "...patientid=57" after setBill switches to patient 57. With no patient nothing
		 * happens, and failures are shown to the user.
		 */
		public void mouseClicked(MouseEvent evt) {
			if (patient != null) {
				entryTable.setFocusable(true);
				try {
					Application.getInstance().browseTo(url.substring(0, url.indexOf("patientid=")
							+ "patientid=".length()) + patient.getNumber());
				} catch (Exception ex) {
					Application.showException(ex);
				}
			}
		}
	}


	/*
	 * A special layer provides the "Reversed" stamp over the table (bill)
	 * if it has been reversed. It is set on the scroll pane.
	 */
	private final class ReversalStampLayerUI extends AbstractLayerUI<JScrollPane> {
		/**
		 * Layer size the cached stamp was last built for; paintLayer compares against it so the
		 * image is rebuilt only on resize.
		 */
		private Dimension lastSize;
		/**
		 * Cached stamp image, created by createStampImage and replaced whenever the layer size
		 * changes.
		 */
		private BufferedImage stampImage;
		
		public ReversalStampLayerUI() {
		}
		
		@Override
		protected void paintLayer(Graphics2D g2, JXLayer<? extends JScrollPane> l) {
			// Paints the scroll pane first, then (re)builds the stamp if the size changed, even
			// for bills that are not reversed, and draws it at 25% opacity only when the bill is
			// reversed.
			super.paintLayer(g2, l);
			Dimension newSize = l.getSize();
			if (!Utils.equals(newSize, lastSize))
				stampImage = createStampImage(newSize);

			if (bill.isReversed()) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
						0.25f));
				// Centres the stamp over the layer; for a 600x400 layer and a 400x400 stamp, x =
				// 300 - 200 = 100 and y = 200 - 200 = 0.
				int x = l.getWidth() / 2 - stampImage.getWidth() / 2;
				int y = l.getHeight() / 2 - stampImage.getHeight() / 2;
				g2.drawImage(stampImage, x, y, stampImage.getWidth(), stampImage
						.getHeight(), l);
			}
		}
		
		/**
		 * Builds a square stamp whose side is the smaller of width and height, drawn in a 300x300
		 * logical space. For a 600x400 layer the side is 400, the scale is about 1.33, and the
		 * 270-unit box becomes 360 pixels wide.
		 */
		private BufferedImage createStampImage(Dimension size) {
			int width = Math.min(size.width, size.height);
			BufferedImage bi = new BufferedImage(width, width,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = bi.createGraphics();
			double scaleFactor = width / 300d; // we will draw at this scale
			
			g2.scale(scaleFactor, scaleFactor);
			// we will rotate at the center so that the center of the image
			// coincides with the center of the bill
			g2.rotate(Math.toRadians(-45), 150, 150);
			
			g2.setColor(new Color(140,0,0));
			
			Font font = UIManager.getFont("Label.font");
			font = font.deriveFont((float) 32d);
			g2.setFont(font);
			FontMetrics fm = g2.getFontMetrics();
			String s = "Reversed";
			Rectangle2D r = fm.getStringBounds(s, g2);
			// Centres the text on the logical point (150,150). r.getY() is the negative ascent, so
			// subtracting it turns the top-left offset into a baseline; with height 40 and y -30
			// the baseline is 150 - 20 + 30 = 160.
			int x = (int) Math.ceil(150 - r.getWidth() / 2);
			int y = (int) Math.ceil(150 - r.getHeight() / 2 - r.getY());
			g2.drawString(s, x, y);

			g2.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// Rounded frame spanning x 15 to 285 and y 128 to 174, centred near the text's middle;
			// because of the rotation it turns with the text.
			g2.drawRoundRect(15, 128, 270, 46, 6, 6);

			g2.dispose();
			// The size is recorded here, so paintLayer only has to assign the returned image.
			lastSize = size;
			return bi;
		}
	};
	
	/**
	 * darkBlue is the translucent text colour for bill-item rows; lightYellow is the translucent
	 * background for rows of the selected item.
	 */
	private static final Color darkBlue = Color.BLUE.darker();
	private static final Color lightYellow = new Color(0xff, 0xff, 0xa0);

	/**
	 * Replaced by setBill; every model rebuild and the stamp layer read the current value.
	 */
	private Bill bill;
	private JXTreeTable entryTable;
	/**
	 * Reassigned by each getTreeModel call; totals, subtotals, the notes warning and row counts
	 * all read whichever model is current.
	 */
	private BillHistoryTableModel tableModel;
	private JScrollPane scrollPane; // contains the entryTable
	
	private JScrollPane notesScroll;
	private JTextPane notesText;
	private JLabel amountLabel;
	private ValueLabel subTotAmountLabel;
	private JLabel serviceDateLabel;
	private JLabel chargeRateLabel;
	private JLabel doctorNameLabel;
	private JLabel invoiceNoLabel;
	private JLabel maAmountLabel;
	private JLabel patAmountLabel;
	private ValueLabel subTotMaAmountLabel;
	private ValueLabel subTotPatAmountLabel;
	private JLabel patNameLabel;
	private JLabel patDOBLabel;
	private JLabel patIdLabel;
	private JLabel patGenderLabel;
	private JLabel depNoLabel;
	private JLabel accountNoLabel;
	private JLabel acctNameLabel;
	private JLabel acctTelNoLabel;
	private JLabel accFaxNoLabel;
	private JLabel medicalAidLabel;
	private JLabel memberNo;
	private JLabel mainMem;
	private JPanel headerPanel;
	private JPanel footerPanel;
	private JPanel commentsPanel;
	private JPanel totalPanel;
	private JPanel subTotalPanel;

	/**
	 * Shared formatter; each use locks it because a SimpleDateFormat keeps mutable state while
	 * formatting.
	 */
	private DateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

	private Patient patient;

	private Account account;

	/**
	 * Copied from the model in getTreeModel and applied to the table only when the table is
	 * created.
	 */
	private boolean showHandles = false;

	/**
	 * Model row index to apply on the next selection event, set by setSelectedBillItem.
	 */
	private int defaultIndex;
	/**
	 * While true, the next selection event moves the anchor and lead to defaultIndex and clears
	 * this flag, and activate skips its refresh.
	 */
	private boolean useDefaultIndex;
	/**
	 * Passed to each new model as its roll-up flag for on-claim adjustments.
	 */
	private boolean advancedMode = false;
	private AdjustLiabilityAction adjustOnclaimAction;

	/**
	 * One default width for each of the nine columns, matching the nine default-visible columns
	 * and the footer constraints 0 to 8.
	 */
	private static final int[] colWidths = { 10, 50, 80, 50, 150, 80, 50, 50, 50 };

	/**
	 * Constructs a new instance of this class with the current bill to display.
	 */
	public ViewBillHistoryPanel(Bill bill) {
		// The patient is taken from the bill before initialize, because the header builders only
		// add click links when a patient is present.
		this.bill = bill;
		this.patient = bill.getPatient();
		// Replaces the list inherited from JComponent with a new, empty one.
		listenerList = new EventListenerList();
		initialize();
	}

	/**
	 * Set the current bill to display.
	 */
	public void setBill(Bill bill)
	{
		// Only the model is replaced here. The header labels keep their old text until refresh is
		// called, and header links added at construction read the new patient only when clicked.
		this.bill = bill;
		this.patient = bill.getPatient();
		entryTable.setTreeTableModel(getTreeModel());
	}

	/**
	 * Show or hide the additional (advanced) columns.
	 * @param advancedMode
	 */
	public void setAdvancedMode(boolean advancedMode)
	{
		this.advancedMode = advancedMode;
		// A full refresh is needed because the roll-up flag only takes effect when a new model is
		// built.
		refresh(true);
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// The header is built first, then the scroll pane (which creates the table), then the
		// footer. The footer's mirror layouts need the table, and getEntryTable creates it on
		// demand if it does not exist yet.
		setLayout(new BorderLayout(2, 2));
		add(getHeaderPanel(), BorderLayout.NORTH);
		add(new JXLayer<JScrollPane>(getScrollPane(),
					new ReversalStampLayerUI()), BorderLayout.CENTER);
		add(getFooterPanel(), BorderLayout.SOUTH);
		// Deferred to the event queue so it runs after construction has returned.
		EventQueue.invokeLater(new TableFocusSetter(entryTable, 0, 0));
	}

	/**
	 * This method initializes headerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getHeaderPanel() {
		// All four builders add exactly ten components each, so the bill, patient, account and
		// medical-aid rows stay aligned under the same layout.
		if (headerPanel == null) {
			headerPanel = new JPanel();
			headerPanel.setLayout(new ColumnLayout(10, 8, 4));
			getBillDetails();
			getPatientDetails();
			getAccountDetails();
			getMedicalAidDetails();
		}
		return headerPanel;
	}

	/**
	 * Adds ten cells, with blank labels as padding. When a patient exists, the captions and values
	 * become hand-cursor links to the medical-aid change route; the "Main Mem.:" caption itself
	 * gets no link.
	 */
	private void getMedicalAidDetails() {
		medicalAidLabel = new JLabel();
		memberNo = new JLabel();
		mainMem = new JLabel();

		medicalAidLabel.setForeground(Color.BLACK);
		memberNo.setForeground(Color.BLACK);
		mainMem.setForeground(Color.BLACK);

		JLabel l1 = new JLabel("Medical Aid:");
		JLabel l2 = new JLabel("Member No:");
		
		l2.setHorizontalAlignment(SwingConstants.RIGHT);
		headerPanel.add(l1);
		headerPanel.add(medicalAidLabel);
		headerPanel.add(l2);
		headerPanel.add(memberNo);
		headerPanel.add(new JLabel());
		headerPanel.add(new JLabel());
		headerPanel.add(new JLabel("Main Mem.:"));
		headerPanel.add(mainMem);
		headerPanel.add(new JLabel());
		headerPanel.add(new JLabel());

		// Without a patient the labels are still added, so the header grid keeps its shape.
		if (patient != null) {
			l1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l1.addMouseListener(new HyperlinkHandler("patients?action=changeMedicalAid,patientid=" + patient.getNumber()));
			medicalAidLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			medicalAidLabel.addMouseListener(new HyperlinkHandler("patients?action=changeMedicalAid,patientid=" + patient.getNumber()));

			l2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l2.addMouseListener(new HyperlinkHandler("patients?action=changeMedicalAid,patientid=" + patient.getNumber()));
			memberNo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			memberNo.addMouseListener(new HyperlinkHandler("patients?action=changeMedicalAid,patientid=" + patient.getNumber()));

			mainMem.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			mainMem.addMouseListener(new HyperlinkHandler("patients?action=changeMedicalAid,patientid=" + patient.getNumber()));
		}
	}

	/**
	 * Adds five caption/value pairs (ten cells). When a patient exists, every caption and value
	 * links to the personal-details route.
	 */
	private void getPatientDetails() {
		patNameLabel = new JLabel();
		patDOBLabel = new JLabel();
		patIdLabel = new JLabel();
		patGenderLabel = new JLabel();
		depNoLabel = new JLabel();

		patNameLabel.setForeground(Color.BLACK);
		patDOBLabel.setForeground(Color.BLACK);
		patIdLabel.setForeground(Color.BLACK);
		patGenderLabel.setForeground(Color.BLACK);
		depNoLabel.setForeground(Color.BLACK);
				
		JLabel l1 = new JLabel("Patient:");
		JLabel l2 = new JLabel("D.O.B:");
		l2.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel l3 = new JLabel("Gender");
		JLabel l4 = new JLabel("Dep No:");
		JLabel l5 = new JLabel("ID No:");
		
		headerPanel.add(l1);
		headerPanel.add(patNameLabel);
		headerPanel.add(l2);
		headerPanel.add(patDOBLabel);
		headerPanel.add(l3);
		headerPanel.add(patGenderLabel);
		headerPanel.add(l4);
		headerPanel.add(depNoLabel);
		headerPanel.add(l5);
		headerPanel.add(patIdLabel);

		if (patient != null) {
			l1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l1.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid="	+ patient.getNumber()));
			patNameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			patNameLabel.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid=" + patient.getNumber()));

			l2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l2.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid=" + patient.getNumber()));
			patDOBLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			patDOBLabel.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid="	+ patient.getNumber()));

			l3.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l3.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid=" + patient.getNumber()));
			patGenderLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			patGenderLabel.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid=" + patient.getNumber()));

			l4.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l4.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid=" + patient.getNumber()));
			depNoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			depNoLabel.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid=" + patient.getNumber()));

			l5.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l5.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid=" + patient.getNumber()));
			patIdLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			patIdLabel.addMouseListener(new HyperlinkHandler("patients?action=changePersonal,patientid=" + patient.getNumber()));
		}
	}

	/**
	 * Adds four caption/value pairs plus two blanks. When a patient exists, the captions and
	 * values link to the account route; the links depend on the patient, not on the account.
	 */
	private void getAccountDetails() {
		acctNameLabel = new JLabel();
		accountNoLabel = new JLabel();
		acctTelNoLabel = new JLabel();
		accFaxNoLabel = new JLabel();

		accountNoLabel.setForeground(Color.BLACK);
		acctNameLabel.setForeground(Color.BLACK);
		acctTelNoLabel.setForeground(Color.BLACK);
		accFaxNoLabel.setForeground(Color.BLACK);
		
		JLabel l1 = new JLabel("Account:");
		JLabel l2 = new JLabel("Account No:");
		l2.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel l3 = new JLabel("Tel No:");
		JLabel l4 = new JLabel("Fax No:");

		headerPanel.add(l1);
		headerPanel.add(acctNameLabel);
		headerPanel.add(l2);
		headerPanel.add(accountNoLabel);
		headerPanel.add(l3);
		headerPanel.add(acctTelNoLabel);
		headerPanel.add(l4);
		headerPanel.add(accFaxNoLabel);
		headerPanel.add(new JLabel());
		headerPanel.add(new JLabel());

		if (patient != null) {
			l1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l1.addMouseListener(new HyperlinkHandler("patients?action=changeAccount,patientid=" + patient.getNumber()));
			acctNameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			acctNameLabel.addMouseListener(new HyperlinkHandler("patients?action=changeAccount,patientid=" + patient.getNumber()));

			l2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l2.addMouseListener(new HyperlinkHandler("patients?action=changeAccount,patientid=" + patient.getNumber()));
			accountNoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			accountNoLabel.addMouseListener(new HyperlinkHandler("patients?action=changeAccount,patientid=" + patient.getNumber()));

			l3.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l3.addMouseListener(new HyperlinkHandler("patients?action=changeAccount,patientid=" + patient.getNumber()));
			acctTelNoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			acctTelNoLabel.addMouseListener(new HyperlinkHandler("patients?action=changeAccount,patientid=" + patient.getNumber()));

			l4.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			l4.addMouseListener(new HyperlinkHandler("patients?action=changeAccount,patientid=" + patient.getNumber()));
			accFaxNoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			accFaxNoLabel.addMouseListener(new HyperlinkHandler("patients?action=changeAccount,patientid=" + patient.getNumber()));
		}
	}

	/**
	 * Adds the bill row with no links; only the invoice number is bold.
	 */
	private void getBillDetails() {
		JLabel l1 = new JLabel("Invoice No.:");
		JLabel l2 = new JLabel("Service Date:");
		JLabel l3 = new JLabel("Chg. Rate:");
		JLabel l4 = new JLabel("Practitioner:");
		
		invoiceNoLabel = new JLabel();
		serviceDateLabel = new JLabel();
		chargeRateLabel = new JLabel();
		doctorNameLabel = new JLabel();

		invoiceNoLabel.setForeground(Color.BLACK);
		Font boldFont = new Font("sansserif", Font.BOLD, 11);
		invoiceNoLabel.setFont(boldFont);

		l2.setHorizontalAlignment(SwingConstants.RIGHT);
		serviceDateLabel.setForeground(Color.BLACK);
		chargeRateLabel.setForeground(Color.BLACK);
		doctorNameLabel.setForeground(Color.BLACK);

		headerPanel.add(l1);					
		headerPanel.add(invoiceNoLabel);
		headerPanel.add(l2);
		headerPanel.add(serviceDateLabel);	
		headerPanel.add(l3);
		headerPanel.add(chargeRateLabel);	
		headerPanel.add(l4);
		headerPanel.add(doctorNameLabel);
		headerPanel.add(new JLabel());
		headerPanel.add(new JLabel());
	}

	/**
	 * This method initializes footerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getFooterPanel() {
		// Builds the footer once, with the sub-total row on top, the total row below and the notes
		// at the bottom. Both amount rows place components in table column slots 0 to 8 through
		// TableMirrorLayout; refreshTotals fills them from the model's columns 5, 6 and 7.
		if (footerPanel == null) {
			footerPanel = new JPanel();
			footerPanel.setLayout(new BorderLayout(2, 2));

			bill.getComments();
			commentsPanel = new JPanel();
			commentsPanel.setLayout(new GridLayout(1, 0));
			commentsPanel.add(getNotesScroll());

			totalPanel = new JPanel();
			// Each mirror layout is given the table, so the footer cells follow the table's column
			// positions.
			totalPanel.setLayout(new TableMirrorLayout(totalPanel, getEntryTable()));

			subTotalPanel = new JPanel();
			subTotalPanel.setLayout(new TableMirrorLayout(subTotalPanel, getEntryTable()));

			amountLabel = new ValueLabel();
			amountLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			maAmountLabel = new ValueLabel();
			maAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			patAmountLabel = new ValueLabel();
			patAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			subTotAmountLabel = new ValueLabel();
			subTotAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			subTotAmountLabel.setHighlight(0);

			subTotMaAmountLabel = new ValueLabel();
			subTotMaAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			subTotMaAmountLabel.setHighlight(0);

			subTotPatAmountLabel = new ValueLabel();
			subTotPatAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			subTotPatAmountLabel.setHighlight(0);

			// One constraint per table column, each spanning a single column; both rows reuse the
			// same nine constraints.
			Constraint constr0 = new Constraint();
			constr0.columnIndex = 0;
			constr0.colSpan = 1;
			Constraint constr1 = new Constraint();
			constr1.columnIndex = 1;
			constr1.colSpan = 1;
			Constraint constr2 = new Constraint();
			constr2.columnIndex = 2;
			constr2.colSpan = 1;
			Constraint constr3 = new Constraint();
			constr3.columnIndex = 3;
			constr3.colSpan = 1;
			Constraint constr4 = new Constraint();
			constr4.columnIndex = 4;
			constr4.colSpan = 1;
			Constraint constr5 = new Constraint();
			constr5.columnIndex = 5;
			constr5.colSpan = 1;
			Constraint constr6 = new Constraint();
			constr6.columnIndex = 6;
			constr6.colSpan = 1;
			Constraint constr7 = new Constraint();
			constr7.columnIndex = 7;
			constr7.colSpan = 1;
			Constraint constr8 = new Constraint();
			constr8.columnIndex = 8;
			constr8.colSpan = 1;

			// Columns 1 to 5 get empty labels so the caption sits in column 0 and the amounts line
			// up under columns 6 to 8.
			ValueLabel footerLabel = new ValueLabel("Total");
			ValueLabel label1 = new ValueLabel();
			ValueLabel label2 = new ValueLabel();
			ValueLabel label3 = new ValueLabel();
			ValueLabel label4 = new ValueLabel();
			ValueLabel label5 = new ValueLabel();
			
			totalPanel.add(footerLabel, constr0);
			totalPanel.add(label1, constr1);
			totalPanel.add(label2, constr2);
			totalPanel.add(label3, constr3);
			totalPanel.add(label4, constr4);
			totalPanel.add(label5, constr5);

			// Sub-total row built the same way as the total row.
			ValueLabel l1 = new ValueLabel("Sub Total");
			ValueLabel l2 = new ValueLabel();
			ValueLabel l3 = new ValueLabel();
			ValueLabel l4 = new ValueLabel();
			ValueLabel l5 = new ValueLabel();
			ValueLabel l6 = new ValueLabel();
			
			l1.setHighlight(0);
			l2.setHighlight(0);
			l3.setHighlight(0);
			l4.setHighlight(0);
			l5.setHighlight(0);
			l6.setHighlight(0);

			subTotalPanel.add(l1, constr0);
			subTotalPanel.add(l2, constr1);
			subTotalPanel.add(l3, constr2);
			subTotalPanel.add(l4, constr3);
			subTotalPanel.add(l5, constr4);
			subTotalPanel.add(l6, constr5);

			// Amount, medical-aid and patient figures sit under the last three columns.
			totalPanel.add(amountLabel, constr6);
			totalPanel.add(maAmountLabel, constr7);
			totalPanel.add(patAmountLabel, constr8);

			subTotalPanel.add(subTotAmountLabel, constr6);
			subTotalPanel.add(subTotMaAmountLabel, constr7);
			subTotalPanel.add(subTotPatAmountLabel, constr8);

			footerPanel.add(subTotalPanel, BorderLayout.NORTH);
			footerPanel.add(totalPanel, BorderLayout.CENTER);
			footerPanel.add(commentsPanel, BorderLayout.SOUTH);
		}
		return footerPanel;
	}

	@SuppressWarnings("serial")
	private JXTable getEntryTable() {
		// Creates the tree table once. It sets the model, the column model, row-only single
		// selection, the icon renderer, key and mouse bindings, highlighters and the selection
		// listener that drives the footer and notes.
		if (entryTable == null) {
			entryTable = new JXTreeTable();
			entryTable.setTreeTableModel(getTreeModel());
			
			// The column model is created after entryTable is assigned, because createColumnModel
			// passes that field.
			PersistingTableColumnModel cm = createColumnModel();
			cm.setDefaultVisibleColumns(getDefaultVisibleColumns());
			
			entryTable.setColumnControlVisible(true);
			entryTable.setColumnModel(cm);
			entryTable.setExpandsSelectedPaths(true);
			entryTable.expandAll();
			entryTable.setShowGrid(false);

			entryTable
					.setPreferredScrollableViewportSize(new Dimension(580, 305));
			entryTable.setCellSelectionEnabled(false);
			entryTable.setColumnSelectionAllowed(false);
			entryTable.setRowSelectionAllowed(true);
			entryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// showHandles was just set by the getTreeModel call above.
			entryTable.setShowsRootHandles(showHandles);
			
			entryTable.setTreeCellRenderer(new LabelCellRenderer());
			// Enter and Space, mapped below, run this action.
			entryTable.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					entryTableItemChosen();
				}
			});
			// The popup menu starts empty and is rebuilt for each right-click on a row.
			entryTable.addMouseListener(new PopupAdaptor(new JPopupMenu()) {
				public void mouseClicked(MouseEvent e) {
					// Only a left-button double-click chooses a row; single clicks only select.
					if (e.getClickCount() > 1 && e.getButton() == MouseEvent.BUTTON1) {
						entryTableItemChosen();
					}
				}

				protected void showPopup(MouseEvent e) {
					// Use the entry under the cursor; buildPopup selects its row.
					int viewRow = entryTable.rowAtPoint(e.getPoint());
					Entry entry = getEntryAt(viewRow);
					// Clicks outside any row show no menu.
					if (entry != null) {
						buildPopup(viewRow, entry);
						super.showPopup(e);
					}
				}
				
				// Selects the clicked row first, so the actions, which read getSelectedEntry, act
				// on that row. "Show History" is always added and is bold for bill items.
				// Transactions get a bold "View Allocations", and "View Remittance" is added only
				// for medical-aid payments.
				private void buildPopup(int viewRow, Entry entry) {
					if (viewRow >= 0)
						entryTable.getSelectionModel().setSelectionInterval(viewRow, viewRow);

					popupMenu.removeAll();
					
					JMenuItem item = popupMenu.add(new ShowHistoryAction());
					if (entry.isBillItem) {
						Font font = item.getFont();
						item.setFont(font.deriveFont(Font.BOLD));
					} else {
						if (entry.type == Transaction.TYPE_PAYMENT &&
								entry.subType == Transaction.PAYMENT_MEDICAL_AID) {
							popupMenu.add(new ShowRemittanceAction());
						}
						JMenuItem i = popupMenu.add(new ShowAllocationsAction());
						Font font = i.getFont();
						i.setFont(font.deriveFont(Font.BOLD));
					}
				}
			});

			// Bound on the ancestor-of-focused map, so Enter and Space also fire while a component
			// inside the table has focus.
			InputMap im = entryTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

			addHiglighters();

			// Applies a pending default index once, then, for a non-null selected entry, rebuilds
			// the notes, sets the model's subtotals for that entry, refreshes the footer, repaints
			// and enables the adjust action only for bill items. When the selection clears,
			// nothing is updated.
			final ListSelectionListener slistener = new ListSelectionListener() {
				public void valueChanged(
						ListSelectionEvent e) {
					// Apply a pending default selection (see setSelectedBillItem) once.
					if (useDefaultIndex) {
						entryTable.getSelectionModel()
						.setAnchorSelectionIndex(defaultIndex);

						entryTable.getSelectionModel()
						.setLeadSelectionIndex(defaultIndex);

						useDefaultIndex = false;
					}

					// setSubTotals must run before refreshTotals, since refreshTotals reads those
					// subtotals.
					Entry entry = getSelectedEntry();
					if (entry != null) {
						refreshNotes(entry);
						tableModel.setSubTotals(entry);
						refreshTotals();
						// A repaint is needed because selectedItemPred highlights every row
						// sharing the selected itemNo, not just the selected row.
						entryTable.repaint();
						getAdjustOnclaimAction().setEnabled(entry.isBillItem);
					}
				}
			};

			entryTable.getSelectionModel().addListSelectionListener(slistener);
		}
		return entryTable;
	}

	/**
	 * Opens the item history of the selected entry; showItemHistory ignores entries without an
	 * item number.
	 */
	class ShowHistoryAction extends AbstractAction {
		public ShowHistoryAction() {
			super("Show History");
			putValue("ActionCommandKey", "history");
			// The "Name" key is the same as Action.NAME, so the menu shows "Show Item History"
			// rather than the constructor's text.
			putValue("Name", "Show Item History");
		}

		public void actionPerformed(ActionEvent ev) {
			Entry entry = getSelectedEntry();
			if (entry != null)
				showItemHistory(entry);
		}
	}

	/**
	 * Browses to the remittance route built from the selected entry's ref; failures are only
	 * logged.
	 */
	class ShowRemittanceAction extends AbstractAction {
		public ShowRemittanceAction() {
			super("View Remittance");
			putValue("ActionCommandKey", "remittance");
			putValue("Name", "View Remittance");
		}

		public void actionPerformed(ActionEvent ev) {
			Entry entry = getSelectedEntry();
			try {
				Application.getInstance().browseTo("remittance?action=view,ref=" + entry.ref);
			} catch (Exception ex) {
				LogUtils.logException(ex);
			}
		}
	}

	/**
	 * Loads the transaction by the selected entry's id. If one is found, it switches to a
	 * payment-allocation step on the event queue, with the current step as parent.
	 */
	class ShowAllocationsAction extends AbstractAction {
		public ShowAllocationsAction() {
			super("View Allocations");
			putValue("ActionCommandKey", "allocations");
			putValue("Name", "View Allocations");
		}

		public void actionPerformed(ActionEvent ev) {
			Entry entry = getSelectedEntry();
			final Transaction t = Transaction.get(entry.id);
			if (t != null) {
				Application.safeInvokeLater(new Runnable() {
					@Override
					public void run() {
						ViewPaymentAllocationStep step = new ViewPaymentAllocationStep(
								new SimpleTask("View Allocated Payments"),
								Application.getInstance().getCurrentStep(), t, false);
						Application.getInstance().setUiStep(step);
					}
				});
			}
		}
	}

	/**
	 * Builds a new model from the bill, applies advancedMode, builds the root node, sets it with
	 * its children as entries, and copies the model's handle flag. As a side effect it replaces
	 * tableModel, so the caller must hand the result to entryTable.
	 */
	private BillHistoryTableModel getTreeModel() {
		tableModel = new BillHistoryTableModel(bill);
		tableModel.setRollUpOnClaimAdjustments(advancedMode);
		
		BillHistoryTreeTableNode rootNode = tableModel.set();
		tableModel.setRoot(rootNode);
		tableModel.setEntry(rootNode.children());
		// Only takes effect when the table is first created, where it is passed to
		// setShowsRootHandles.
		showHandles = tableModel.getShowHandles();
		return tableModel;
	}

	/**
	 * Built with the table, a fixed key string and the default widths in colWidths.
	 */
	private PersistingTableColumnModel createColumnModel() {
		return new PersistingTableColumnModel(entryTable,
				"account.billhist.view", colWidths);
	}
	
	/**
	 * All nine columns are visible by default.
	 */
	private int[] getDefaultVisibleColumns() {
		return new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	}

	/**
	 * Three predicates resolve each rendered row to its Entry by converting the view row to a
	 * model row and reading the tree path's last node. Bill items get a dark-blue foreground, rows
	 * excluded from totals get an italic font, and rows of the selected item get a yellow
	 * background.
	 */
	private void addHiglighters() {
		// True only for rows whose entry is a bill item; anything that is not a JXTreeTable, or
		// has no matching node, is not highlighted.
		HighlightPredicate billItemPred = new HighlightPredicate() {
			public boolean isHighlighted(Component comp,
					ComponentAdapter adapter) {
				JComponent c = adapter.getComponent();
				if (c != null && c instanceof JXTreeTable ) {
					JXTreeTable tree = (JXTreeTable) c;
					TreePath path = tree.getPathForRow(tree.convertRowIndexToModel(adapter.row));
					if (path != null) {
						Object lastComponent = path.getLastPathComponent();
						if (lastComponent != null && lastComponent instanceof BillHistoryTreeTableNode) {
							BillHistoryTreeTableNode node = (BillHistoryTreeTableNode) lastComponent;
							Object userObject = node.getUserObject();
							if (userObject != null && userObject instanceof BillHistoryTableModel.Entry) {
								BillHistoryTableModel.Entry entry = (BillHistoryTableModel.Entry) userObject;
								return entry.isBillItem;
							}
						}
					}
				}
				return false;
			}
		};

		// True only for rows whose entry is flagged to be left out of totals.
		HighlightPredicate excludePred = new HighlightPredicate() {
			public boolean isHighlighted(Component comp,
					ComponentAdapter adapter) {
				JComponent c = adapter.getComponent();
				if (c != null && c instanceof JXTreeTable ) {
					JXTreeTable tree = (JXTreeTable) c;
					TreePath path = tree.getPathForRow(tree.convertRowIndexToModel(adapter.row));
					if (path != null) {
						Object lastComponent = path.getLastPathComponent();
						if (lastComponent != null && lastComponent instanceof BillHistoryTreeTableNode) {
							BillHistoryTreeTableNode node = (BillHistoryTreeTableNode) lastComponent;
							Object userObject = node.getUserObject();
							if (userObject != null && userObject instanceof BillHistoryTableModel.Entry) {
								Entry entry = (Entry) userObject;
								return entry.excludeFromTotals;
							}
						}
					}
				}
				return false;
			}
		};

		// Looks up the selected entry for every cell it checks, and applies only to this panel's
		// table.
		HighlightPredicate selectedItemPred = new HighlightPredicate() {
			public boolean isHighlighted(Component comp,
					ComponentAdapter adapter) {
				if (adapter.getComponent() == entryTable) {
					Entry selectedEntry = getSelectedEntry();
					if (selectedEntry == null)
						return false;
					
					TreePath path = entryTable.getPathForRow(entryTable.convertRowIndexToModel(adapter.row));
					if (path != null) {
						Object lastComponent = path.getLastPathComponent();
						if (lastComponent != null && lastComponent instanceof BillHistoryTreeTableNode) {
							BillHistoryTreeTableNode node = (BillHistoryTreeTableNode) lastComponent;
							Object userObject = node.getUserObject();
							if (userObject != null && userObject instanceof BillHistoryTableModel.Entry) {
								// Rows match when their itemNo equals the selected entry's and is
								// above -1, so selecting item 3 highlights every row with itemNo
								// 3, while transactions (itemNo -1) never match.
								BillHistoryTableModel.Entry entry = (BillHistoryTableModel.Entry) userObject;
								// Only highlight the items on the item history,
								// not transactions
								if (entry.itemNo > -1 &&
										entry.itemNo ==
										selectedEntry.itemNo)
									return true;
							}
						}
					}
				}
				return false;
			}
		};

		// Null background, so only the foreground is tinted.
		Highlighter billItemHiglighter = new ColorHighlighter(billItemPred,
				null, MesGraphicsUtils.makeTranslucent(darkBlue, 205));

		// Null foreground, so only the background is tinted.
		Highlighter selectRowHiglighter = new ColorHighlighter(selectedItemPred,
				MesGraphicsUtils.makeTranslucent(lightYellow, 205), null);

		// Entries excluded from totals render in 10-point italic sans-serif.
		Font italicFont = new Font("sansserif", Font.ITALIC, 10);
		Highlighter makeItalics = new FontHighlighter(excludePred,
				italicFont);

		// Tree nodes show no folder icons; expand and collapse use tiny icon resources.
		entryTable.setClosedIcon(null);
		entryTable.setOpenIcon(null);
		entryTable.setCollapsedIcon(Application
				.loadTinyIconResource("expand.png"));
		entryTable.setExpandedIcon(Application
				.loadTinyIconResource("collapse.png"));
		// Highlighters are added in this order: font, bill-item foreground, selected-item
		// background.
		entryTable.addHighlighter(makeItalics);
		entryTable.addHighlighter(billItemHiglighter);
		entryTable.addHighlighter(selectRowHiglighter);
		
		entryTable.putClientProperty("infotext", "billHistoryInfoText");
	}

	/**
	 * Get the entry shown at the given row.
	 * @param viewRow the row in view coordinates; it is converted to
	 * model coordinates here.
	 * @return the entry, or null if there is none
	 */
	private Entry getEntryAt(int viewRow) {
		// Returns null for a negative row, such as -1 when nothing is selected or rowAtPoint
		// misses all rows, or when the node carries no Entry.
		if (viewRow < 0)
			return null;
		
		// The view row is converted to a model row before the tree path lookup, as the highlight
		// predicates do.
		TreePath path = entryTable.getPathForRow(entryTable.convertRowIndexToModel(viewRow));
		if (path == null)
			return null;
		
		Object lastComponent = path.getLastPathComponent();
		if (lastComponent == null) {
			return null;
		}

		Entry entry = null;
		if (lastComponent instanceof BillHistoryTreeTableNode) {
			BillHistoryTreeTableNode node = (BillHistoryTreeTableNode) lastComponent;
			Object userObject = node.getUserObject();
			if (userObject != null && userObject instanceof BillHistoryTableModel.Entry)
				entry = (BillHistoryTableModel.Entry) userObject;
		}
		return entry;
	}
	
	/**
	 * Get the row that is currently selected (as opposed
	 * to any other row under the cursor).
	 */
	public Entry getSelectedEntry() {
		// getSelectedRow gives -1 with no selection, so this returns null then.
		return getEntryAt(entryTable.getSelectedRow());
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getEntryTable());
			scrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}
		return scrollPane;
	}

	/**
	 * This method initializes notesText	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getNotesText() {
		// An HTML pane that cannot be edited and never takes focus from the table.
		if (notesText == null) {
			notesText = new JTextPane();
			notesText.setBorder(new EmptyBorder(2, 2, 2, 2));
			notesText.setContentType("text/html");
			notesText.setEditable(false);
			notesText.setFocusable(false);
			// Show the item history when the "#history" link is clicked
			notesText.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent evt) {
					// "#history" is the link written by getNegativeBalanceMessage; it opens the
					// history of the currently selected entry.
					if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED &&
							"#history".equals(evt.getDescription())) {
						showItemHistory(getSelectedEntry());
					}
			    }
			});
		}
		return notesText;
	}

	/**
	 * This method initializes notesScroll	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getNotesScroll() {
		if (notesScroll == null) {
			notesScroll = new JScrollPane();
			notesScroll.setViewportView(getNotesText());
			notesScroll
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			notesScroll.setPreferredSize(new Dimension(632, 48));
		}
		return notesScroll;
	}

	/**
	 * A null entry or a bill item goes to showItemHistory, which does nothing for null. Any other
	 * entry is treated as a transaction and opens its allocation step if Transaction.get finds it.
	 */
	private final void entryTableItemChosen() {
		Entry entry = getSelectedEntry();
		if (entry == null || entry.isBillItem)
			showItemHistory(entry);
		// display a payment allocation (read-only) mode
		else {
			final Transaction t = Transaction.get(entry.id);
			if (t != null) {
				Application.safeInvokeLater(new Runnable() {
					@Override
					public void run() {
						ViewPaymentAllocationStep step = new ViewPaymentAllocationStep(
								new SimpleTask("View Allocated Payments"),
								Application.getInstance().getCurrentStep(), t, false);
						Application.getInstance().setUiStep(step);
					}
				});
			}
		}
	}

	/**
	 * Requires an itemNo above -1. It looks up that item on the bill and switches the main frame
	 * to its history step, with the current step as parent.
	 */
	public void showItemHistory(Entry entry) {
		if (entry != null && entry.itemNo > -1) {
			final BillItem item = BillItem.getItemForBill(bill, entry.itemNo);
			GaldaFen.getMainFrame().setUiStep(new BillItemHistoryStep(
					new SimpleTask("View Bill Item History"), Application.getInstance()
					.getCurrentStep(), item));
		}
	}

	/**
	 * Refresh the table and notes.
	 * @param refreshModel Set to true to refresh the tree model.
	 */
	public final void refresh(boolean refreshModel) {
		// With refreshModel false, the existing model and its subtotals are kept and only the
		// labels, totals and notes are refreshed.
		if (refreshModel)
			entryTable.setTreeTableModel(getTreeModel());
		
		if (bill != null) {
			// Concatenating with "" converts the bill number to text.
			invoiceNoLabel.setText(bill.getBillNumber() + "");
			synchronized (sdf) {
				serviceDateLabel.setText(sdf.format(bill.getDateOfService()));
			}
			String chargeRate = bill.getChargeRate();
			if (chargeRate != null)
				chargeRateLabel.setText(chargeRate);
			Doctor doctor = bill.getDoctor();
			if (doctor != null)
				doctorNameLabel.setText(doctor.getName());
			// Patient labels, and the medical-aid labels nested under them, are written only when
			// a patient and membership exist; otherwise they keep their previous text.
			if (patient != null) {
				patNameLabel.setText(patient.getFullReversedDisplayName());
				patIdLabel.setText(patient.getIdNumber());
				patGenderLabel.setText(patient.getGender() + "");
				synchronized (sdf) {
					patDOBLabel.setText(sdf.format(patient
						.getDateOfBirth()));
				}

				MedicalAidMembership medicalAidMembership = patient.getMedicalAidMembership();
				if (medicalAidMembership != null) {
					// A null dependant number is shown as an empty string.
					depNoLabel.setText(medicalAidMembership.getDependantNumber(patient) == null ?
							"" : medicalAidMembership.getDependantNumber(patient));
					// The medical-aid name comes from the bill's option, not from the patient's
					// membership.
					Option medicalAidOption = bill.getMedicalAidOption();
					if (medicalAidOption != null)
						medicalAidLabel.setText(medicalAidOption.getFullDisplayName());
					memberNo.setText(medicalAidMembership.getNumber());
					Patient mainMember = medicalAidMembership.getMainMember();
					if (mainMember != null)
						mainMem.setText(mainMember.getShortDisplayName());
				}
			}
			// The account is re-read from the bill on each refresh and cached in the field.
			account = bill.getAccount();
			if (account != null) {
				accountNoLabel.setText(account.getNumber() + "");
				acctNameLabel.setText(account.getName());
				acctTelNoLabel.setText(account.getTelNumber());
				accFaxNoLabel.setText(account.getFaxNumber());
			}
		}
		
		// Passing null lets buildNotes fall back to the selected row for the warning.
		refreshTotals();
		buildNotes(null);
		repaint();
	}

	/**
	 * Runs on the event queue, so it reads the bill, model and selection as they are when it runs.
	 * Rows are added in this order: an optional negative-balance warning, the bill comments, then
	 * the entry's note. Comments and note are HTML-encoded; the warning is markup built in this
	 * class.
	 */
	public void buildNotes(final Entry entry) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// With a null entry the warning uses the selected row, but the history note below
				// stays empty.
				String warningMessage = getNegativeBalanceMessage(entry);
				String comments = bill == null ? null
						: bill.getComments();
				String historyNote = entry == null ? null
						: entry.note;

				boolean notesFound = false;

				StringBuilder sb = new StringBuilder();
				sb.append("<html><body style=\"font-family: Arial; font-size: 10px; \" >");
				sb.append("<table cellspacing=\"0\" cellpadding=\"0\" >");

				if (warningMessage != null) {
					sb.append(warningMessage);
					notesFound = true;
				}
				if (comments != null && comments.length() > 0)
				{
					// The warning markup ends without "</tr>", so it is closed here before the
					// next row starts.
					if (notesFound)
						sb.append("</tr>");
					sb.append("<tr><td colspan=\"2\">" + HTMLEncoder.encode(comments) + "</td></tr>");
					notesFound = true;
				}		
				if (historyNote != null && historyNote.length() > 0)
				{
					if (notesFound)
						sb.append("</tr>");
					sb.append("<tr><td colspan=\"2\">" + HTMLEncoder.encode(historyNote) + "</td></tr>");
					notesFound = true;
				}
				sb.append("</table>");
				sb.append("</body></html>");
				notesText.setText(sb.toString());
				// Moving the caret to 0 scrolls the notes back to the top after each rebuild.
				notesText.setCaretPosition(0);
			}
		});
	}

	/**
	 * Only bill items are checked. It reads the model's subtotals for columns 6 (medical aid) and
	 * 7 (patient) as set by the last setSubTotals call. Subtotals of -50 and 20 give "Medical.";
	 * 10 and -5 give "Patient"; when both are negative, medical aid is named.
	 */
	private String getNegativeBalanceMessage(Entry entry) {
		if (entry == null)
			entry = getEntryAt(entryTable.getSelectedRow());
		if (entry != null && entry.isBillItem) {
			try {
	            // The icon's resource URL is turned into a URI so the HTML img tag can load it.
	            URL invoiceURL = getClass().getResource("/za/co/galdafen/oaf/icons/tiny/warn-tiny.png");
	            URI warningURI;
				warningURI = invoiceURL.toURI();
				double sumMedicalAid = tableModel.getSubTotal(6);
				double sumPatient = tableModel.getSubTotal(7);
				if (sumMedicalAid < 0 || sumPatient < 0) {
					String which = "Patient";
					// A negative medical aid balance takes precedence
					if (sumMedicalAid < 0)
						which = "Medical.";
					// Here we attempt to provide a link back to
					// the history dialog.
					return "<tr valign='middle'>"+
					"<td><img src=\"" + warningURI + "\"></td>" +
					"<td width=\"100%\" style=\"font-size: 11px; color: #c00000;\">" +
					"This item has a negative <b>" + which + "</b> balance. " +
					"Click <a href=\"#history\">here</a> to view the item history." +
					"</td>";
				}
			} catch (URISyntaxException e) {
				LogUtils.logException(e);
			}
		}
		return null;
	}
	
	/**
	 * Refresh the totals from the current model, assuming
	 * the subtotals have been set.
	 */
	public void refreshTotals() {
		// col starts at 5 and is incremented after each total, so each subtotal and total pair
		// reads the same column: 5 for the amount, 6 for medical aid, 7 for the patient.
		int col = 5;
		subTotAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getSubTotal(col)));
		amountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(col++)));

		subTotMaAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getSubTotal(col)));
		maAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(col++)));

		subTotPatAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getSubTotal(col)));
		patAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(col++)));
	}
	
	/**
	 * Delegates to buildNotes, so the notes update later on the event queue.
	 */
	public void refreshNotes(Entry entry) {
		buildNotes(entry);
	}

	/**
	 * Called when this dialog becomes visible.
	 */
	public void activate() {
		// Skipped while a default selection is pending. Otherwise it refreshes the labels without
		// rebuilding the model and gives the table focus.
		if (!useDefaultIndex) {
			refresh(false);
			entryTable.setFocusable(true);
			entryTable.requestFocus(); // give the table focus immediately
			// Without a selection, set the anchor and lead to the first row.
			if (entryTable.getSelectedRow() < 0 && tableModel.getRowCount() > 0) {
				entryTable.getSelectionModel().setAnchorSelectionIndex(0);
				entryTable.getSelectionModel().setLeadSelectionIndex(0);
			}
		}
	}

	/**
	 * Package-level access to the table, created on demand.
	 */
	JTable getTable() {
		return getEntryTable();
	}

	/**
	 * Set this item as the selected item when the panel is displayed.
	 * @param item
	 */
	public void setSelectedBillItem(BillItem item) {
		// Records the item's row index in the current model; the next selection event applies it.
		// A model rebuilt before then does not recompute it.
		defaultIndex = tableModel.getIndexForBillItem(item);
		useDefaultIndex = true;
	}
	
	/**
	 * For each selected bill-item row, adds every item in bill.getItems() with that item number,
	 * so duplicate numbers add more than one item.
	 */
	private ArrayList<BillItem> getSelectedBillitems() {
		int[] viewRows = entryTable.getSelectedRows();
		ArrayList<BillItem> items = new ArrayList<BillItem>();
		for (int i = 0; i < viewRows.length; i++) {
			Entry entry = getEntryAt(viewRows[i]);
			if (entry.isBillItem) {
				for (BillItem item: bill.getItems()) {
					if (item.getItemNo() == entry.itemNo)
						items.add(item);
				}
			}
		}
		return items;
	}

	/**
	 * Creates one shared adjust action, whose enabled state the selection listener switches. It
	 * looks up the selected bill item in bill.getAllBillItems and, when done, rebuilds the model
	 * with refresh(true).
	 */
	private Action getAdjustOnclaimAction() {
		if (adjustOnclaimAction == null) {
			adjustOnclaimAction = new AdjustLiabilityAction() {
				@Override
				protected BillItem getBillItem() {
					// Returns null for transactions or an empty selection.
					Entry entry = getEntryAt(entryTable.getSelectedRow());
					if (entry != null && entry.isBillItem) {
						for (BillItem item: bill.getAllBillItems()) {
							if (item.getItemNo() == entry.itemNo)
								return item;
						}
					}
					return null;
				}
				/*
				 * Override this to provide a method to refresh
				 * the panel.
				 * @see za.co.galdafen.account.ui.AdjustLiabilityAction#notifyDone()
				 */
				@Override
				protected void notifyDone() {
					ViewBillHistoryPanel.this.refresh(true);
				}
			};
			adjustOnclaimAction.putValue(Action.SHORT_DESCRIPTION, "Custom Onclaim Amount");
			adjustOnclaimAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			// Both the mnemonic and the accelerator are plain C, with no modifier.
			adjustOnclaimAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
		}
		return adjustOnclaimAction;
	}

	/**
	 * Returns the shared action instance, so whoever installs it sees the enabled state the
	 * selection listener sets.
	 */
	public Action[] getQuickKeys() {
		return new Action[] { getAdjustOnclaimAction() };
	}
}
