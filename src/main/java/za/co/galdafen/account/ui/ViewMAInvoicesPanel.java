package za.co.galdafen.account.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.printing.PrintPreviewPanel;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;

/**
 * Panel that lists bills with a medical aid option and shows a
 * print-preview of the invoice for the selected bill.
 * <p>
 * Upon changing the selected list item, the display updates to show the new 
 * document.
 * 
 */
class ViewMAInvoicesPanel extends JPanel {
	private Bill[] bills;	
	private JPanel selectionPanel;
	private JScrollPane scrollPane;
	private JList billList;
	private DefaultListModel listModel;
	private PrintPreviewPanel previewPanel;
	private JasperDocument currentDocument;

	/**
	 * @param bills The bills whose invoices can be viewed.
	 */
	public ViewMAInvoicesPanel(Bill[] bills) {
		this.bills = bills;
		// Bills must be set before initialize, because building the list model reads them.
		initialize();
	}
	
	private void initialize() {
	    setLayout(new BorderLayout(3, 3));
	    
	    add(getSelectionPanel(), BorderLayout.NORTH);
	    add(getPreviewPanel(), BorderLayout.CENTER);
	}
	
	private JPanel getSelectionPanel() {
	    if (selectionPanel == null) {
	        selectionPanel = new JPanel();
	        selectionPanel.setLayout(new BorderLayout(2, 2));
	        
	        selectionPanel.add(new FieldLabel("Select a Bill from the List"), BorderLayout.NORTH);
	        selectionPanel.add(getScrollPane(), BorderLayout.CENTER);
	    }
	    
	    return selectionPanel;
	}
	
	private JScrollPane getScrollPane() {
	    if (scrollPane == null) {
	        scrollPane = new JScrollPane();
	        scrollPane.setBorder(MesBorders.getScrollBorder());
	        scrollPane.setViewportView(getBillList());
	    }
	    
	    return scrollPane;
	}
	
	private PrintPreviewPanel getPreviewPanel() {
	    if (previewPanel == null) {
	        // currentDocument is null here, so the preview starts empty until a bill is selected.
	        previewPanel = new PrintPreviewPanel(currentDocument);
	    }
	    
	    return previewPanel;
	}	
	
	private JList getBillList() {
	    if (billList == null) {          
	        billList = new JList();
	        
	        billList.setModel(getListModel());
	        billList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	        // Three rows are shown at once, so the bill list stays short above the preview.
	        billList.setVisibleRowCount(3);
	        
	        // As the selection changes, create/load the document, and display.
	        billList.addListSelectionListener(new ListSelectionListener() {
	            public void valueChanged(ListSelectionEvent e) {
	                // Intermediate events during a mouse drag are ignored, so a document is built
	                // only once per final selection.
	                if (e.getValueIsAdjusting()) {
	                    return;
	                }
	                
	                // Which row is selected ?
	                Bill bill = getBillAt(billList.getSelectedIndex());
	                // The selected row is mapped to its bill by counting only bills with a medical
	                // aid option, as the list does. A cleared selection gives index -1 and no bill.
	                Option option = (bill == null) ? null : bill.getMedicalAidOption();
	                // The document is cleared first, so a failed build leaves listeners with a
	                // null document rather than the previous bill's.
	                currentDocument = null;
	                
	                if (bill != null) {	                	
	                	// use Workman's comp invoice if Bill has a Worman's Comp Option
		                if ((option != null) && (option.isWorkmansComp())) {	                	
		                	currentDocument = new WCAInvoice(bill, null);
		                } else {
			                currentDocument = new Invoice(bill, null);	                	
		                }
		                	
	                	JasperDocumentBuilder documentbuilder = new JasperDocumentBuilder(currentDocument);
	                	// The preview is updated only after a successful build; on failure it
	                	// keeps showing the previous document while currentDocument is already the
	                	// new, unbuilt one.
	                	if (documentbuilder.buildDocument()) {
	                		previewPanel.setDocument(currentDocument);
	                	}
	                }
	                
	                // Now that we have the list-item selected load the document and then Notify any awaiting listeners.
	                fireObjectSelected(bill);
	            }
	        });            
        }
        
        return billList;
	}	

	/**
	 * @return The model (DefaultListModel) behind the billList.
	 */
	private ListModel getListModel() {
		if (listModel == null) {
		    listModel = new DefaultListModel();

			// Add each bill with a medical aid option, described by number, date of service and patient.
			for (int i = 0; i < bills.length; i++) {
			    // Bills without a medical aid option are left out, so list rows and bills entries
			    // can differ in position.
			    if ((bills[i].getMedicalAidOption() != null)) {
	                StringBuilder billDesc = new StringBuilder();
			        
	                billDesc.append(bills[i].getBillNumber()).
	                        append("  ").
	                        append(bills[i].getDateOfService()).
	                        append("  ").
	                        append((bills[i] != null && bills[i].getPatient() != null) ? bills[i].getPatient().getDisplayName() : "");
	                listModel.addElement(billDesc.toString());
			    }			     
			}
		}
		
		return listModel;
	}
	
    /**
     * @return the bill shown at the given list row, or null if there is none.
     */
    private Bill getBillAt(int row) {
        for (int i = 0; i < bills.length; i++) {
            if ((bills[i].getMedicalAidOption() != null) && (row-- == 0)) {
                return bills[i];
            }
        }
        return null;
    }

    /**
     * Registers an <Code>ObjectSelectionListener</Code>, which is added
     * to the internal <Code>ListenerList</Code> for this page.
     * 
     * @param listener a listener which will be notified whenever a item
     * is selected from the list.
     */
    public void addObjectSelectionListener(ObjectSelectionListener listener) {
        listenerList.add(ObjectSelectionListener.class, listener);
    }
    /**
     * Removes an entry from the listener list.
     * 
     * @param listener */
    public void removeObjectSelectionListener(ObjectSelectionListener listener) {
        listenerList.remove(ObjectSelectionListener.class, listener);
    }

    /**
     * <p>Notifies the registered listeners that an object was selected.
     * </p>
     */
    protected void fireObjectSelected(Object selection) {
        Object[] listeners = listenerList.getListenerList();
        ObjectSelectionEvent e = null;
        // The listener list stores class and listener pairs, so it is walked two at a time from
        // the end, and the event is created only if a matching listener exists.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ObjectSelectionListener.class) {
                if (e == null) {
                    e = new ObjectSelectionEvent(this, selection);
                }
                ((ObjectSelectionListener) listeners[i + 1]).objectSelected(e);
            }
        }
    }
    
    /**
     * @return the current selected JasperDocument
     */
    JasperDocument getCurrentDocument() {
        return currentDocument;
    }

    /**
     * Called to activate the ui.
     * If only one item is in the list and no item is selected, then that item is selected.
     */
    public void activate() {
        getBillList().requestFocus();
        
        // Only one item ? select it.
        if ((listModel.getSize() == 1) && (billList.getSelectedIndex() < 0)) {
            
            /* The selection is deferred with invokeLater so that it
             * happens after the UI has been displayed.
             */
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Setting the index fires the selection listener, which builds and previews
                    // that single bill's invoice.
                    billList.setSelectedIndex(0);
                }
            });
        }
    }
}
