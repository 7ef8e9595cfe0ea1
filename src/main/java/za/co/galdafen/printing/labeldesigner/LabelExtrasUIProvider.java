/*
 * Finds the plugin extension for a named label and builds its extras panel for a patient. It
 * searches the core plugin's labelExtrasUIProvider extension point for an extension whose uiName
 * equals the label name. Then it loads the named class through that plugin's class loader and
 * keeps the instance for validateAll.
 */
package za.co.galdafen.printing.labeldesigner;

import java.util.Iterator;

import javax.swing.JPanel;

import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class LabelExtrasUIProvider
{
    private LabelExtralsUIPanel provider;
    private JPanel panel;

    /**
     * The first matching extension that has a class parameter wins. Any failure, from lookup to
     * instantiation, is logged and gives null, and so does having no match.
     */
    public JPanel getPanel(String labelName, Patient patient)
    {
        try
        {
            PluginManager pManager = GaldaFen.getInstance().getPluginManager();
            ExtensionPoint exPoint =
                    pManager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "labelExtrasUIProvider");
            for (Iterator it = exPoint.getConnectedExtensions().iterator(); it.hasNext();)
            {
                Extension pex = (Extension) it.next();
                if (pex.getParameter("uiName").valueAsString().equals(labelName))
                {
                    Parameter classParam = pex.getParameter("class");
                    if (classParam != null)
                    {
                        // Loaded with the declaring plugin's class loader so that classes inside
                        // that plugin resolve.
                        ClassLoader pluginClassLoader =
                                pManager.getPluginClassLoader(pex.getDeclaringPluginDescriptor());
                        Class pluginClass = pluginClassLoader.loadClass(classParam.valueAsString());
                        provider = ((LabelExtralsUIPanel) pluginClass.newInstance());
                        panel = provider.getPanel(patient);
                        return panel;
                    }
                }
            }
        }
        catch (final Exception e)
        {
            LogUtils.logException(e);
        }
        return null;
    }
    
    /**
     * Requires an earlier successful getPanel(String, Patient) call, because provider is only set
     * there.
     */
    public boolean validateAll()
    {
        return provider.validateAll();
    }

    /**
     * Returns the panel.
     *
     * @return the panel
     */
    public JPanel getPanel()
    {
        return panel;
    }
    
}
