/*
 * Root of the system tree, with a null name and type. Its first child lookup builds a UUID group
 * with two fixed children, the DataSources and DataSets branches, a Site link to the first UUID
 * child whose Global child links to the second, and a Users group.
 */
package za.co.galdafen.core.preferences;

import java.sql.SQLException;

import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Vendor. All rights reserved")
class SystemRootPreferences extends RootNode {

	public SystemRootPreferences() {
		super(null, null);
	}

	@Override
	protected void loadChildren() throws SQLException {
		super.loadChildren();
		Preferences uuidNode = getChild("UUID");
		Preferences thisSiteNode = uuidNode.getChild("48dac11b-f8e2-4a12-8d79-3c4db75bb1d3");
		Preferences globalSiteNode = uuidNode.getChild("504f0210-8d20-4b3e-8d82-88efd0633184");
		addChild(new DataSourcesNode(this));
		addChild(new DataSetsNode(this));
		getChildLink("Site", thisSiteNode).getChildLink("Global", globalSiteNode);
		getChild("Users");
	}
}
