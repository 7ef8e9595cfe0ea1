/*
 * Shows one JasperDocument inside a scroll pane. The viewport holds either a single GaldafenViewer
 * that is reused from one document to the next, or a centred "No Pages" label when the document or
 * its JasperPrint is null.
 */
package za.co.galdafen.printing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.sf.jasperreports.view.GaldafenViewer;

import za.co.galdafen.reports.JasperDocument;

public class PrintPreviewPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private GaldafenViewer viewer;
	private JScrollPane scrollPane;

	public PrintPreviewPanel()
	{
		// The cast selects the JasperDocument constructor, so a panel created with no argument
		// starts out showing "No Pages".
		this((JasperDocument) null);
	}

	public PrintPreviewPanel(JasperDocument doc)
	{
		initialize();

		setDocument(doc);
	}

	private void initialize()
	{
		setLayout(new BorderLayout(3, 3));

		scrollPane = new JScrollPane();
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getVerticalScrollBar().setBlockIncrement(100);

		add(scrollPane, BorderLayout.CENTER);
		setPreferredSize(new Dimension(200, 200));
	}

	public void setDocument(JasperDocument doc)
	{
		if (doc != null && doc.getJasperPrint() != null)
			setJasperDocument(doc);
		else
			scrollPane.setViewportView(new JLabel("No Pages", SwingConstants.CENTER));
	}

	private void setJasperDocument(JasperDocument doc)
	{
		if (doc != null && doc.getJasperPrint() != null)
		{
			// The viewer is created on the first document that has a JasperPrint; later documents
			// reuse it.
			if (viewer == null)
			{
				viewer = new GaldafenViewer(doc);
				scrollPane.setViewportView(viewer);
			}
			else
			{
				viewer.setDocument(doc);
				// A "No Pages" label may have replaced the viewer in the viewport, so the viewer
				// is put back when that has happened.
				if (scrollPane.getViewport().getView() != viewer)
					scrollPane.setViewportView(viewer);
			}
		}
		else
			scrollPane.setViewportView(new JLabel("No Pages", SwingConstants.CENTER));
	}
}
