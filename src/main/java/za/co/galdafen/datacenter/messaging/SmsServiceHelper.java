/*
 * SMS messaging helper. It registers under type "sms" with the display name "SMS", and takes a
 * contact's display address from its "cell" value, which sendMessages records as the contact
 * detail in event history.
 */
package za.co.galdafen.datacenter.messaging;

import java.util.logging.Logger;

import za.co.galdafen.modelling.model.Model;
import za.co.galdafen.modelling.model.Repository;
import za.co.galdafen.services.messaging.Contact;

public class SmsServiceHelper extends AbstractOsgiMessagingServiceHelper {
	final static Logger LOG = Logger.getLogger(SmsServiceHelper.class.getName());

	public SmsServiceHelper() {
		super("sms", "SMS");
	}
	
	@Override
	public String getDisplayAddress(Contact c) {
		return (String)c.getValue("cell");
	}

	protected <M extends Model, TT, R extends Repository<M, TT>> R getRepository(Class<R> class1) throws Exception {
		throw new UnsupportedOperationException("Not yet implimented");
	}
}
