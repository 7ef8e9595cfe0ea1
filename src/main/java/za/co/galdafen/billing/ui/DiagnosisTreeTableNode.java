package za.co.galdafen.billing.ui;

import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

import za.co.galdafen.billing.Diagnosis;

/**
 * A node of the diagnosis tree. Each node holds one diagnosis;
 * the root holds none and is the parent of all real diagnoses.
 */

public class DiagnosisTreeTableNode extends AbstractMutableTreeTableNode
{
      private Diagnosis diag;
      private TreePath path;


      /**
       * The stored path holds only this node and is used only while the node has no parent.
       */
      public DiagnosisTreeTableNode(Diagnosis diag)
      {
            this.diag = diag;
            this.path=new TreePath(this);
      }
     
    /* (non-Javadoc)
     * @see org.jdesktop.swingx.treetable.TreeTableNode#getColumnCount()
     */
    public int getColumnCount()
    {
        return 1;
    }

    /* (non-Javadoc)
     * @see org.jdesktop.swingx.treetable.TreeTableNode#getValueAt(int)
     */
    public Object getValueAt(int column)
    {
        return getUserObject();
    }
    
    /* (non-Javadoc)
     * @see org.jdesktop.swingx.treetable.TreeTableNode#isEditable(int)
     */
    public boolean isEditable(int column)
    {
        return false;
    }
      
      public Diagnosis getDiagnosis()
      {
            return diag;
      }
      /* (non-Javadoc)
       * @see java.lang.Object#toString()
       */
      public String toString()
      {
            return (getDiagnosis()==null?"Null Element":getDiagnosis().toString());
      }
      
      public TreePath getPath()
	{
		// Rebuilds the path from the root each call, so it stays right after the node is moved.
		return (parent==null)?path:((DiagnosisTreeTableNode)parent).getPath().pathByAddingChild(this);
	}

}
