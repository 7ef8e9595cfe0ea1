/*
 * Base class for email callbacks: the three connection events get empty bodies, so subclasses only
 * implement the three delivery outcomes.
 */
package za.co.galdafen.account.ui;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.event.ConnectionEvent;

import za.co.galdafen.services.messaging.EmailUtils;

public abstract class DefaultEmailCallback implements EmailUtils.EmailCallback {

	@Override
	public void connected(ConnectionEvent event) {
	}

	@Override
	public void disconnected(ConnectionEvent event) {
	}

	@Override
	public void closed(ConnectionEvent event) {
	}

	@Override
	public abstract void messageDelivered(Address[] validSent);

	@Override
	public abstract void messageNotDelivered(Message message);

	@Override
	public abstract void messagePartiallyDelivered(Message message, Address[] validSent,
			Address[] validUnsent, Address[] invalid);

}
