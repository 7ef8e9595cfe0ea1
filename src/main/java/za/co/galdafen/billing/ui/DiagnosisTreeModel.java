package za.co.galdafen.billing.ui;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * This class is used to create the tree of diagnoses
 */

public class DiagnosisTreeModel extends DefaultTreeModel
{
      /**
       * Tree model for the diagnosis tree; all behaviour comes from DefaultTreeModel.
       */
      public DiagnosisTreeModel(TreeNode root, boolean asksAllowsChildren)
      {
            super(root, asksAllowsChildren);
      }
}
