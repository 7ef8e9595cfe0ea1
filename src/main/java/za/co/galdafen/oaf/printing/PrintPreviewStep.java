/*
 * Wraps a report document as an application step whose UI is a preview panel and whose action
 * group offers printing and exporting. The static factories build the document first and use its
 * name as the step name. The preview panel is created on the first getUI call and reused after
 * that.
 */
package za.co.galdafen.oaf.printing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Messages;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.printing.PrintPreviewPanel;
import za.co.galdafen.reports.JasperDocument;

/**
 * A step that shows a built report document, with actions to print it and to save it to a file.
 */
public class PrintPreviewStep extends AbstractUIStep {

	/**
	 * Builds the document and makes a step that shows it.
	 */
	public static PrintPreviewStep createJasperPreview(JasperDocument doc, Task task, UIStep prevStep) {
		// A build failure is reported to the user by the builder, not thrown, so the step is still
		// made with the unbuilt document.
		new JasperDocumentBuilder(doc).buildDocument();
		return new PrintPreviewStep(doc, doc.getDocumentName(), task, prevStep);
	}

	public static PrintPreviewStep createJasperPreview(JasperDocument doc, String taskName, UIStep prevStep) {
		return createJasperPreview(doc, new SimpleTask(taskName), prevStep);
	}

	protected JasperDocument doc;

	private PrintPreviewPanel ui;

	public PrintPreviewStep(JasperDocument doc, String stepName, Task task, UIStep prevStep) {
		super(task, stepName, prevStep);
		this.doc = doc;

		ActionGroup group = new ActionGroup();
		group.addAction(new AbstractAction(Messages.getString("PrintPreviewStep.PrintDocument")) {
			private static final long serialVersionUID = 1L;
			{
				putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_P));
			}

			public void actionPerformed(ActionEvent e) {
				// With no document, printing only shows a notice instead of calling the printer.
				if (PrintPreviewStep.this.doc == null) {
					Application.showInformation("Nothing to print.", "Print");
				} else {
					JasperDocumentPrinter.printDocument(PrintPreviewStep.this.doc);
				}
			}
		});
		group.addAction(new AbstractAction("<html><body align=\"center\"><b>E<u>x</u>port </b>Document</body></html>") {
			private static final long serialVersionUID = 1L;
			{
				putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_X));
			}

			public void actionPerformed(ActionEvent e) {
				ReportExporter.printToFile(PrintPreviewStep.this.doc);
			}
		});
		addActionGroup(group);
	}

	/**
	 * Accepting always succeeds; nothing is checked or saved when moving on.
	 */
	public boolean accept() throws IOException {
		return true;
	}

	@Override
	public JComponent getUI() {
		// The panel is made once from the doc at that moment; later calls return the same panel
		// even if doc has changed since.
		if (ui == null) {
			ui = new PrintPreviewPanel(doc);
		}
		return ui;
	}
}
