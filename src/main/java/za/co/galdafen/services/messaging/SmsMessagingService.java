package za.co.galdafen.services.messaging;

import java.util.UUID;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;

/**
 * The "sms" channel of the {@link RoutingMessagingService}: hands the messages that allow sms to
 * the registered {@link SmsSenderService}, with the SMS account of the practice (SMSSettings.User
 * and SMSSettings.Password of its settings file Practice&lt;id&gt;.cfg).
 */
public class SmsMessagingService extends AbstractChannelMessagingService {

	private SmsSenderService smsSenderService;

	public SmsMessagingService() {
	}

	@Inject
	public SmsMessagingService(@Inject(isRequired = true) SmsSenderService smsSenderService) {
		this.smsSenderService = smsSenderService;
	}

	@Override
	Outcome<UUID> send(Settings practiceSettings, Callback cb, Message... messages) throws Exception {
		// Read once into a local, so the check and the call use the same service even if
		// unsetSmsSenderService runs in between.
		SmsSenderService sender = smsSenderService;
		if (sender == null)
			throw new MessagingException("No SMS sender service");
		// Missing settings fall back to empty strings, which are passed on rather than rejected
		// here.
		return sender.send(practiceSettings.getString("SMSSettings.User", ""),
				practiceSettings.getString("SMSSettings.Password", "").toCharArray(), cb, messages);
	}

	@Override
	public String getServiceId() {
		return "sms";
	}

	public void setSmsSenderService(SmsSenderService s) {
		smsSenderService = s;
	}

	public void unsetSmsSenderService(SmsSenderService s) {
		// Only the current service is cleared, so unsetting an old service after a new one was set
		// keeps the new one.
		if (Utils.equals(smsSenderService, s))
			smsSenderService = null;
	}
}
