package za.co.galdafen.services.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import za.co.galdafen.services.Outcome;
import za.co.galdafen.utils.Settings;

/**
 * A channel of the {@link RoutingMessagingService}: it takes the messages that allow its service
 * and refuses a send whose messages are all for other services, so the routing service does not
 * count it as sent here; a send of no message at all sends nothing and fails nothing. Without a
 * callback the send fails unless every contact was sent
 * to, so the routing service counts it as sent only then; with one, each contact's outcome goes to
 * the callback.
 */
abstract class AbstractChannelMessagingService implements MessagingService {

	@Override
	public Future<Outcome<UUID>> send(Long sourceID, Callback cb, Message... messages) throws MessagingException {
		List<Message> taken = new ArrayList<Message>();
		for (Message message : messages) {
			if (message.isServiceSupported(getServiceId()))
				taken.add(message);
		}
		if (taken.isEmpty() && messages.length > 0)
			throw new MessagingException("No message for " + getServiceId());
		Outcome<UUID> outcome;
		try {
			// With nothing taken, a SUCCESS outcome is made here without loading practice settings
			// or calling the channel.
			outcome = taken.isEmpty() ? new Outcome<UUID>(Outcome.Type.SUCCESS, getServiceId(), null, getServiceId())
					: send(practiceSettings(sourceID), cb, taken.toArray(new Message[taken.size()]));
		} catch (MessagingException e) {
			// MessagingException passes through unwrapped; anything else is wrapped with its
			// message and cause.
			throw e;
		} catch (Exception e) {
			throw new MessagingException(e.getMessage(), e);
		}
		if (cb == null && outcome.hasFailures()) {
			String text = "Not sent by " + getServiceId();
			// The last failure that has text wins; with none, the generic "Not sent by" text is
			// thrown.
			for (Outcome<UUID> sent : outcome) {
				if (sent.getType() == Outcome.Type.FAILURE && sent.getText() != null)
					text = sent.getText();
			}
			throw new MessagingException(text);
		}
		// An already completed future: the no-op task runs here on the caller's thread, so get
		// returns the outcome at once.
		FutureTask<Outcome<UUID>> done = new FutureTask<Outcome<UUID>>(new Runnable() {
			public void run() {
			}
		}, outcome);
		done.run();
		return done;
	}

	/**
	 * Sends the messages of this channel with the settings of the practice.
	 */
	abstract Outcome<UUID> send(Settings practiceSettings, Callback cb, Message... messages) throws Exception;

	/**
	 * The settings of the practice, from Practice&lt;id&gt;.cfg in the application folder.
	 */
	private static Settings practiceSettings(Long practiceId) throws Exception {
		// For example practiceId 12 reads Practice12.cfg, and a null id gives Practicenull.cfg. A
		// missing file leaves the settings unloaded rather than failing.
		Settings settings = new Settings("Practice" + practiceId + ".cfg", true);
		if (settings.exists())
			settings.load();
		return settings;
	}

	@Override
	public Future<Outcome<UUID>> send(Long sourceID, Message... messages) throws MessagingException {
		return send(sourceID, null, messages);
	}
}
