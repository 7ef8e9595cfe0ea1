/*
 * Presents one MessageTemplate to the templates UI. Each property is delegated to the template,
 * while the service name and key description come from the messaging helper it was built with.
 */
package za.co.galdafen.messaging.ui;

import java.io.IOException;
import java.util.logging.Level;

import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.MessageTemplate;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.utils.logging.LogUtils;

public class MessageTemplateViewModel {

	MessageTemplate messageTemplate;
	private ClientMessagingServiceHelper helper;

	MessageTemplateViewModel(ClientMessagingServiceHelper helper,
			MessageTemplate messageTemplate) {

		this.messageTemplate = messageTemplate;
		this.helper = helper;
	}

	public String getServiceName() {
		return helper.getServiceDisplayName();
	}

	public String getTemplateKeyDescription() {
		// Any failure from the helper's template provider is logged as a warning, and the raw
		// template key is returned instead of a description.
		try {
			return helper.getTemplateProvider().getKeyDescription(
					messageTemplate.getTemplateKey());
		} catch (Exception e) {
			LogUtils.logThrowable(Level.WARNING, e);
		}
		return messageTemplate.getTemplateKey();

	}

	public Long getSourceId() {
		return messageTemplate.getSourceId();
	}

	public String getTemplateKey() {
		return messageTemplate.getTemplateKey();
	}

	public String getServiceId() {
		return messageTemplate.getServiceId();
	}

	public Message getTemplate() throws IOException {
		return messageTemplate.getTemplate();
	}

	public void setTemplate(Message template) {
		messageTemplate.setTemplate(template);
	}

	public String getViewKey() {
		return messageTemplate.getViewKey();
	}

}
