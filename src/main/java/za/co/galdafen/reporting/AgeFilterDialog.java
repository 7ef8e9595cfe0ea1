package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base of the age analysis filter dialogs: a north panel, the options panel of the subclass and
 * OK and Cancel buttons. The dialog counts as cancelled unless OK is pressed.
 */
public abstract class AgeFilterDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	protected final JPanel northPanel = new JPanel();
	protected final boolean showLastPayment;
	protected final boolean showByDoctor;
	/**
	 * Reset to true on every showing, so only an OK press during that showing clears it. Closing
	 * through the window frame leaves it true.
	 */
	private boolean cancelled = true;
	private boolean laidOut = false;

	protected AgeFilterDialog(Frame owner) {
		this(owner, false, false);
	}

	protected AgeFilterDialog(Frame owner, boolean showLastPayment, boolean showByDoctor) {
		// Modal, so setVisible(true) blocks until OK or Cancel hides the dialog, and isCancelled()
		// can be read right after it returns.
		super(owner, true);
		this.showLastPayment = showLastPayment;
		this.showByDoctor = showByDoctor;
	}

	/**
	 * The options of the dialog, shown below the north panel.
	 */
	protected abstract Component getCenterPanel();

	/**
	 * The panels are added when the dialog is first packed or shown, once the subclass is set up.
	 */
	private void layOut() {
		// pack() may be called again after the first showing, and this keeps the panels and
		// buttons from being added twice.
		if (laidOut) {
			return;
		}
		laidOut = true;
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				setVisible(false);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(northPanel, BorderLayout.NORTH);
		getContentPane().add(getCenterPanel(), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK, so it also clears the cancelled flag.
		getRootPane().setDefaultButton(ok);
	}

	@Override
	public void pack() {
		layOut();
		super.pack();
	}

	@Override
	public void setVisible(boolean visible) {
		// Sizing and centring over the owner happen only on the first showing. Later showings keep
		// the dialog's size and position.
		if (visible && !laidOut) {
			pack();
			setLocationRelativeTo(getOwner());
		}
		if (visible) {
			cancelled = true;
		}
		super.setVisible(visible);
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
