/*
 * Print preview step that shows its document in a ReversedPrintPreviewPanel, applying the reversed
 * stamp flag when getUI first creates the panel.
 */
package za.co.galdafen.printing;

import javax.swing.JComponent;

import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.reports.JasperDocument;

public class ReversedPrintPreviewStep extends za.co.galdafen.oaf.printing.PrintPreviewStep {

    private ReversedPrintPreviewPanel ui;

    private boolean reversed = false;

    public ReversedPrintPreviewStep(String stepName, Task task, UIStep previousStep,
            UIStep nextStep, JasperDocument doc, boolean reversed) {

        super(doc, stepName, task, previousStep);

        this.doc = doc;
        this.reversed = reversed;
    }

    @Override
    public JComponent getUI() {
        if (ui == null) {
            ui = new ReversedPrintPreviewPanel(doc);
            ui.setReversed(reversed);
        }

        return ui;
    }

    public static UIStep createJasperPreview(JasperDocument doc, Task task, UIStep actionStep,
            boolean reversed) {
        new JasperDocumentBuilder(doc).buildDocument();
        // Builds the document first, then passes actionStep as both previous and next step; the
        // constructor forwards only the previous step to its superclass.
        return new ReversedPrintPreviewStep(doc.getDocumentName(), task, actionStep, actionStep, doc,
                reversed);
    }
}
