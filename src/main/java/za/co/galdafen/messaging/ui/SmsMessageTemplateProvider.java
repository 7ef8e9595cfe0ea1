/*
 * Gets an SMS template by showing a modal SMS settings dialog prefilled with the summary of the
 * stored template, or with nothing when none is stored. On confirm it builds a new message whose
 * summary is the entered text, stores it as type "sms" for the given source, view key and template
 * key, and returns it. On cancel it throws CancellationException and stores nothing.
 */
package za.co.galdafen.messaging.ui;

import za.co.galdafen.account.ui.SMSSettingsDialog;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessageTemplateProvider;
import za.co.galdafen.services.messaging.MessagingException;

public class SmsMessageTemplateProvider extends AbstractMessageTemplateProvider {

	private SMSSettingsDialog dlg;
	
	@Override
	public Message getTemplate(final Long sourceId, final String viewKey, final String templateKey, MessageTemplateProvider.Callback callback) throws CancellationException, MessagingException {
		final Message template = getTemplatePrototype(sourceId, templateKey, callback);
		final String existingMessage = template == null ? null : template.getSummary();
		// The dialog is built and shown on the event thread, and the calling thread waits. Because
		// the dialog is modal, setVisible returns only after it closes, so dlg holds the closed
		// dialog when it is read below.
		Application.safeInvokeAndWait(new Runnable() {
			@Override
			public void run() {
				dlg = new SMSSettingsDialog(existingMessage);
				dlg.setViewNode(viewKey);
				dlg.setModal(true);
				dlg.setVisible(true);
			}
		});
		if (dlg.cancelled()) {
			throw new CancellationException();
		}
		String message = dlg.getSMSMessage();
		// Only the summary is set on the new message. The stored prototype's other content is not
		// carried over.
		MessageBuilder builder = new MessageBuilder();
		builder.setSummary(message);
		Message msg = builder.toMessage();
		storeTemplate(sourceId, viewKey, "sms", templateKey, msg);
		return msg;
	}
}
