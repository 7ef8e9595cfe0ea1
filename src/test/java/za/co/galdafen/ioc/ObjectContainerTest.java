/*
 * Tests how ObjectContainer builds objects. A registered ExecutorService instance is injected into
 * a resolved RoutingMessagingService. Resolution fails when that required parameter has no
 * registration. Named type registrations, with or without a singleton policy, forward
 * MessagingService to RoutingMessagingService through a ResolvingObjectFactory. The executor field
 * is the instance each test registers, and it is shut down after each test.
 */
package za.co.galdafen.ioc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.RoutingMessagingService;

/**
 * The container builds the services the way the application registers them (GaldaFen's
 * registerPluginTypes and logon registrations).
 */
public class ObjectContainerTest {

	/**
	 * JUnit makes a new test object for each method, so each test gets its own executor; tearDown
	 * stops it.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		executor.shutdownNow();
	}

	@Test
	public void injectsRegisteredExecutorIntoRoutingService() throws Exception {
		ObjectContainer container = new ObjectContainer();
		// Registered with a null name; building RoutingMessagingService below uses it as the
		// executor parameter.
		container.register(ExecutorService.class, null, executor);

		RoutingMessagingService service = container.resolve(RoutingMessagingService.class);

		// the send runs on the injected executor; with no services behind it the outcome is a failure
		Outcome<?> outcome = service.send(1L, new Message[0]).get(10, TimeUnit.SECONDS);
		assertEquals(Outcome.Type.FAILURE, outcome.getType());
	}

	@Test(expected = ResolutionException.class)
	public void requiredParameterThatCannotBeResolvedFails() {
		// Without an ExecutorService registration, the executor parameter cannot be filled, so
		// resolve throws ResolutionException.
		new ObjectContainer().resolve(RoutingMessagingService.class);
	}

	@Test
	public void pluginTypeRegistrationsResolveThroughImplementation() {
		ObjectContainer container = new ObjectContainer();
		container.register(ExecutorService.class, null, executor);
		// One policy object is shared by both "email" registrations; the assertSame checks below
		// show they resolve to one instance.
		SingletonLifetimePolicy policy = new SingletonLifetimePolicy();
		container.registerType(RoutingMessagingService.class, "email", policy);
		// Resolving MessagingService "email" resolves RoutingMessagingService "email", so it
		// passes through that registration's singleton.
		container.registerType(MessagingService.class, "email", policy,
				new ResolvingObjectFactory(RoutingMessagingService.class, "email"));
		// "sms" has no policy and forwards to an unnamed RoutingMessagingService registration.
		container.registerType(MessagingService.class, "sms", null,
				new ResolvingObjectFactory(RoutingMessagingService.class, null));

		MessagingService email = container.resolve(MessagingService.class, "email");
		assertSame(email, container.resolve(RoutingMessagingService.class, "email"));
		assertSame(email, container.resolve(MessagingService.class, "email"));
		// without a policy every resolve builds a new object
		assertNotSame(container.resolve(MessagingService.class, "sms"), container.resolve(MessagingService.class, "sms"));
		// an interface nobody registered resolves to null
		assertNull(container.resolve(MessagingService.class, "fax"));

		List<MessagingService> all = new ArrayList<MessagingService>();
		for (MessagingService s : container.resolveAll(MessagingService.class)) {
			all.add(s);
		}
		// Both registered names, email and sms, are returned, with the email instance first.
		assertEquals(2, all.size());
		assertSame(email, all.get(0));
		// the container hands itself out
		assertSame(container, container.resolve(IObjectContainer.class));
	}
}
