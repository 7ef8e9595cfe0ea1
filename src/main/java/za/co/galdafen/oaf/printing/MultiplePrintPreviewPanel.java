/*
 * Lists the keys of a sorted map in a single-selection list and previews the document of the
 * selected key beside it in a split pane. Documents are added in the map's key order, so a list
 * row maps straight to its document. Selecting a row, or calling showDocument, builds that
 * document if needed and hands it to the preview.
 */
package za.co.galdafen.oaf.printing;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import za.co.galdafen.printing.PrintPreviewPanel;
import za.co.galdafen.reports.JasperDocument;

/**
 * Shows several report documents: a list of them, by key, beside a preview of the one selected.
 * Documents are built when they are first shown.
 */
public class MultiplePrintPreviewPanel<T> extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Parallel to the list model: entry i here is the document whose key is shown at row i.
	 */
	private final List<JasperDocument> documents = new ArrayList<JasperDocument>();
	private final JList list;
	private final PrintPreviewPanel preview = new PrintPreviewPanel();

	public MultiplePrintPreviewPanel(SortedMap<T, JasperDocument> jasperDocuments) {
		super(new BorderLayout());
		DefaultListModel model = new DefaultListModel();
		for (Map.Entry<T, JasperDocument> entry : jasperDocuments.entrySet()) {
			documents.add(entry.getValue());
			model.addElement(String.valueOf(entry.getKey()));
		}
		list = new JList(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips events fired while the selection is still adjusting, and the -1 index that
				// an emptied selection gives.
				if (!e.getValueIsAdjusting() && list.getSelectedIndex() >= 0) {
					display(list.getSelectedIndex());
				}
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), preview);
		split.setDividerLocation(200);
		add(split, BorderLayout.CENTER);
	}

	/**
	 * Selects and shows the document at the given position.
	 */
	public void showDocument(int index) {
		// Selecting the index that is already selected fires no selection event, so the document
		// is displayed directly.
		if (list.getSelectedIndex() == index) {
			display(index);
		} else {
			list.setSelectedIndex(index);
		}
	}

	private void display(int index) {
		JasperDocument doc = documents.get(index);
		new JasperDocumentBuilder(doc).buildDocument();
		preview.setDocument(doc);
	}
}
