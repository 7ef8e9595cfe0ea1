/*
 * Holds the template rows for the templates panel as an observable list of
 * MessageTemplateViewModel wrappers around MessageTemplate records. setTemplates resolves a
 * ClientMessagingServiceHelper for each template's service id from the application's object
 * container and replaces the list contents. removeTemplate deletes through the repository and then
 * drops the row. editTemplate resolves the MessageTemplateProvider registered for the row's
 * service, lets it produce a new template filled with example contacts, and stores that template
 * on the row; a cancellation leaves the row unchanged.
 */
package za.co.galdafen.messaging.ui;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.Inject;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.MessageTemplate;
import za.co.galdafen.messaging.MessageTemplateRepository;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.ContactBuilder;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessageTemplateProvider;

public class MessageTemplatesViewModel {
	
	private MessageTemplateRepository repository;

	@Inject
	public MessageTemplatesViewModel(@Inject(isRequired = true) MessageTemplateRepository repository) {
		this.repository = repository;
	}
	
	/**
	 * The list is changed in place instead of being replaced, so the panel's listener on it keeps
	 * receiving events.
	 */
	private ObservableCollections.ObservableListHelper<MessageTemplateViewModel> templates = ObservableCollections
			.observableListHelper(new ArrayList<MessageTemplateViewModel>());
	
	
	public ObservableList<MessageTemplateViewModel> getTemplates() {
		return templates.getObservableList();
	}


	public void removeTemplate(MessageTemplateViewModel row) throws SQLException {
		// The repository delete runs first. If it throws SQLException the row stays in the list.
		repository.delete(row.messageTemplate);
		templates.getObservableList().remove(row);
	}
	
	
	public void setTemplates(List<MessageTemplate> templates) throws Exception {
		ObservableList<MessageTemplateViewModel> rows = this.templates.getObservableList();
		// All wrappers are built before the list is touched, so a failure while resolving a helper
		// leaves the old rows in place.
		List<MessageTemplateViewModel> newRows = new ArrayList<>(templates.size());
		IObjectContainer oc = Application.getInstance().getManager(IObjectContainer.class);
		for (MessageTemplate template : templates) {
			newRows.add(new MessageTemplateViewModel(oc.resolve(ClientMessagingServiceHelper.class, template.getServiceId()), template));
		}
		// Clearing and then adding fires one removal event followed by one insert event covering
		// all the new rows.
		rows.clear();
		rows.addAll(newRows);
    }


	public void editTemplate(MessageTemplateViewModel model) throws Exception {
		MessageTemplateProvider messageTemplateProvider = Application.getInstance().getManager(IObjectContainer.class)
				.resolve(MessageTemplateProvider.class, model.getServiceId());
		
		if (messageTemplateProvider == null) {
			throw new Exception("No MessageTemplateProvider registered for " + model.getServiceId());
		}
		
		try {
			// The provider receives the row's source id, view key and template key, plus a
			// callback that adds the example contacts to its builder.
			model.setTemplate(messageTemplateProvider.getTemplate(model.getSourceId(), model.getViewKey(), model.getTemplateKey(), new MessageTemplateProvider.Callback() {
				@Override
				public void call(final Long sourceId, final String viewKey, MessageBuilder builder) {
					builder.addContacts(getExampleContacts());
				}
			}));
		}
		catch (CancellationException e) {
			return;
		}
		
    }


	/**
	 * Returns two "TO" contacts, each with a name and "cell" and "email" values. editTemplate
	 * hands them to the template builder.
	 */
	protected Contact[] getExampleContacts() {
	    Contact[] contacts = new Contact[2];
		ContactBuilder j = new ContactBuilder();
	    j.setType("TO");
	    j.setName("Jane Doe");
	    j.addValue("cell", "0831234567");
	    j.addValue("email", "janedoe@example.com");
	    contacts[0] = j.toContact();
		ContactBuilder j2 = new ContactBuilder();
	    j2.setType("TO");
	    j2.setName("John Doe");
	    j2.addValue("cell", "0830000000");
	    j2.addValue("email", "johndoe@example.com");
	    contacts[1] = j2.toContact();
	    return contacts;
    }
}
