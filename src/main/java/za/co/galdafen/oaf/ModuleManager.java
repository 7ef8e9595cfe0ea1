/*
 * Contract for listing modules, testing a name, and mapping a module to its name.
 */
package za.co.galdafen.oaf;

public interface ModuleManager {

    public String[] getModules();

    public boolean isModule(String name);

    public String[] getModuleNames();

    public String getModuleName(String module);
}
