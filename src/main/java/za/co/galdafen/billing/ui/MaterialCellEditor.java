/*
 * Uppercase text cell editor that attaches a MaterialLookup to its text component and gives the
 * lookup every medicine decorator that plugins contribute. Values set on the editor are also
 * passed to the lookup when they are Material objects. reset clears both the lookup and the text.
 */
package za.co.galdafen.billing.ui;

import java.util.Collection;
import java.util.Vector;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Material;
import za.co.galdafen.dispensing.ui.MedicineDecorator;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.UppercaseTextCellEditor;

class MaterialCellEditor extends UppercaseTextCellEditor {
	
	private Vector<MedicineDecorator> decorators;
	private MaterialLookup lookup;
	
	public MaterialCellEditor() {
		editor.setDocument(new UppercaseDocument());
		// The lookup must exist before the loop below adds the decorators to it.
		lookup = MaterialLookup.attachMaterialLookup(editor, 0, 0, 590, 175);
		loadMaterialDecorators();
		for (MedicineDecorator md : decorators) {
			lookup.addDecorator(md);
		}
	}

	private void loadMaterialDecorators() {
		// Decorators load once per editor; any later call keeps the existing list.
		if (decorators != null)
			return;
		decorators = new Vector<MedicineDecorator>();
		PluginManager mgr = GaldaFen.getInstance().getPluginManager();
	    ExtensionPoint medDecors = mgr.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "medicineDecorator"); 
		// The double cast turns the connected-extensions collection into Collection<Extension> for
		// the loop.
		for (Extension ext : (Collection<Extension>) (Collection) medDecors.getConnectedExtensions()) {
			Extension.Parameter clazz = ext.getParameter("class");
			MedicineDecorator inst = null;
			if (clazz != null) {
				// Each class is loaded through the class loader of the plugin that declares the
				// extension.
				PluginClassLoader clazzLoader = mgr.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
				try {
					Class<?>cls = clazzLoader.loadClass(clazz.valueAsString());
					inst = (MedicineDecorator)cls.newInstance();
				} catch (Exception e) {
					// A class that fails to load or instantiate is reported and skipped; an
					// extension without a class parameter is skipped without any message.
					GaldaFen.showException(e);
				}
			}
			if (inst != null)
				decorators.add(inst);
		}
	}

	public Material getSelectedMaterial() {
		return lookup.getSelectedMaterial();
	}
	
	public void reset() {
		lookup.reset();
		setCellEditorValue("");
	}
	
	public void setBill(Bill bill) {
		lookup.setBill(bill);
	}

	@Override
	public void setCellEditorValue(Object object) {
		// Material values are also set on the lookup; every value, including null, then goes on to
		// the superclass.
		if ((object != null) && (object instanceof Material)) {
			lookup.setMaterial((Material)object);
		}
		super.setCellEditorValue(object);
	}
}
