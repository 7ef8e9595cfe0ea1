/*
 * Builds the DataSources branch of the system tree the first time its children are needed: one
 * child per data source type, named by its prefix, each with one child per schema name of that
 * type. DataSetsNode links to these schema nodes.
 */
package za.co.galdafen.core.preferences;

import java.sql.SQLException;

import za.co.galdafen.datamanager.DataSource;
import za.co.galdafen.datamanager.DataSourceType;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Vendor. All rights reserved")
class DataSourcesNode extends SpecialNode {

	public DataSourcesNode(final Preferences parentNode) {
		super(parentNode, "DataSources", "group");
	}

	protected void loadChildren() throws SQLException {
		super.loadChildren();
		for (DataSourceType dst : DataSourceType.getAll()) {
			Preferences child = getChild(dst.getPrefix());

			DataSource[] schemas = DataSource.getSchemasForType(dst.getPrefix());
			for (DataSource dataSource : schemas)
				child.getChild(dataSource.getSchemaName());
		}
	}
}
