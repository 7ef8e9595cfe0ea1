/*
 * A modal dialog lets the user pick one active venue of the current practice from a combo box. The
 * box is filled from a reactor session key set and each row is drawn as HTML with an icon. Only
 * the Ok button clears the cancelled flag. Callers show the dialog, then check isCancelled or
 * getSelectedVenue, which maps the chosen node's venue_id to a Venue. Cancel or a window close
 * leave cancelled true, so getSelectedVenue returns null.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXHeader;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reactor.ui.HTMLListCellRenderer;
import za.co.galdafen.reactor.ui.HTMLTemplate;
import za.co.galdafen.reactor.ui.KeySetComboModel;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.query.And;
import za.co.pelvito.query.AtomFilter;

public class VenueChooserDialog extends JDialog {

	/**The selected venue*/
	private Venue venue;
	
	/**The combo used to select the venue from*/
	private JComboBox venueCombo;
	
	/**The cancelled state of this dialog*/
	private boolean cancelled = true;
	
	/**The message to be displayed in the description text area*/
	private String message;

	/**
	 * Built without an owner; parent is used only to place the dialog on screen.
	 */
	public VenueChooserDialog(Component parent, String message) {
		super();
		
		this.message = message;
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(10,5,10,5));
		
		panel.setLayout(new BorderLayout());
		
		panel.add(getHeaderPanel(), BorderLayout.NORTH);
		panel.add(getVenueChooserCombo(), BorderLayout.CENTER);
		panel.add(getButtonPanel(), BorderLayout.SOUTH);
		
		setModal(true);
		setTitle("Venue");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setContentPane(panel);
		
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Built once and cached in venueCombo. The query keeps venues that are active and belong to
	 * the current practice, combined with And, and the resulting key set is sorted before it backs
	 * the model.
	 */
	private JComboBox getVenueChooserCombo() {
		if(venueCombo == null) {
			ISession session = getReactorSession();
			
			AtomFilter practiceFilter = session.atomFilter("za.co.galdafen.Venue.practiceId", Practice.getInstance().getId());
			AtomFilter onlyActiveFilter = session.atomFilter("za.co.galdafen.Venue.active", Boolean.TRUE);
			
			KeySetComboModel model = new KeySetComboModel(session.keySet(new And(new IFilter[] { onlyActiveFilter, practiceFilter })).sort());
			
			venueCombo = new JComboBox();
			// A prototype of twenty M characters sets the combo width without measuring every
			// venue row.
			venueCombo.setPrototypeDisplayValue("MMMMMMMMMMMMMMMMMMMM");
			venueCombo.setModel(model);
			venueCombo.setRenderer(new HTMLListCellRenderer(new VenueListCellTemplate()));
			// The first venue is selected only when the practice has active venues.
			if(venueCombo.getItemCount() > 0) {
				venueCombo.setSelectedIndex(0);
			}
		}
		return venueCombo;
	}
	
	/**
	 * Turns a combo item into a one-row HTML table: icon cell, then text. Non-node items are shown
	 * as their string form. A node without image_url, or one whose resource does not resolve, gets
	 * the blank tiny icon, and empty text becomes a non-breaking space so each row keeps its
	 * height.
	 */
	class VenueListCellTemplate implements HTMLTemplate {
		public String bind(Object object) {
			String text;
			URL imageUrl = null;
			if(object instanceof INode) {
				INode node = (INode)object;
				text = node.getString("name");
				String imageid = (String)node.getValue("image_url");
				imageUrl = (imageid == null ? null : Application.getInstance().getResourceUrl(imageid));
				if(imageUrl == null) {
					imageUrl = Application.class.getResource("icons/tiny/blank.png");
				}
			} else {
				text = Utils.toNonNullString(object);
			}
			String template = "<table border=0 cellspacing=0 cellpadding=0>" +
								"<tr>" +
									"<td width='18' height='18' '>" +
									(imageUrl == null ? "" : "<img src='" + imageUrl.toString() + "'>") + 
								"</td>" +
								"<td style='padding-left:2; padding-right:2'>" + 
								"<p>" + (text == null || text.length() == 0 ? "&nbsp" : text) + "</p></td>" +
								"</tr>" +
							"</table>";
			return template;
		}
	}
	
	private JXHeader getHeaderPanel() {
		JXHeader header = new JXHeader();
		header.setIcon(Application.getInstance().getMediumIcon("dialog-question.png"));
		// A null message falls back to the default prompt.
		if(message != null) { 
			header.setDescription(message);
		} else {
			header.setDescription("Please choose a venue");
		}
		return header;
	}
	
	private JPanel getButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		
		okButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				okButtonActionPerformed(e);
			}

			private void okButtonActionPerformed(ActionEvent e) {
				// The flag is cleared before dispose so the caller, resumed when the modal dialog
				// closes, sees a confirmed choice.
				cancelled = false;
				dispose();
			}
		});
		
		buttonPanel.add(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('c');
		// Lets Cancel take the click even when the focused component's input verifier would refuse
		// to give up focus.
		cancelButton.setVerifyInputWhenFocusTarget(false);
		cancelButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});
		
		buttonPanel.add(cancelButton);
		return buttonPanel;
	}
	
	private void cancelButtonActionPerformed(ActionEvent e) {
		dispose();
	}

	/**
	 * Looks up the reactor registered under "galdafen" in the application's object container. Any
	 * exception is logged, and the method then returns null.
	 */
	private static ISession getReactorSession() {
		try {
			IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
			IReactor reactor = container.resolve(IReactor.class, "galdafen");
			return reactor.session();
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		return null;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public Venue getSelectedVenue() {
		// A cancelled dialog always reports no venue, whatever the combo shows.
		return cancelled ? null : getVenue();
	}
	
	private Venue getVenue() {
		// Combo items come from the key-set model as INode values; an empty combo gives null, and
		// a node without venue_id also gives null.
		INode node = (INode) venueCombo.getSelectedItem();
		if(node != null) {
			Long id = node.getLong("venue_id");
			if(id != null) {
				return Venue.getUsingId(id);
			}
		}
		return null;
	}
}
