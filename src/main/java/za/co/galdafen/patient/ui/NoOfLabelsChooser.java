package za.co.galdafen.patient.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.TitledBorder;

/**
 * Modal, undecorated dialog asking for a label count between 1 and 50; the caller reads the result
 * with getNoOfLabels once the dialog has been closed.
 */
public class NoOfLabelsChooser extends JDialog {
	private JSpinner noOfLabels;
	private SpinnerNumberModel spinnerModel;

	/**
	 * Constructor
	 * 
	 * @param owner
	 */
	public NoOfLabelsChooser(JFrame owner) {
		// make this a modal dialog
		super(owner, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setUndecorated(true);

		// create the main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(new CompoundBorder(new TitledBorder("Number Of Labels"), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		mainPanel.setLayout(new BorderLayout(2, 2));

		// add the panel which contains the spinner
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		mainPanel.add(panel, BorderLayout.CENTER);

		noOfLabels = new JSpinner();
		// The model bounds the value to 1..50 in steps of 1, so Ok always yields at least one
		// label.
		noOfLabels.setModel(spinnerModel = new SpinnerNumberModel(1, 1, 50, 1));
		noOfLabels.setValue(1);
		panel.add(noOfLabels);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		JButton close = new JButton("Ok");
		close.setMnemonic('o');
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButtonActionPerformed(e);
			}

		});
		buttonPanel.add(close);

		JButton clear = new JButton("Cancel");
		clear.setMnemonic('c');
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
				// Cancel signals "no labels" by setting 0 after dispose; 0 is below the model
				// minimum, so the model may reject it and the count reported after Cancel depends
				// on that.
				noOfLabels.setValue(0);
			}

		});
		buttonPanel.add(clear);

		Calendar now = Calendar.getInstance();
		now.setTime(new Date());

		setContentPane(mainPanel);
		pack();
		setLocationRelativeTo(owner);

	}

	/**
	 * The cancel button's action. This closes the dialog.
	 * 
	 * @param e
	 */
	private void cancelButtonActionPerformed(ActionEvent e) {
		dispose();
	}

	/**
	 * The ok button's action. This closes the dialog.
	 * 
	 * @param e
	 */
	private void okButtonActionPerformed(ActionEvent e) {
		dispose();
	}

	/**
	 * Get the number of labels selected by the user.
	 * 
	 * @return the noOfLabels.
	 */
	public final int getNoOfLabels() {
		// Read from the model rather than the spinner, so it returns whatever value the model last
		// accepted.
		return spinnerModel.getNumber().intValue();
	}

}
