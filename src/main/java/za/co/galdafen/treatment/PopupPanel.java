/*
 * Shows diagnoses in a tree table, each grouped under its parent diagnosis, above a collapsible
 * info pane whose content comes from an optional plugin. setupTreeTable rebuilds the model from an
 * array, puts top-level entries whose description contains the search text first, and later
 * selects the first usable row on the event thread. Every row selection change passes the selected
 * diagnosis to the plugin component, while a double-click or setSelectedItem records a chosen
 * diagnosis and fires a "selectedItem" property change. The navigation methods run the table's own
 * selection actions, so a caller can move the selection although the table never takes focus.
 */
package za.co.galdafen.treatment;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.ui.DiagnosisTreeTableModel;
import za.co.galdafen.billing.ui.DiagnosisTreeTableNode;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.info.InfoCollapsiblePanel;
import za.co.galdafen.oaf.info.InfoComponent;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class PopupPanel extends JPanel
{
	/**
	 * Runs during field initialization, before treeTable and model are assigned; because
	 * infoComponent and pluginsLoaded have no initializers, the values this call sets on them are
	 * kept.
	 */
	private InfoCollapsiblePanel infoPane = getInfoPane();
	private InfoComponent infoComponent;

	private boolean pluginsLoaded;
	private Diagnosis selection;
	
	public boolean primaryLookup = false;
	
	DiagnosisTreeTableNode root;
	
	JXTreeTable treeTable = new JXTreeTable()
	{
		@Override
		public boolean isHierarchical(int column)
		{
			if (column < 0)
			{
				return false;
			}
			return super.isHierarchical(column);
		}
		
	};
	
	/**
	 * Expands every node after each change notification, so grouped children are visible without
	 * the user opening them.
	 */
	DiagnosisTreeTableModel model = new DiagnosisTreeTableModel()
	{
		@Override
		public void fireChanges()
		{
			super.fireChanges();
			treeTable.expandAll();
		}
	};

	@Override
	public boolean isShowing()
	{
		return super.isShowing();
	}

	public PopupPanel()
	{
		initializeComponents();

		root = (DiagnosisTreeTableNode)model.getRoot();

		// The height sets the preferred visible height, and the zero width leaves the width to the
		// growing form column.
		treeTable.setPreferredScrollableViewportSize(new Dimension(0, 100));
		treeTable.setTreeTableModel(model);

		treeTable.setTableHeader(null);
		treeTable.setLeafIcon(null);
		treeTable.setOpenIcon(null);
		treeTable.setClosedIcon(null);
		treeTable.setShowsRootHandles(false);
		treeTable.setToolTipText(null);
		treeTable.setFocusable(false);

		treeTable.addHighlighter(new FontHighlighter(treeTable.getFont().deriveFont(treeTable.getFont().getSize2D() + 1)));

		treeTable.getTreeSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		treeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Also fires for programmatic selections, such as those made by selectFirstValidRow and
		// the navigation methods.
		treeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				fireAdvert(getSelectedDiagnosis());
			}
		});

		addHighlighters();
		addListeners();
	}

	private void addListeners()
	{
		treeTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() > 1)
				{
					Diagnosis selection = getSelectedDiagnosis();
					if (selection != null)
					{
						setSelectedItem(selection);
					}
				}
			}
		});
	}

	/**
	 * Records the diagnosis, finds its row through the model's path lookup and selects that row
	 * later on the event dispatch thread; a null or unknown diagnosis gives row -1. The property
	 * change fires only for a non-null value that is a different instance from the previous one,
	 * so setting the same object twice notifies listeners once.
	 */
	public void setSelectedItem(Diagnosis selection)
	{
		Diagnosis old = this.selection;
		this.selection = selection;
		final TreePath treePath = selection == null ? null : model.getPathForDiagnosis(selection);
		final int row = treePath == null ? -1 : treeTable.getRowForPath(treePath);
		
		// The row index is computed now but applied only after events already on the queue have
		// run.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				treeTable.getSelectionModel().setSelectionInterval(row, row);
			}
		});

		if (this.selection != null && old != selection)
		{
			firePropertyChange("selectedItem", old, selection);
		}
	}

	private void initializeComponents()
	{
		// The scroll pane fills the growing third row and the info pane sits in the fifth at its
		// preferred height; the other rows receive no component here.
		setLayout(new FormLayout(new ColumnSpec[] {ColumnSpec.decode("default:grow"),}, new RowSpec[] {
			FormFactory.DEFAULT_ROWSPEC,
			FormFactory.RELATED_GAP_ROWSPEC,
			RowSpec.decode("default:grow"),
			FormFactory.DEFAULT_ROWSPEC,
			FormFactory.PREF_ROWSPEC}));
		{
			JScrollPane scrollPane = new JScrollPane();
			add(scrollPane, "1, 3, fill, fill");
			{
				scrollPane.setViewportView(treeTable);
			}
		}

		setPreferredSize(new Dimension(635, 325));
		setBorder(UIManager.getBorder("PopupMenu.border"));
		add(infoPane, "1, 5, fill, fill");
	}

	public void fireAdvert(Diagnosis code)
	{
		// Does nothing until plugin loading has run and produced a component.
		if (pluginsLoaded && infoComponent != null)
		{
			infoComponent.addItem(code);
		}
	}

	private void addHighlighters()
	{
		HighlightPredicate hp = new HighlightPredicate()
		{
			@Override
			public boolean isHighlighted(Component c, ComponentAdapter ca)
			{
				// Reads the row's diagnosis from column 0; rows not marked for clinical use get
				// grey text on white.
				Diagnosis diagnosis = (Diagnosis)treeTable.getValueAt(ca.row, 0);
				return !diagnosis.isClinicalUse();
			}
		};
		ColorHighlighter hl = new ColorHighlighter(hp, new Color(255,255,255), new Color(150, 150, 150));
		treeTable.addHighlighter(hl);
	}

	public void setupTreeTable(Diagnosis[] diagnoses, String txt)
	{
		// A null or empty array only clears the tree.
		if (diagnoses == null || diagnoses.length == 0)
		{
			model.removeAllNodes();
			return;
		}

		model.removeAllNodes();

		List<DiagnosisTreeTableNode> nodes = new ArrayList<DiagnosisTreeTableNode>();

		for (Diagnosis item : diagnoses)
		{
			// In primary lookup mode non-primary diagnoses are dropped; otherwise every item is
			// kept.
			if (item.isPrimary() || !isPrimaryLookup())
			{
				DiagnosisTreeTableNode mapItem = new DiagnosisTreeTableNode(item);
				Diagnosis parent = Diagnosis.getParentDiagnosis(item);

				// Parents are matched by code among top-level nodes built so far, the loop keeping
				// the last match. When none exists, a node is created from the parent diagnosis,
				// so two children of the same absent parent share one group, the first creating it
				// and the second finding it.
				if (parent == null)
				{
					nodes.add(mapItem);
				}
				else
				{
					DiagnosisTreeTableNode parentItem = null;
					for (DiagnosisTreeTableNode rec : nodes)
					{
						if (Utils.equals(rec.getDiagnosis().getCode(), parent.getCode()))
						{
							parentItem = rec;
						}
					}
					if (parentItem != null)
					{
						parentItem.add(mapItem);
					}
					else
					{
						parentItem = new DiagnosisTreeTableNode(parent);
						nodes.add(parentItem);
						parentItem.add(mapItem);
					}
				}
			}
		}
		
		// Only top-level nodes are reordered; children keep the array's order.
		sortTree(txt, nodes);

		for (DiagnosisTreeTableNode mapItem : nodes)
		{
			model.addToRoot(mapItem);
		}

		// The overridden fireChanges also expands all rows, so child rows have row numbers when
		// selectFirstValidRow looks them up.
		model.fireChanges();
		
		selectFirstValidRow();
	}

	/**
	 * Moves nodes whose description contains the search text, ignoring case, ahead of the rest;
	 * Collections.sort is stable, so each group keeps its earlier order. For text "flu" with
	 * Fracture before Influenza, comparing them gives 1 - 0 = 1, so Influenza comes first.
	 */
	private static void sortTree(final String txt, List<DiagnosisTreeTableNode> nodes)
	{
		Collections.sort(nodes, new Comparator<DiagnosisTreeTableNode>()
		{
			@Override
			public int compare(DiagnosisTreeTableNode first, DiagnosisTreeTableNode second)
			{
				int secondMatches = second.getDiagnosis().getDescription().toLowerCase().contains(txt.toLowerCase()) ? 1 : 0;
				int firstMatches = first.getDiagnosis().getDescription().toLowerCase().contains(txt.toLowerCase()) ? 1 : 0;
				return secondMatches - firstMatches;
			}
			
		});
	}

	private void selectFirstValidRow()
	{
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				DiagnosisTreeTableNode child = null;

				Enumeration<?> children = root.children();
				// Takes the first top-level node that is for clinical use; for one that is not but
				// has children, its first child is taken without checking that child. Nodes with
				// neither are passed over.
				while (children.hasMoreElements())
				{
					DiagnosisTreeTableNode rec = (DiagnosisTreeTableNode)children.nextElement();
					if (rec.getDiagnosis().isClinicalUse())
					{
						child = rec;
						break;
					}
					else if (rec.getChildCount() > 0)
					{
						child = (DiagnosisTreeTableNode)rec.getChildAt(0);
						break;
					}
					else
					{
						child = null;
					}
				}
				// With no match, or a node the table cannot place, the current selection is left
				// unchanged.
				int row = child == null || child.getPath() == null ? -1 : treeTable.getRowForPath(child.getPath());
				if (row < treeTable.getRowCount() && row > -1)
				{
					treeTable.setRowSelectionInterval(row, row);
				}
			}
		});
	}

	public void selectNext()
	{
		fireAction(treeTable.getActionMap().get("selectNextRow"));
	}

	public void selectPrevious()
	{
		fireAction(treeTable.getActionMap().get("selectPreviousRow"));
	}

	public void pageDown()
	{
		fireAction(treeTable.getActionMap().get("scrollDownChangeSelection"));
	}

	public void pageUp()
	{
		fireAction(treeTable.getActionMap().get("scrollUpChangeSelection"));
	}

	private void fireAction(Action action)
	{
		if (action != null)
		{
			action.actionPerformed(new ActionEvent(treeTable, ActionEvent.ACTION_PERFORMED, "Lookup"));
		}
	}

	/**
	 * The selected row is mapped to its tree path; when the row has no path, as with no selection,
	 * null is returned.
	 */
	public Diagnosis getSelectedDiagnosis()
	{
		int row = treeTable.getSelectedRow();
		TreePath p = treeTable.getPathForRow(row);

		if (p == null)
		{
			return null;
		}
		return ((DiagnosisTreeTableNode)p.getLastPathComponent()).getDiagnosis();
	}

	public boolean isPrimaryLookup()
	{
		return primaryLookup;
	}

	public void setPrimaryLookup(boolean primaryLookup)
	{
		this.primaryLookup = primaryLookup;
	}

	protected InfoCollapsiblePanel getInfoPane()
	{
		if (infoPane == null)
		{
			loadPluginPromotionalContent();

			infoPane = new InfoCollapsiblePanel(JXCollapsiblePane.Direction.DOWN);

			if (infoComponent != null)
			{
				infoPane.setInfoComponent(infoComponent);
			}
		}

		return infoPane;
	}

	/**
	 * Uses only the first extension connected to the core plugin's "infocontent" point, creating
	 * the class named by its "class" parameter through that plugin's class loader. Any failure is
	 * logged and leaves infoComponent unset, and pluginsLoaded is set in the finally block
	 * regardless, so fireAdvert then depends only on whether a component exists.
	 */
	private void loadPluginPromotionalContent()
	{
		try
		{
			PluginManager pm = GaldaFen.getInstance().getPluginManager();

			ExtensionPoint ep = pm.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "infocontent");
			Iterator<?> it = ep.getConnectedExtensions().iterator();

			if (it.hasNext())
			{
				Extension ext = (Extension)it.next();

				Extension.Parameter pCls = ext.getParameter("class");
				Extension.Parameter pOrt = ext.getParameter("orientation");

				PluginClassLoader pcl = pm.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
				// Only content that declares a non-vertical orientation is shown here
				if (pOrt != null && !pOrt.valueAsString().equals("vertical"))
				{
					InfoComponent infoComp = null;
					if (pCls != null)
					{
						try
						{
							Class<?> clazz = pcl.loadClass(pCls.valueAsString());
							infoComp = (InfoComponent)clazz.newInstance();
							if (infoComp != null)
							{
								infoComponent = infoComp;
							}
						}
						catch (Exception e)
						{
							LogUtils.logException(e);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LogUtils.logException(e);
		}
		finally
		{
			pluginsLoaded = true;
		}
	}
}
