/*
 * Checks that looking up a node without a root treats the first path segment as the name of a root
 * and resolves the rest below it.
 */
package za.co.galdafen.oaf.usecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InteractionNodeTest {

	@Test
	public void getWithoutRootResolvesTheRestOfThePathBelowTheNamedRoot() {
		InteractionNode child = InteractionNode.get(null, "node-test/patients");

		assertEquals("/node-test/patients", child.getPath());
		// A lookup of the bare name returns the very same root object that getRoot gives, not an
		// equal copy.
		assertSame(InteractionNode.getRoot("node-test"), InteractionNode.get(null, "node-test"));
	}
}
