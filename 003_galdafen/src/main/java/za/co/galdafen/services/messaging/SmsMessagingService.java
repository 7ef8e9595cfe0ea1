package za.co.galdafen.services.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;

/**
 * The "sms" channel of the {@link RoutingMessagingService}: hands the messages that allow sms to
 * the registered {@link SmsSenderService}, with the SMS account of the practice (SMSSettings.User
 * and SMSSettings.Password of its settings file Practice&lt;id&gt;.cfg). Without a callback the send
 * fails unless every contact of those messages was sent to, so the routing service counts it as
 * sent only then; with one, each contact's outcome goes to the callback.
 */
public class SmsMessagingService implements MessagingService {

	private SmsSenderService smsSenderService;

	public SmsMessagingService() {
	}

	@Inject
	public SmsMessagingService(@Inject(isRequired = true) SmsSenderService smsSenderService) {
		this.smsSenderService = smsSenderService;
	}

	@Override
	public Future<Outcome<UUID>> send(Long sourceID, Callback cb, Message... messages) throws MessagingException {
		List<Message> sms = new ArrayList<Message>();
		for (Message message : messages) {
			if (message.isServiceSupported(getServiceId()))
				sms.add(message);
		}
		if (sms.isEmpty())
			throw new MessagingException("No message for " + getServiceId());
		SmsSenderService sender = smsSenderService;
		if (sender == null)
			throw new MessagingException("No SMS sender service");
		Outcome<UUID> outcome;
		try {
			Settings settings = practiceSettings(sourceID);
			String password = settings.getString("SMSSettings.Password", "");
			outcome = sender.send(settings.getString("SMSSettings.User", ""), password.toCharArray(), cb,
					sms.toArray(new Message[sms.size()]));
		} catch (Exception e) {
			throw new MessagingException(e.getMessage(), e);
		}
		if (cb == null && outcome.hasFailures()) {
			String text = "The SMS was not sent";
			for (Outcome<UUID> sent : outcome) {
				if (sent.getType() == Outcome.Type.FAILURE && sent.getText() != null)
					text = sent.getText();
			}
			throw new MessagingException(text);
		}
		FutureTask<Outcome<UUID>> done = new FutureTask<Outcome<UUID>>(new Runnable() {
			public void run() {
			}
		}, outcome);
		done.run();
		return done;
	}

	/**
	 * The settings of the practice, from Practice&lt;id&gt;.cfg in the application folder.
	 */
	static Settings practiceSettings(Long practiceId) throws Exception {
		Settings settings = new Settings("Practice" + practiceId + ".cfg", true);
		if (settings.exists())
			settings.load();
		return settings;
	}

	@Override
	public Future<Outcome<UUID>> send(Long sourceID, Message... messages) throws MessagingException {
		return send(sourceID, null, messages);
	}

	@Override
	public String getServiceId() {
		return "sms";
	}

	public void setSmsSenderService(SmsSenderService s) {
		smsSenderService = s;
	}

	public void unsetSmsSenderService(SmsSenderService s) {
		if (Utils.equals(smsSenderService, s))
			smsSenderService = null;
	}
}
