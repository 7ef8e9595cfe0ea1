/*
 * Supplies message templates by id for a user and an application. The second getTemplate also
 * takes a Callback whose call method receives an id, a key and a MessageBuilder. getKeyDescription
 * describes a template key.
 */
package za.co.galdafen.services.messaging;

public interface MessageTemplateProvider {

	public static interface Callback {

		public void call(final Long id, final String key,
				final MessageBuilder builder);
	}

	public abstract Message getTemplate(final Long id, final String user,
			final String application) throws CancellationException,
			MessagingException;

	public abstract Message getTemplate(final Long id, final String user,
			final String application, final Callback callback)
			throws CancellationException, MessagingException;

	public abstract String getKeyDescription(final String key);

}
