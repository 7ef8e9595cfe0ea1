/*
 * JXTable subclass that adds no behaviour of its own.
 */
package za.co.galdafen.dispensing.ui;

import org.jdesktop.swingx.JXTable;

public class ScriptingTable extends JXTable
{
}
