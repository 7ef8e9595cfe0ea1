package za.co.galdafen.payments.ui;

import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.comms.old.CreditCardPaymentRequest;
import za.co.galdafen.comms.old.CreditCardPaymentResponse;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.payments.CreditCardDetails;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;

/**
 * Attempt to claim for a payment from a credit card.
 * This takes the given CreditCardDetails and sends them to the 
 * server as a request for a claim of an amount. The first response
 * returned by the server is kept.
 * <P><code>getResultCode()</code>, <code>getAuthorisationCode()</code> and
 * <code>getStatus()</code> read the details of that response.
 *
 */
public final class CreditCardPaymentClaimer extends WaitDialog.Worker {

	/**
	 * Status codes as reported by the response's getStatus(); negative values mean no usable
	 * result was parsed.
	 */
	public static final int STATUS_UNKNOWN = -2;
	public static final int STATUS_MALFORMED_XML = -1;
	public static final int STATUS_NOT_DONE = 0;
	public static final int STATUS_APPROVED = 1;
	public static final int STATUS_DECLINED = 2;
	public static final int STATUS_PAID = 3;
	public static final int STATUS_REFUNDED = 4;
	public static final int STATUS_RECEIVED = 5;

	private JPanel component;

	private CreditCardPaymentRequest request;
	private CreditCardPaymentResponse response;

	/**
	 * Constructor for an object to get payment from a given credit card.
	 * @param cardDetails
	 * @param amount
	 */

	public CreditCardPaymentClaimer(CreditCardDetails cardDetails, double amount) {

		this.request = new CreditCardPaymentRequest(cardDetails, amount);

		component = new JPanel();
		component.setLayout(new GridLayout(1,0));

		component.add(new LogoLabel("pc.gif"));
		component.add(new LogoLabel("uploadarrow.gif"));
		component.add(new LogoLabel("world.gif"));
	}

	public String getDescription() {
		return "Authorising Payment";
	}

	public JComponent getComponent() {
		return component;
	}

	public void run() {
	
		try {

			// Only the first response is kept; any later responses in the array are ignored.
			ServerResponse [] responses = CommsSession.getInstance().sendRequest(request);
		
			// With an empty response array, response stays null and every getter except
			// getResponse() throws NullPointerException.
			if(responses.length > 0) {
				response = (CreditCardPaymentResponse) responses[0];
			}
		
		} catch(IOException ex) {
			// The failure is recorded on the worker and shown to the user; response stays null, so
			// callers should check failed before reading results.
			failed = true;
			GaldaFen.showException("Failed to Claim from Credit Card", ex);
		}
	}

	/**
	 * The claim cannot be cancelled once started, so the wait dialog runs until the server call
	 * returns or fails.
	 */
	public boolean isInteruptable() {
		return false;
	}

	public String getAuthorisationCode() {
		return response.getAuthorisationCode();
	}

	public long getReference() {
		return response.getReference();
	}

	public String getResultCode() {
		return response.getResultCode();
	}

	public String getResultDescription() {
		return response.getResultDescription();
	}

	public int getStatus() {
		return response.getStatus();
	}

	public String getStatusDescription() {
		return response.getStatusDescription();
	}

	public CreditCardPaymentResponse getResponse() {
		return response;
	}
}
