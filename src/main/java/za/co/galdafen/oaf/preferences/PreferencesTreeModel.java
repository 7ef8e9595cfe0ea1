package za.co.galdafen.oaf.preferences;

import javax.swing.tree.DefaultTreeModel;

import za.co.galdafen.core.preferences.PreferencesService;

/**
 * Tree model over the system preferences tree; the root is the system root node, whose children
 * (including the users' nodes) form the top level shown.
 */
public class PreferencesTreeModel extends DefaultTreeModel {

    public PreferencesTreeModel() {
        // Passing true makes the tree ask each node whether it allows children, so a node with no
        // children can still show as a folder.
        super( new PreferencesTreeNode( null, PreferencesService.getInstance().getSystemRoot() ), true );
    }
}
