/*
 * Puts objects on a root interaction node, makes that node current, and checks how
 * GenericVariableProvider resolves dotted variable names against it. A value's class comes from
 * the getter's declared return type, and a name ending in () gives the result of that method.
 */
package za.co.galdafen.variables;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

/**
 * The class of a variable's value, read from the current node.
 */
public class GenericVariableProviderTest {

	@BeforeClass
	public static void startClient() throws Exception {
		// Registers the application by reflection once for the class, because both tests set the
		// current node through Application.getInstance().
		Method instance = Application.class.getDeclaredMethod("setInstance", Application.class);
		instance.setAccessible(true);
		instance.invoke(null, GaldaFen.getInstance());
	}

	@Test
	public void aVariableGivesTheClassOfItsGetter() {
		// Both tests ask for the root under the same name, and each puts its own key on it.
		InteractionNode node = InteractionNode.getRoot("GenericVariableProviderTest");
		node.put("patient", new Patient());
		Application.getInstance().setCurrentNode(node);

		GenericVariableProvider provider = new GenericVariableProvider();
		assertEquals(String.class, provider.getValueClass("patient.surname"));
		// the patient has no date of birth, yet its getter's class is known
		assertEquals(Date.class, provider.getValueClass("patient.dateOfBirth"));
	}

	@Test
	public void aDosageLabelIsCutFromTheTrimmedInstructions() {
		InteractionNode node = InteractionNode.getRoot("GenericVariableProviderTest");
		ScriptItem item = new ScriptItem(null, null);
		// The input has a leading space and the expected label has none, so the instructions are
		// trimmed before the label is cut.
		item.setDosageInstructions(" Take one tablet twice daily");
		node.put("scriptItem", item);
		Application.getInstance().setCurrentNode(node);

		// The trailing () makes the provider call dosageLabelPT1 on the script item.
		assertEquals("Take one tablet twice daily", new GenericVariableProvider().getValue("scriptItem.dosageLabelPT1()"));
	}
}
