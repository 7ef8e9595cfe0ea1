/*
 * Feeds a JasperReports fill with one record per item of a Script, answering each field name with
 * text built from the script or from its current item. The constructor loads DataSourcePlugin
 * instances from the dataSourcePlugin extension point and keeps those named Script, and
 * getFieldValue asks them before falling back to its own field names. The fill calls next() before
 * reading fields. The first call scans every item once for repeat text, and each call moves the
 * row cursor that the per-item fields read.
 */
package za.co.galdafen.patient.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.reporting.DataSourcePlugin;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class ScriptDocumentDataSource implements JRDataSource {
	private Script script;
	/**
	 * Pads short descriptions out to 60 characters; a 45-character description is followed by the
	 * first 15 characters of this string, "  __ __ __ __ _".
	 */
	private static final String FILLER = "  __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __ __";
	/**
	 * Starts before the first item so that the first next() lands on row 0.
	 */
	protected int row = -1;
	private String billICD;
	/**
	 * Set by checkLineLevelRepeats; lineLevelRepeatsChecked makes that scan run only once per data
	 * source.
	 */
	private boolean lineLevelRepeats = false;
	private boolean lineLevelRepeatsChecked = false;
	
	/**
	 * Consulted in load order, and the first non-null value a plugin gives for a field wins.
	 */
	private ArrayList<DataSourcePlugin> dataSourcePlugins;

	public ScriptDocumentDataSource(Script script, String billICD) {
		this.script = script;
		this.billICD = billICD;
		
		loadDataSourcePlugins();
	}

	public Object getFieldValue(JRField field) throws JRException {
		if (dataSourcePlugins != null) {
			for (DataSourcePlugin plugin : dataSourcePlugins) {
				Object o = plugin.getFieldValue(field);
				if (o != null) {
					return o;
				}
			}
		}
		if (field.getName().equals("scriptNoText")) {
			return "<html><b>Script No : " + script.getNumber() + "</b></html>";
		}
		else if (field.getName().equals("dosageLabel")) {
			return script.getItem(row).getDosageInstructions();
		}
		else if (field.getName().equals("script")) {
			return script.getNumber();
		}
		else if( field.getName().equals("units")) {
			// Only the whole part of the quantity is shown: 2.5 splits into "2" and "5". A
			// quantity of 10.0 with presentation INJ therefore prints as "10 AMP".
			String[] q = Double.toString(script.getItem(row).getQuantity()).split("\\.");
			String pres = script.getItem(row).getMedicine().getPresentation();
			if (pres.equalsIgnoreCase("INJ")) {
				pres = "AMP";
			}
			return q[0] + " " + pres;
		}
		else if (field.getName().equals("itemNo")) {
			// Numbered from 1 for the report, so row 0 prints as "1.".
			return ((row+1) + ".");
		}
		else if (field.getName().equals("description")) {
			int i;
			// A description longer than 60 characters is cut to 60 and followed by "__ __ __". One
			// of 60 or fewer is padded to exactly 60 from FILLER, so a 60-character description
			// gets no padding.
			if (script.getItem(row).getDescription().length() > 60) {
				return script.getItem(row).getDescription().substring(0, 60) + "__ __ __";
			}
			else {
				i = 60 - (script.getItem(row).getDescription().length());
				return script.getItem(row).getDescription() + FILLER.substring(0, i);
			}
		}
		else if( field.getName().equals("schedule6Description")) {
			// Schedule 5 gets fixed text, schedules 6 to 98 get the item's own script description,
			// and all others get null.
			if (script.getItem(row).getMedicine().getSchedule() == 5) {
				return "Repeat only once a month.";
			}
			else if (script.getItem(row).getMedicine().getSchedule() > 5 && script.getItem(row).getMedicine().getSchedule() < 99) {
				return script.getItem(row).getScriptDescription();
			}
			else {
				return null;
			}
		}
		else if (field.getName().equals("repeats")) {
			return script.getItem(row).getRepeatString();
		}
		else if (field.getName().equals("scriptType")) {
			if (script.getType() == Script.TYPE_ACUTE) {
				return "Acute";
			}
			else if (script.getType() == Script.TYPE_CHRONIC) {
				return "Chronic";
			}
			else {
				return "";
			}
		}
		else if (field.getName().equals("lineLevelRepeats")) {
			// The same value on every row: true when any item has non-blank repeat text.
			return Boolean.valueOf(lineLevelRepeats);
		}
		else if (field.getName().equals("duration")) {
			return script.getItem(row).getDosageDuration();
		}
		else if (field.getName().equals("icd10")) {
			if (script.getItem(row).getDiagnosis() != null) {
				return script.getItem(row).getDiagnosis().getFullCode();
			}
			else {
				// Items without their own diagnosis fall back to the code passed to the
				// constructor.
				return billICD; 
			}
		}
		else {
			return null;
		}
	}

	public boolean next() throws JRException {
		// The repeat scan runs here rather than in the constructor, and only on the first call.
		if (!lineLevelRepeatsChecked) {
			checkLineLevelRepeats();
		}
		
		// Pre-increment: with three items the calls return true for rows 0, 1 and 2, then false.
		// An empty script returns false on the first call.
		if (++row < script.getItemCount()) {
			return true;
		}

		return false;
	}

	private void checkLineLevelRepeats() {
		lineLevelRepeatsChecked = true;
		
		Enumeration e = script.getItems();

		while (e.hasMoreElements()) {
			ScriptItem item = (ScriptItem) e.nextElement();

			// Whitespace-only repeat text does not count, and the loop stops at the first item
			// that qualifies.
			if (item.getRepeatString() != null && item.getRepeatString().trim().length() > 0) {
				lineLevelRepeats = true;
				break;
			}
		}
	}
	
	private void loadDataSourcePlugins() {
		dataSourcePlugins = new ArrayList<DataSourcePlugin>(2);
		
		PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();
		
		try {
			// Any failure in reaching the extension point is logged and leaves the list holding
			// whatever plugins were added so far.
			Collection<Extension> plugins = pluginManager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "dataSourcePlugin").getConnectedExtensions();
			for (Extension extension : plugins) {
				Extension.Parameter plugin = extension.getParameter("class");
				DataSourcePlugin o = null;

				if (plugin != null) {
					PluginClassLoader loader = pluginManager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
					try {
						// A plugin class that cannot be loaded or instantiated is reported to the
						// user, and that extension is skipped.
						o = (DataSourcePlugin) loader.loadClass(plugin.valueAsString()).newInstance();
					}
					catch (Exception e) {
						GaldaFen.showException(e);
					}
				}
				
				// Only plugins named Script are kept, and each one receives this data source's
				// script through setObjects.
				if (o != null && o.getName().equals("Script")) {
					o.setObjects(new Object[] {script});
					dataSourcePlugins.add(o);
				}
			}
		}
		catch (Exception e) {
			LogUtils.logException(e);
		}
	}

}
