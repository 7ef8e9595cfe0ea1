/*
 * Gathers string key-value pairs for a bill from the core plugin's extensions into one map. The
 * legacy additionalBillFields fields are read first, then the additionalBillFieldsInfo handlers.
 * The handlers are merged with putAll afterwards, so their keys overwrite legacy keys of the same
 * name.
 */
package za.co.galdafen.billing;

import java.util.HashMap;
import java.util.Map;

import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.billing.ui.AdditionalBillField;
import za.co.galdafen.claims.ClaimExtras;
import za.co.galdafen.plugins.PluginHelper;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class AdditionalBillFieldsProvider {

	public static Map<String, String> getAdditionalBillDetails(Bill bill) throws Exception {
		Map<String, String> params = new HashMap<String, String>();

		PluginManager mgr = GaldaFen.getInstance().getPluginManager();
		PluginHelper helper = new PluginHelper(mgr);

		addLegacyAdditionalFields(bill, params, helper);

		addAdditionalFields(bill, params, helper);

		return params;
	}

	private static void addAdditionalFields(Bill bill, Map<String, String> params, PluginHelper helper) {
		for (Extension ext : helper.getAvailableExtensions("za.co.galdafen.plugin.core",
				"additionalBillFieldsInfo")) {
			// A failing handler is logged and skipped, so one plugin does not stop the rest.
			try {
				ClaimExtras fieldHandler = (ClaimExtras) helper.getInstanceParameter(ext, "class");
				params.putAll(fieldHandler.getParams(bill));
			} catch (Exception e) {
				LogUtils.logException(e);
			}
		}
	}

	private static void addLegacyAdditionalFields(Bill bill, Map<String, String> params, PluginHelper helper) throws Exception {
		for (Extension ext : helper.getAvailableExtensions("za.co.galdafen.plugin.core", "additionalBillFields")) {
			AdditionalBillField f = (AdditionalBillField) helper.getInstanceParameter(ext, "class");

			if (f != null) {
				f.setBill(bill);
				// Unlike the newer handlers, a legacy field that fails here throws out of
				// getAdditionalBillDetails.
				f.load();

				if (f.getKeyValuePair() != null) {
					params.put(f.getKeyValuePair().getFirst(),
							f.getKeyValuePair().getSecond());
				}
			}
		}
	}
}
