/*
 * Lists the given schemes by name and, when one is selected, builds its statement and shows it in
 * a print preview below the list. Components are created lazily by their getters, all first
 * reached from initialize, so the list model mirrors the schemes array index for index. Each
 * selection change rebuilds currentDocument and then notifies ObjectSelectionListeners with the
 * chosen scheme, so listeners that call getCurrentDocument see the new document.
 */
package za.co.galdafen.reporting.accounts;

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

import za.co.galdafen.account.Account;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.printing.PrintPreviewPanel;
import za.co.galdafen.reporting.MedAidStatement;
import za.co.galdafen.reporting.WCAStatement;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;

class ViewMAStatementsPanel extends JPanel {

  private Account account;

  private Scheme[] schemes;

  private JPanel selectionPanel;

  private JScrollPane scrollPane;

  private JList schemeList;

  private DefaultListModel listModel;

  private PrintPreviewPanel previewPanel;

  private JasperDocument currentDocument;

  public ViewMAStatementsPanel(Account account, Scheme[] schemes) {
    this.account = account;
    this.schemes = schemes;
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
      selectionPanel.add(new FieldLabel("Select a Medical Aid from the List"), BorderLayout.NORTH);
      selectionPanel.add(getScrollPane(), BorderLayout.CENTER);
    }
    return selectionPanel;
  }

  private JScrollPane getScrollPane() {
    if (scrollPane == null) {
      scrollPane = new JScrollPane();
      scrollPane.setBorder(MesBorders.getScrollBorder());
      scrollPane.setViewportView(getSchemeList());
    }
    return scrollPane;
  }

  private PrintPreviewPanel getPreviewPanel() {
    if (previewPanel == null) {
      // Created while currentDocument is still null; documents are passed in later through
      // setDocument.
      previewPanel = new PrintPreviewPanel(currentDocument);
    }
    return previewPanel;
  }

  private JList getSchemeList() {
    if (schemeList == null) {
      schemeList = new JList();
      schemeList.setModel(getListModel());
      schemeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      schemeList.setVisibleRowCount(3);
      schemeList.addListSelectionListener(new ListSelectionListener() {

        public void valueChanged(ListSelectionEvent evt) {
          if (!evt.getValueIsAdjusting()) {
            int index = schemeList.getSelectedIndex();
            // The list index maps straight into schemes because the model was filled in the same
            // order; -1 means the selection was cleared.
            Scheme scheme = index < 0 ? null : schemes[index];
            currentDocument = null;
            if (scheme != null) {
              // Schemes flagged by isWorkmansComp get a WCAStatement, and all others get a
              // MedAidStatement.
              if (scheme.isWorkmansComp()) {
                currentDocument = new WCAStatement(scheme, account, false);
              } else {
                currentDocument = new MedAidStatement(scheme, account, false, false);
              }
              // The preview is replaced only when the build reports success.
              if (new JasperDocumentBuilder(currentDocument).buildDocument()) {
                previewPanel.setDocument(currentDocument);
              }
            }
            // Fires for every settled change, including a cleared selection, which passes null.
            fireObjectSelected(scheme);
          }
        }
      });
    }
    return schemeList;
  }

  private ListModel getListModel() {
    if (listModel == null) {
      listModel = new DefaultListModel();
      for (int i = 0; i < schemes.length; i++) {
        listModel.addElement(schemes[i].getName());
      }
    }
    return listModel;
  }

  public void addObjectSelectionListener(ObjectSelectionListener listener) {
    listenerList.add(ObjectSelectionListener.class, listener);
  }

  public void removeObjectSelectionListener(ObjectSelectionListener listener) {
    listenerList.remove(ObjectSelectionListener.class, listener);
  }

  protected void fireObjectSelected(Object scheme) {
    Object[] lists = listenerList.getListenerList();
    ObjectSelectionEvent evt = null;
    // The listener list stores class and listener in pairs, so the walk steps by two from the end.
    // One event is created lazily and shared by all matching listeners.
    for (int i = lists.length - 2; i >= 0; i -= 2) {
      if (lists[i] == ObjectSelectionListener.class) {
        if (evt == null) {
          evt = new ObjectSelectionEvent(this, scheme);
        }
        ((ObjectSelectionListener) lists[i + 1]).objectSelected(evt);
      }
    }
  }

  JasperDocument getCurrentDocument() {
    return currentDocument;
  }

  public void activate() {
    getSchemeList().requestFocus();
    // With exactly one scheme and nothing selected yet, that scheme is selected automatically,
    // which triggers the usual build and notification. invokeLater defers the selection to a later
    // event-dispatch cycle, after the focus request.
    if ((listModel.getSize() == 1) && (schemeList.getSelectedIndex() < 0)) {
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          schemeList.setSelectedIndex(0);
        }
      });
    }
  }
}
