/*
 * Modal dialog that shows an info notification. A heading holds the notification's description, a
 * details pane holds the parameter text, and a button row offers Ok and Print Details. The content
 * panel, details pane, heading label and button row are each created once on first request. The
 * layout is finished before pack() sizes the dialog and before it is centred on the owner. Both
 * the details pane and the printed report decode the parameter bytes with the platform default
 * charset.
 */
package za.co.galdafen.notifications;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.basic.BasicHTML;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.reporting.InfoNotificationReport;
import za.co.galdafen.utils.HTMLEncoder;
import za.co.galdafen.utils.Utils;

public class InfoNotificationDialog extends JDialog{
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JTextPane extraDetails;
    private JLabel descText;
    private InfoNotification infoNotification;
    
    public InfoNotificationDialog(InfoNotification infoNotification, JFrame owner) {
        // true makes the dialog modal, so setVisible in the notification blocks until the dialog
        // is closed.
        super(owner, "Info Notification", true);
        this.infoNotification = infoNotification;
        initialize();
        pack();
        setLocationRelativeTo(owner);
        refresh();
    }
    private void initialize() {
    	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	setResizable(false);

        setContentPane(getMainPanel());
    }    
    
    private void printButtonActionPerformed(){
    	// Builds the report document from the notification and its decoded text, then sends it to
    	// the printer.
    	InfoNotificationReport report = new InfoNotificationReport(infoNotification, new String(infoNotification.parms));
    	new JasperDocumentBuilder(report).buildDocument();
    	JasperDocumentPrinter.printDocument(report);
    }
    
    private void refresh(){
    }
    
    private void okButtonActionPerformed(){
    	this.dispose();
    }
    
    /**
     * Message at the top, details filling the centre, and buttons along the bottom.
     */
    private JPanel getMainPanel(){
    	if (mainPanel == null){
    		mainPanel = new JPanel();
    		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    		mainPanel.setLayout(new BorderLayout());
    		mainPanel.add(getMessagePanel(), BorderLayout.NORTH);
    		mainPanel.add(getExtraDetailsPanel(), BorderLayout.CENTER);
    		mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
    	}
    	return mainPanel;
    }

    private JPanel getMessagePanel(){
    	JPanel panel = new JPanel();
    	panel.setLayout(new BorderLayout());
    	panel.add(new TitleBar("Message"), BorderLayout.NORTH);
        panel.add(getDescriptionText());
        return panel;
    }
    
    private JPanel getExtraDetailsPanel(){
    	JPanel panel = new JPanel();
    	panel.setLayout(new BorderLayout());
    	panel.add(new TitleSeparator("Details : "), BorderLayout.NORTH);
    	panel.add(getExtraDetails(), BorderLayout.CENTER);
    	return panel;
    }
    
    private JTextPane getExtraDetails(){
    	if (extraDetails == null){
    		extraDetails = new JTextPane();
    		extraDetails.setContentType("text/html");
    		// Activated links are opened through the application's browser call, and any failure
    		// is shown instead of being thrown.
    		extraDetails.addHyperlinkListener(new HyperlinkListener() {
    			public void hyperlinkUpdate(final HyperlinkEvent event) {
    				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
    					try {
    						Application.getInstance().browseTo(
    								event.getDescription());
    					} catch (Exception e) {
    						Application.showException(null,
    								"Failed to load Hyperlink", e,
    								false);
    					}
    				}
    			}
    		});
    		String txt = new String(infoNotification.parms);
            // Text that is not already HTML is converted, so plain messages still render in the
            // HTML pane with the given font and colour.
            if (!BasicHTML.isHTMLString(txt))
            	txt = Utils.textToHtml(txt, "font-family: Arial; font-size: 12pt; color: #000080");
            extraDetails.setText(txt);
            // Setting the label font keeps the pane consistent with the rest of the interface; the
            // pane is read-only and borderless, so it looks like part of the dialog.
            extraDetails.setFont(UIManager.getFont("Label.font"));
    		extraDetails.setEditable(false);
    		extraDetails.setBorder(null);
    	}
    	return extraDetails;
    }
    
    private JLabel getDescriptionText() {
        if (descText == null) {
            // The description is HTML-encoded before it goes inside the heading, so markup
            // characters in it appear as literal text.
            descText = new JLabel("<html><h3>"+ HTMLEncoder.encode(infoNotification.description) + "</h3></html>");
        }
        return descText;
      }

    private JPanel getButtonPanel(){
    	if (buttonPanel == null){
    		buttonPanel = new JPanel();
    		buttonPanel.setLayout(new ButtonAreaLayout());
    		JButton okButton = new JButton("Ok");
    		okButton.setMnemonic('o');
    		okButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent evt) {
    				okButtonActionPerformed();
    			}
    		});
    		buttonPanel.add(okButton);

    		JButton printButton = new JButton("Print Details");
    		printButton.setMnemonic('p');
    		printButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent evt) {
    				printButtonActionPerformed();
    			}
    		});
    		buttonPanel.add(printButton);
    		
    	}
    	return buttonPanel;
    }
    
}
