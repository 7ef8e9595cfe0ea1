/*
 * Lets the user pick a variable by walking the variable metadata tree through a chain of combo
 * boxes, starting at the view node. Each combo lists one node's members in sorted order. Choosing
 * a non-leaf drops every combo to its right and appends one for that node. Choosing a leaf fires a
 * "variableName" property change with the raw variable name. getSelectedVariableName works
 * separately, resolving the last combo's selection into an indexed path.
 */
package za.co.galdafen.ui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.variables.ArrayIndexResolver;
import za.co.galdafen.variables.VariablesMetaData;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;

public class VariableSelector extends JPanel
{
	public static final String PROPERTY_VARIABLE_NAME = "variableName";
	
	private static final class NodeComboModel extends AbstractListModel implements ComboBoxModel
	{
		private MetaNodeWrapper selectedItem;
		private IMetaNode rootNode;
		private ArrayList<MetaNodeWrapper> items = new ArrayList<MetaNodeWrapper>();
		
		public IMetaNode getRootNode(){ return this.rootNode;}
		
		/**
		 * Refills the items with root's members, sorted by MetaNodeWrapper's natural order, then
		 * fires events; maxIndex holds the old size and minIndex the new one. Example: going from
		 * 5 items to 3 reports a change over 0 to 2 and a removal of 3 to 4, while going from 3 to
		 * 5 reports a change over 0 to 2 and an addition of 3 to 4. A MetaException is rethrown
		 * wrapped in a RuntimeException.
		 */
		public void setRootNode(IMetaNode root, MetaNodeWrapper parentWrapper) throws RuntimeException
		{
			try
			{
				VariablesMetaData variables = VariablesMetaData.getInstance();
				this.rootNode = root;
				int maxIndex = items.size();
				items.clear();
				for(IMetaNode node : variables.getMembers(root))
					items.add(new MetaNodeWrapper(node, parentWrapper, variables.isLeaf(node)));
				Collections.sort(items);
				int minIndex = items.size();
				if(minIndex < maxIndex)
				{
					fireContentsChanged(this, 0, minIndex - 1);
					fireIntervalRemoved(this, minIndex, maxIndex - 1);
				}
				else
				{
					fireContentsChanged(this, 0, maxIndex - 1);
					if(minIndex > maxIndex)
						fireIntervalAdded(this, maxIndex, minIndex - 1);
				}
			}
			catch(MetaException me)
			{
				throw new RuntimeException(me);
			}
		}
		
		public MetaNodeWrapper getSelectedItem(){ return selectedItem;}
		public void setSelectedItem(Object object){ this.selectedItem = (MetaNodeWrapper)object;}
		public MetaNodeWrapper getElementAt(int rowIndex){ return rowIndex < 0? null : items.get(rowIndex);}
		public int getSize(){ return items.size();}
		
	}
	
	private IMetaNode viewNode = null;
	
	private final ActionListener handler = new ActionListener(){
		public void actionPerformed(ActionEvent e)
		{
			JComboBox combo = (JComboBox)e.getSource();
			MetaNodeWrapper selectedWrapper = (MetaNodeWrapper)combo.getSelectedItem();
			// Remove all combos after the source combo
			boolean wasFound = false;
			// getComponents returns an array, so removing components inside the loop does not
			// shift what is being iterated.
			synchronized(getTreeLock())
			{
				Component[] comps = getComponents();
				for(int i = 0; i < comps.length; ++i)
					if(wasFound)
						remove(comps[i]);
					else if(comps[i] == combo)
						wasFound = true;
			}
			// For a non-leaf, addNodeCombo makes the new combo the last one, and the name is
			// cleared to null because no leaf has been chosen yet.
			if(!selectedWrapper.isLeaf())
			{
				addNodeCombo(selectedWrapper.getNode(), selectedWrapper);
				setSelectedVariableName(null);	// Indicate there is no real selection
			}
			else
			{
				// The source combo becomes the last combo again, because the combos after it were
				// removed above.
				lastCombo = combo;
				
				setSelectedVariableName(selectedWrapper.getVariableName());
				
				invalidate();
				validate();
				repaint();
			}
		}
	};
	
	private JComboBox lastCombo;
	private String variableName;
	
	public VariableSelector()
	{
		super();
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
	}
	
	protected void setSelectedVariableName(String newValue)
	{
		String oldValue = this.variableName;
		this.variableName = newValue;
		if(!Utils.equals(newValue, oldValue))
			firePropertyChange(PROPERTY_VARIABLE_NAME, oldValue, newValue);
	}
	
	public IMetaNode getViewNode(){ return this.viewNode;}
	public void setViewNode(IMetaNode viewNode)
	{
		this.viewNode = viewNode;
		removeAll();
		if(viewNode == null) return;
		
		addNodeCombo(viewNode, null);
	}
	
	private void addNodeCombo(IMetaNode node, MetaNodeWrapper parentWrapper)
	{
		NodeComboModel model = new NodeComboModel();
		model.setRootNode(node, parentWrapper);
		JComboBox combo = new JComboBox(model);
		combo.setFocusable(false);
		add(combo);
		combo.addActionListener(handler);
		this.lastCombo = combo;
		
		// The panel's width changes with each combo, so the parent is invalidated and the root
		// pane is revalidated and repainted.
		invalidate();
		validate();
		if(getParent() != null)
		{
			getParent().invalidate();
			if(getRootPane() != null)
			{
				getRootPane().validate();
				getRootPane().repaint();
			}
			else
				repaint();
		}
		else
			repaint();
	}
	
	public String getSelectedVariableName()
	{
		if(lastCombo != null && lastCombo.getSelectedItem() != null)
		{
			// Wraps the last combo's variable name as "$F{name}". Null is returned when nothing is
			// selected or the indexes cannot be resolved.
			ArrayIndexResolver resolver = new ArrayIndexResolver(viewNode, "$F{"+((MetaNodeWrapper)lastCombo.getSelectedItem()).getVariableName()+"}");
			if(resolver.resolveIndexes())
				return resolver.getIndexedPath();
		}
		
		return null;
	}
}
