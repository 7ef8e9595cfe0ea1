/*
 * Fans each send out to every registered MessagingService on an executor and merges the results
 * into one Outcome. Services are added and removed at runtime in a synchronized list; each send
 * snapshots that list, skips the router itself, and calls each child's send, waiting on its future
 * in list order. A child that throws, or whose future fails, is recorded as a FAILURE outcome
 * carrying its service id and message. The top outcome holds every child outcome, and an executor
 * must be set through the constructor or setExecutor before send is called.
 */
package za.co.galdafen.services.messaging;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The Class RoutingMessagingService.
 */
public class RoutingMessagingService implements MessagingService {
	
	/** The Constant LOG. */
	private static final Logger LOG = Logger.getLogger(RoutingMessagingService.class.getName());

	/** The services. */
	List<MessagingService> services = Collections.synchronizedList(new ArrayList<MessagingService>());
	
	/** The executor ref. */
	private AtomicReference<ExecutorService> executorRef = new AtomicReference<ExecutorService>();

	/**
	 * Instantiates a new routing messaging service.
	 */
	public RoutingMessagingService() {
		// No executor is set here, so send throws until setExecutor is called.
		super();
	}

	/**
	 * Instantiates a new routing messaging service.
	 *
	 * @param executor the executor
	 */
	@Inject
	public RoutingMessagingService(@Inject(isRequired = true) ExecutorService executor) {
		this.executorRef.set(executor);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.services.messaging.MessagingService#send(java.lang.Long, za.co.galdafen.services.messaging.MessagingService.Callback, za.co.galdafen.services.messaging.Message[])
	 */
	@Override
	public Future<Outcome<UUID>> send(final Long sourceID, final MessagingService.Callback cb,
			final Message... messages) throws MessagingException {
		
		ExecutorService executor = this.executorRef.get();

		// Checked on the caller's thread, so a missing executor is thrown as a MessagingException
		// rather than returned as a failed future.
		if (executor == null) {
			throw new MessagingException("Cannot send message, no Executor provided");
		}

		return executor.submit(new Callable<Outcome<UUID>>() {

			@Override
			public Outcome<UUID> call() throws Exception {
				// Collects one outcome per child service attempted, in list order.
				ArrayList<Outcome> outcomes = new ArrayList<Outcome>();
				Object returnObject = null;

				ValidationResult aggregateResult = new ValidationResult();
				
				// Set when any child's future returned without throwing, even if that child's own
				// outcome reports failure.
				boolean sentSomewhere = false;

				ArrayList<MessagingService> myServices = null;

				// Iterating a synchronizedList needs its lock, so it is copied under the lock and
				// looped over afterwards; slow children then don't block add or remove, and
				// concurrent changes cause no ConcurrentModificationException.
				synchronized (services) {
					myServices = new ArrayList<MessagingService>(services);
				}

				for (MessagingService messagingService : myServices) {
					// Skips the router if it was registered in its own list, which would otherwise
					// resubmit itself and recurse.
					if (messagingService == RoutingMessagingService.this) {
						continue;
					}

					try {
						Future<Outcome<UUID>> future = messagingService.send(sourceID, cb, messages);
						// get() blocks this task until the child finishes, so children run one
						// after another; exceptions from the child's send or from get land in the
						// catch below.
						outcomes.add(future.get());
						sentSomewhere = true;
					} catch (Exception e1) {
						LogUtils.logException(LOG, e1);
						ValidationResult subResult = new ValidationResult();
						subResult.add(new SimpleValidationMessage(e1.getMessage(), Severity.ERROR, messagingService.getServiceId()));
						outcomes.add(new Outcome(Outcome.Type.FAILURE, messagingService.getServiceId(), null, e1.getMessage(), subResult));
					}
				}

				// Example: two children, the first throws and the second returns, so sentSomewhere
				// is true and the result is SUCCESS with one FAILURE sub-outcome; if both throw,
				// the result is FAILURE.
				Outcome.Type outcomeType = sentSomewhere && !aggregateResult.hasErrors() ? Outcome.Type.SUCCESS : Outcome.Type.FAILURE;
				Outcome<UUID> result = new Outcome(outcomeType, getServiceId(), null, null, aggregateResult);
				for (Outcome outcome : outcomes) {
					result.addOutcome(outcome);
				}

				return result;
			}
		});
	}

	/**
	 * Sets the executor.
	 *
	 * @param executor the new executor
	 */
	public void setExecutor(ExecutorService executor) {
		this.executorRef.set(executor);
	}

	/**
	 * Adds the messaging service.
	 *
	 * @param messagingService the messaging service
	 */
	public void addMessagingService(MessagingService messagingService) {
		this.services.add(messagingService);
	}

	/**
	 * Removes the messaging service.
	 *
	 * @param messagingService the messaging service
	 */
	public void removeMessagingService(MessagingService messagingService) {
		this.services.remove(messagingService);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.services.messaging.MessagingService#getServiceId()
	 */
	@Override
	public String getServiceId() {
		// Fixed id put on the aggregate outcome and compared nowhere else in this class.
		return "routing";
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.services.messaging.MessagingService#send(java.lang.Long, za.co.galdafen.services.messaging.Message[])
	 */
	@Override
	public Future<Outcome<UUID>> send(Long sourceID, Message... messages) throws MessagingException {
		// The null callback is passed on unchanged to every child's send.
		return send(sourceID, null, messages);
	}
}
