/*
 * Modal confirmation dialog warning that a transaction has linked transactions, listing them in a
 * scrolling table under a question icon. DeAllocate sets confirmed and closes; Cancel or closing
 * the window leaves it false. Because the dialog is modal, callers read confirmed after showing it
 * returns.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public class DeAllocateLinkedTransactionsDialog extends JDialog {

	
	/**
	 * Public, so callers may read it directly as well as through confirmed(); only the DeAllocate
	 * button sets it true.
	 */
	public boolean confirmed = false;
	private JButton deAllocButton;
	private JTable linkedTransactions;

	/**
	 * Constructs a dialog with a blank transaction list (no transactions)
	 * @param owner
	 */
	public DeAllocateLinkedTransactionsDialog(JFrame owner) {
		// Passes a null table, so the scroll pane gets no view.
		this(owner, null);
	}

	/**
	 * Creates a Dialog with a list of linked transactions which will be used to inform the user 
	 * @param owner
	 * @param linkedTransactions
	 */
	public DeAllocateLinkedTransactionsDialog(JFrame owner, JTable linkedTransactions) {
		super(owner, true);
		// Kept in a field, while init works from the parameter itself.
		this.linkedTransactions = linkedTransactions;
		
		init(linkedTransactions);
		
		setLocationRelativeTo(owner);
		
	}

	private void init(JTable linkedTransactions) {
		
		this.setTitle("DeAllocate Linked Transactions");
		// Closing the window only disposes, leaving confirmed false just as Cancel does.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setResizable(false);
		
		JPanel content = new JPanel();
		content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		content.setLayout(new BorderLayout(3,3));
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		
		// The html markup lets the label break into lines at each br tag.
		String lbl = "<html>This transaction(s) has other transactions which are linked to it" +
		"<br>De-Allocating this will not change those but may lead to unexpected results" +
		"<br>" +
		"<br>Are you sure you want to continue?" +
		"<br>" +
		"<br> </html>";
		JLabel label = new JLabel(lbl);
		label.setIcon(UIManager.getIcon("OptionPane.questionIcon"));
		topPanel.add(label, BorderLayout.NORTH);
		
		JScrollPane scroller = new JScrollPane();
		scroller.setViewportView(linkedTransactions);
		// A fixed preferred size keeps the table area at 300 by 100 pixels whatever the row count,
		// and the dialog cannot be resized.
		scroller.setPreferredSize(new Dimension(300, 100));
		
		topPanel.add(scroller, BorderLayout.CENTER);
		
		
		content.add(topPanel, BorderLayout.NORTH);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));			
		content.add(buttonPanel, BorderLayout.SOUTH);
		
		deAllocButton = new JButton("DeAllocate");
		deAllocButton.setMnemonic('d');
		deAllocButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				yesButtonActionPerformed(e);
			}
		});
		
		buttonPanel.add(deAllocButton);

		JButton noButton = new JButton("Cancel");
		noButton.setMnemonic('c');
		noButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				noButtonActionPerformed(e);
			}
		});
		
		buttonPanel.add(noButton);
		
		this.setContentPane(content);
		this.pack();
		
		
	}

	
	/**
	 * Handles only an unconsumed Escape press: it consumes the event, moves focus to the
	 * DeAllocate button and returns true; any other event returns false untouched.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
	boolean ret = false;
		
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			
			if (!e.isConsumed()) {	
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					e.consume();
					ret = true;
					
					deAllocButton.requestFocus();
				}
			}
		}
		return ret;
	}
	
	
	private void noButtonActionPerformed(ActionEvent ae){

		dispose();
	}
	
	/**
	 * Sets confirmed before dispose so the value is in place when the modal call returns.
	 */
	private void yesButtonActionPerformed(ActionEvent ae){
		confirmed = true;
		dispose();
	
	}
	
	public boolean confirmed(){
			return confirmed;
	}
}
