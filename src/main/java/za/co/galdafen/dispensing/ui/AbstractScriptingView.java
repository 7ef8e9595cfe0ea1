/*
 * Gives scripting panels a shared way to fill a ScriptingTable with highlighters. addHighLighters
 * first collects highlighters from every MedicineDecorator that the application's object container
 * resolves. It then appends two standard ones: grey text for discontinued entries and grey shading
 * for entries whose isSelectable is FALSE. The constructors only pass their arguments on to
 * JPanel.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;

public class AbstractScriptingView  extends JPanel {
	/**
	 * Sets only the foreground to grey; the null background and selection colours leave those
	 * colours unchanged.
	 */
	static class DiscontinuedHighlighter extends ColorHighlighter{
		public DiscontinuedHighlighter(HighlightPredicate predicate) {
			super(predicate, null, Color.GRAY, null, null);
		}
	}

	static class DiscontinuedPredicate implements HighlightPredicate {
		ScriptingTableModel<? extends ScriptingViewModel> tableModel;
		ScriptingTable table;
		public DiscontinuedPredicate(ScriptingTable table, ScriptingTableModel<? extends ScriptingViewModel> tableModel){
			super();
			this.table = table;
			this.tableModel = tableModel;
		}
		public boolean isHighlighted(Component component, ComponentAdapter adapter) {
			// Converting the view row to a model row keeps the lookup right when the table is
			// sorted or filtered, where view and model indexes differ.
			ScriptingViewModel entryAt = tableModel.getEntryAt(table.convertRowIndexToModel(adapter.row));
			return entryAt.isDiscontinued();
		}
	}

	static class GroupedColorHighlihgter extends ColorHighlighter{
		public GroupedColorHighlihgter(HighlightPredicate predicate) {
			// Light grey background with dark grey text, and a lighter dark grey background with
			// white text when the row is selected.
			super(predicate, Color.LIGHT_GRAY, Color.DARK_GRAY, Color.DARK_GRAY.brighter(), Color.WHITE);
		}
	}
	static class GroupedPredicate implements HighlightPredicate {
		private ScriptingTableModel<? extends ScriptingViewModel> model;
		ScriptingTable table;
		public GroupedPredicate(ScriptingTable table, ScriptingTableModel<? extends ScriptingViewModel> model){
			this.table = table;
			this.model = model;
		}
		public boolean isHighlighted(Component component, ComponentAdapter adapter) {
			ScriptingViewModel entryAt = model.getEntryAt(table.convertRowIndexToModel(adapter.row));
			// A missing entry or a null isSelectable both count as not grouped; only an explicit
			// FALSE highlights the row.
			return entryAt != null  && Boolean.FALSE.equals(entryAt.isSelectable());
		}
	} 
	
	/**
	 * Appends each decorator's highlighters to the caller's list in resolve order. Any exception
	 * is shown to the user and ends the loop, and whatever was already added stays in the list.
	 */
	protected static void addPluginHighlighters(ArrayList<Highlighter> highliters, ScriptingTable table) {
		try {
			IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
			Iterable<MedicineDecorator> decorators = (Iterable<MedicineDecorator>) (Iterable) container.resolveAll(MedicineDecorator.class);
			for (MedicineDecorator d : decorators) {
				Highlighter[] hls = d.getHighLighters(table, 0);
				for (Highlighter h : hls) {
					highliters.add(h);
				}
			}
		} catch (Exception ex) {
			Application.showException(ex);
		}
	}

	/**
	 * Plugin highlighters go into the array before the standard ones, so the standard ones are
	 * applied after them.
	 */
	protected static void addHighLighters(ScriptingTable table, ScriptingTableModel<? extends ScriptingViewModel> model) {
		ArrayList<Highlighter> highliters = new ArrayList<Highlighter>();
		addPluginHighlighters(highliters, table);
		addStandardHighlighters(highliters, table, model);
		table.setHighlighters(highliters.toArray(new Highlighter[highliters.size()]));
	}

	private static void addStandardHighlighters(
			ArrayList<Highlighter> highliters, ScriptingTable table,
			ScriptingTableModel<? extends ScriptingViewModel> model) {
		highliters.add(new DiscontinuedHighlighter(new DiscontinuedPredicate(table, model)));
		highliters.add(new GroupedColorHighlihgter(new GroupedPredicate(table, model)));
	}

	public AbstractScriptingView() {
		super();
	}

	public AbstractScriptingView(LayoutManager layout) {
		super(layout);
	}

	public AbstractScriptingView(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public AbstractScriptingView(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

}
