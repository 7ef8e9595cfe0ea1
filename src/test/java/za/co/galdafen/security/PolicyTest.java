/*
 * Builds OSGi Group roles as dynamic proxies and checks that Policy.isMemberOfGroup finds the
 * policy's own role among a group's members, either directly or through nested groups, and not in
 * a group that does not hold it.
 */
package za.co.galdafen.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;

/**
 * A policy's membership of user groups.
 */
public class PolicyTest {

	/** An OSGi group role with the given name and member roles. */
	private static Group role(final String name, final Role... members) {
		// Every proxy role gets the same ID property; only NAME differs between them.
		final Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("ID", "1");
		properties.put("NAME", name);
		return (Group) Proxy.newProxyInstance(PolicyTest.class.getClassLoader(), new Class[] {Group.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					// equals and hashCode are based on identity, so a role equals only itself and
					// membership depends on holding the exact policyRole object.
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					case "getName": return name;
					case "getType": return Role.GROUP;
					case "getProperties": return properties;
					// The varargs array given at creation, or an empty array when no members were
					// given.
					case "getMembers": return members;
					default: return null;
					}
				});
	}

	@Test
	public void aPolicyBelongsToTheGroupsItIsNestedIn() {
		final Group policyRole = role("PolicyTest.policy");
		final Policy policy = new Policy(policyRole);

		assertTrue(policy.isMemberOfGroup(new UserGroup(role("PolicyTest.parent", policyRole))));
		// Two levels: grandparent holds middle, which holds the policy role.
		assertTrue(policy.isMemberOfGroup(new UserGroup(role("PolicyTest.grandparent", role("PolicyTest.middle", policyRole)))));
		// other holds only child, and child has no members, so the search ends without reaching
		// the policy.
		assertFalse(policy.isMemberOfGroup(new UserGroup(role("PolicyTest.other", role("PolicyTest.child")))));
	}
}
