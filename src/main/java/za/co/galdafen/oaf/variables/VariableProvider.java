package za.co.galdafen.oaf.variables;

import za.co.galdafen.oaf.usecase.InteractionNode;

/**
 * Interface to define a variable provider
 * 
 */
public interface VariableProvider extends
		za.co.galdafen.services.variables.VariableProvider<InteractionNode>
		{

}
