/*
 * Builds the DataSets branch of the system tree: one child per data set, keyed by its id, each
 * holding a DataSources group whose children link to System.DataSources.<type>.<schema>, so reads
 * there come from the shared schema node.
 */
package za.co.galdafen.core.preferences;

import java.sql.SQLException;

import za.co.galdafen.datamanager.DataSet;
import za.co.galdafen.datamanager.DataSource;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Vendor. All rights reserved")
class DataSetsNode extends SpecialNode {

	DataSetsNode(final Preferences parentNode) {
		super(parentNode, "DataSets", "group");
	}

	protected void loadChildren() throws SQLException {
		// Must run first because it creates the children map; getChild with no map would call
		// loadChildren again.
		super.loadChildren();
		Preferences systemPrefsDataSources = PreferencesService.getInstance().getSystemPreferences("DataSources");
		for (DataSet dataSet : DataSet.getAll()) {
			Preferences child = getChild(dataSet.getId());
			// now add the datasources
			Preferences dataSource = child.getChild("DataSources");
			for (DataSource dataSource2 : dataSet.getDataSources()) {
				String type = dataSource2.getType();
				Preferences sysSchema = systemPrefsDataSources.getChild(type)
						.getChild(dataSource2.getSchemaName());
				// The child is named by type, so for two data sources of one type in a set the
				// later one's link wins.
				dataSource.getChildLink(type, sysSchema);
			}
		}
	}
}
