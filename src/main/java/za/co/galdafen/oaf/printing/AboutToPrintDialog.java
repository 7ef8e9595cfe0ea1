/*
 * Builds a confirmation dialog, modal or not, that shows the document and printer names, lets the
 * user set copies and landscape, and records which button closed it. The three buttons only set
 * flags and dispose the dialog, so nothing is printed here. Callers read isCancelled,
 * isChangePrinter, getCopies and isLandscape after the dialog has closed.
 */
package za.co.galdafen.oaf.printing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import za.co.galdafen.reports.PrintableDocument;

/**
 * Asks the user to confirm a print: the printer it goes to, the number of copies and the
 * orientation. Closing the dialog cancels the print.
 */
public class AboutToPrintDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts true so that closing the window from its frame, which only disposes it, reads as a
	 * cancel; only Print and Change Printer clear it.
	 */
	private boolean cancelled = true;
	private boolean changePrinter = false;
	private final JSpinner copiesSpinner;
	private final JCheckBox landscapeBox = new JCheckBox("Landscape");

	public AboutToPrintDialog(Frame owner, PrintableDocument document, String printerName, boolean modal) {
		super(owner, "Print " + document.getDocumentName(), modal);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The starting count is the document's copies raised to at least 1, because the model's
		// range is 1 to 99. For example, a document with 0 copies starts at 1.
		copiesSpinner = new JSpinner(new SpinnerNumberModel(Math.max(1, document.getCopies()), 1, 99, 1));

		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("Document:"));
		fields.add(new JLabel(document.getDocumentName()));
		fields.add(new JLabel("Printer:"));
		fields.add(new JLabel(printerName));
		fields.add(new JLabel("Copies:"));
		fields.add(copiesSpinner);
		fields.add(new JLabel());
		fields.add(landscapeBox);

		JButton print = new JButton("Print");
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				dispose();
			}
		});
		JButton change = new JButton("Change Printer");
		change.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Change Printer also clears cancelled, so a caller must check isChangePrinter
				// before treating the result as a confirmed print on the shown printer.
				cancelled = false;
				changePrinter = true;
				dispose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(print);
		buttons.add(change);
		buttons.add(cancel);

		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter confirms the print.
		getRootPane().setDefaultButton(print);
		pack();
		setLocationRelativeTo(owner);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isChangePrinter() {
		return changePrinter;
	}

	public int getCopies() {
		return ((Number) copiesSpinner.getValue()).intValue();
	}

	public boolean isLandscape() {
		return landscapeBox.isSelected();
	}
}
