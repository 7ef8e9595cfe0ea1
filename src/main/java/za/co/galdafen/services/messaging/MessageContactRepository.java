/*
 * Repository contract for message contacts; it adds nothing to the generic operations.
 */
package za.co.galdafen.services.messaging;

import za.co.galdafen.modelling.model.Repository;

public interface MessageContactRepository<TT> extends
		Repository<MessageContact, TT> {

}
