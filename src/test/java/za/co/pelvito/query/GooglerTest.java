/*
 * Stubs the metadata with dynamic proxies and checks that searchHorizon adds the googler's horizon
 * filter to its filters and gives it the requested bounds.
 */
package za.co.pelvito.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;

import org.junit.Test;

import za.co.pelvito.IMeta;
import za.co.pelvito.Interface;

/**
 * A search limited to a time horizon.
 */
public class GooglerTest {

	@Test
	public void searchingAHorizonSetsItOnTheSearch() {
		// A one-element array lets the handler, built before the proxy exists, return that proxy
		// later.
		final Interface[] face = new Interface[1];
		// One handler serves both proxies. getImplementations returns the array that holds the
		// interface proxy, and any other method returns null.
		InvocationHandler handler = (proxy, method, args) -> {
			switch (method.getName()) {
			case "equals": return proxy == args[0];
			case "hashCode": return System.identityHashCode(proxy);
			case "getInterface": return face[0];
			case "getImplementations": return face;
			default: return null;
			}
		};
		// Once stored, this proxy answers getInterface with itself.
		face[0] = (Interface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Interface.class}, handler);
		IMeta meta = (IMeta) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMeta.class}, handler);
		Googler googler = new Googler(meta, "face");
		// Bounds of 0 and 1000 milliseconds since the epoch.
		Timestamp min = new Timestamp(0), max = new Timestamp(1000);

		googler.searchHorizon(min, max);

		// hofi must be in the filter list and carry exactly the bounds that were passed.
		assertTrue(googler.getFilters().contains(googler.hofi));
		assertEquals(min, googler.hofi.getMin());
		assertEquals(max, googler.hofi.getMax());
	}
}
