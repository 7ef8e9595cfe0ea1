/*
 * Contract for producing extra string key/value parameters for a bill.
 */
package za.co.galdafen.claims;

import java.io.IOException;
import java.util.Map;

import za.co.galdafen.billing.Bill;

public interface ClaimExtras {

	Map<String, String> getParams(Bill bill) throws IOException;

}
