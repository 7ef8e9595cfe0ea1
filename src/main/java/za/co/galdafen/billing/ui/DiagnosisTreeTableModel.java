/*
 * Tree-table model for diagnoses, shown in one column under a root node that holds no diagnosis.
 * addToRoot and addChildToNode fire no events, so callers call fireChanges afterwards to announce
 * a structure change from the root. removeAllNodes clears the root's children and fires by itself.
 * One lookup searches only the top level by diagnosis code; the other searches the whole tree by
 * equality.
 */
package za.co.galdafen.billing.ui;

import java.util.Enumeration;

import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.utils.Utils;

/**
 * This class is used to create the tree of diagnoses
 */

public class DiagnosisTreeTableModel extends AbstractTreeTableModel
{

    //indicies of columns in model
      public static final int COLUMN_DIAGNOSIS = 0;
      private Bill bill;

      private static final String[] colNames = new String[] { "Diagnosis" };

      /** Constructor for creating a new, empty model **/
      public DiagnosisTreeTableModel()
      {
            // The root holds a null diagnosis, which getPathForDiagnosis skips through its null
            // check.
            super(new DiagnosisTreeTableNode(null));
      }

      public DiagnosisTreeTableModel(Bill bill)
      {
            super(new DiagnosisTreeTableNode(null));
            this.bill = bill;
      }

    /* (non-Javadoc)
     * @see org.jdesktop.swingx.treetable.TreeTableModel#getColumnName(int)
     */
      public String getColumnName(int column)
      {
            // Only index 0 exists in colNames.
            return colNames[column];
      }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
     */
      public Object getChild(Object parent, int index)
      {
            return ((DiagnosisTreeTableNode) parent).getChildAt(index);
      }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
     */
      public int getChildCount(Object parent)
      {
            return ((DiagnosisTreeTableNode) parent).getChildCount();
      }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
     */
      public int getIndexOfChild(Object parent, Object child)
      {
         return ((DiagnosisTreeTableNode) parent).getIndex((DiagnosisTreeTableNode) child);
      }

    /* (non-Javadoc)
     * @see org.jdesktop.swingx.treetable.TreeTableModel#getColumnCount()
     */
      public int getColumnCount()
      {
            return colNames.length;
      }

    /* (non-Javadoc)
     * @see org.jdesktop.swingx.treetable.TreeTableModel#getValueAt(java.lang.Object, int)
     */
      public Diagnosis getValueAt(Object o, int column)
      {
            // The column is ignored, so every column gives the node's diagnosis, which is null for
            // the root.
            return ((DiagnosisTreeTableNode) o).getDiagnosis();
      }

      public void fireChanges()
      {
            // The root has no parent, so its path contains only the root, and listeners are told
            // that the whole tree changed.
            modelSupport.fireTreeStructureChanged(((DiagnosisTreeTableNode) getRoot()).getPath());
      }

      public void removeAllNodes()
      {
            DiagnosisTreeTableNode root = (DiagnosisTreeTableNode) getRoot();
            // The count is read once because each remove(0) shifts the rest down; with 3 children,
            // index 0 is removed three times.
            int count = root.getChildCount();
            for(int element = 0; element < count; element++)
            {
                root.remove(0);
            }

            fireChanges();
      }

      public void addToRoot(DiagnosisTreeTableNode node)
      {
            ((DiagnosisTreeTableNode) getRoot()).add(node);
      }

      public void addChildToNode(DiagnosisTreeTableNode parent, DiagnosisTreeTableNode child)
      {
            parent.add(child);
      }

      /**
       * Looks only at direct children of the root and matches on diagnosis code via Utils.equals,
       * returning the first match or null.
       */
      public DiagnosisTreeTableNode getParentDiagnosisNode(Diagnosis diag)
      {
            DiagnosisTreeTableNode root = (DiagnosisTreeTableNode) getRoot();
            for (int element = 0; element < root.getChildCount(); element++)
            {
                  DiagnosisTreeTableNode child = (DiagnosisTreeTableNode) root.getChildAt(element);
                  if (Utils.equals(child.getDiagnosis().getCode(), diag.getCode()))
                  {
                        return child;
                  }
            }
            return null;
      }

      

      public TreePath getPathForDiagnosis(Diagnosis diagnosis)
      {
         return getPathForDiagnosis(diagnosis, (DiagnosisTreeTableNode) root);
      }
      /**
       * Depth-first, pre-order search from top that returns the path of the first node whose
       * diagnosis equals the target, or null if none does.
       */
      private TreePath getPathForDiagnosis(Diagnosis diagnosis, DiagnosisTreeTableNode top)
      {
            if (top.getDiagnosis() != null && top.getDiagnosis().equals(diagnosis))
           {
                return top.getPath();
            }

            for (Enumeration enumeration = top.children(); enumeration.hasMoreElements();)
            {
                  TreePath path = getPathForDiagnosis(diagnosis,(DiagnosisTreeTableNode) enumeration.nextElement());
                  if (path != null)
                  {
                  return path;
                }

            }
            return null;
      }

}
