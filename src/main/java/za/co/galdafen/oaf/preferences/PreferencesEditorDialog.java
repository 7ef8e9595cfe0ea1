/*
 * Shows a tree of preference nodes beside a table of the selected node's keys and values, and
 * remembers the dialog's size and split position between openings. initialize builds the layout,
 * attaches the tree and table models, then restores the saved size and split. Selecting a tree
 * node copies that node's keys and values into the table model. Closing the dialog writes the size
 * and split back under the application's uiprefs/prefsDialog node and flushes them.
 */
package za.co.galdafen.oaf.preferences;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.prefs.BackingStoreException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import za.co.galdafen.core.preferences.Preferences;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.MesDialog;
import za.co.galdafen.utils.Copyright;

@Copyright( value = "2008 Medical EDI Services. All rights reserved" )
public class PreferencesEditorDialog extends MesDialog {

    private JToolBar toolBar;
    private JSplitPane splitPane;
    private JPanel treePanel;
    private JScrollPane treeScrollPane;
    private JTree prefsTree;
    private JPanel tablePanel;
    private JScrollPane tableScrollPane;
    private MaintenanceTable prefsTable;
    private JToolBar statusBar;
    private JLabel statusLabel;
    private PreferencesTreeModel treeModel;
    private PrefsTableModel tableModel;

    /**
     * @param frame
     *            the owner frame
     */
    public PreferencesEditorDialog( Frame frame ) {
        // Both constructors set the owner before calling initialize, so
        // setLocationRelativeTo(getOwner()) inside it positions the dialog against that owner.
        super( frame );
        initialize();
    }

    /**
     * @param dialog
     *            the owner dialog
     */
    public PreferencesEditorDialog( Dialog dialog ) {
        super( dialog );
        initialize();
    }

    /**
     * Show the keys and values of the selected preferences node in the table.
     * 
     * @param e
     */
    private void prefsTreeValueChanged( TreeSelectionEvent e ) {
        // The cast relies on the tree model supplying PreferencesTreeNode objects. When the
        // selection is cleared this is null, and the table keeps the rows it already has.
        PreferencesTreeNode node = (PreferencesTreeNode) prefsTree
                .getLastSelectedPathComponent();
        if( node != null ) {
            Preferences pref = node.getPreferencesNode();
            statusLabel.setText( pref.absolutePath() );
            String[] keys = pref.keys();
            ArrayList<PrefKeyValue> vals = new ArrayList<PrefKeyValue>();
            for( String key : keys ) {
                PrefKeyValue keyval = new PrefKeyValue();
                keyval.key = key;
                // The empty default means a key whose value comes back missing shows as an empty
                // cell rather than null.
                keyval.value = pref.get( key, "" );
                vals.add( keyval );
            }
            // A new list is built on each selection and replaces the table's rows. Edits in the
            // table change only these PrefKeyValue objects, not the preferences node.
            tableModel.setKeyValues( vals );
        }
    }

    /**
     * Called from the windowClosed listener, which fires once the dialog is disposed; with
     * DISPOSE_ON_CLOSE, the close button leads here.
     */
    private void thisWindowClosed( WindowEvent e ) {
        writeSettings();
    }

    private void writeSettings() {
        // write out the preferences
        java.util.prefs.Preferences uiParent = Application.getInstance()
                .getApplicationPreferences().node( "uiprefs" );
        // initialize reads the same uiprefs/prefsDialog path, and the two paths must match for the
        // saved size to come back.
        java.util.prefs.Preferences uiPrefs = uiParent.node( "prefsDialog" );
        Dimension dim = getSize();
        uiPrefs.putInt( "width", dim.width );
        uiPrefs.putInt( "height", dim.height );
        uiPrefs.putInt( "divider.location", splitPane.getDividerLocation() );

        try {
            // Flushing the parent also writes its prefsDialog child. A BackingStoreException is
            // shown to the user, and the dialog still closes.
            uiParent.flush();
        } catch( BackingStoreException e ) {
            Application.showException( e );
        }
    }

    private void initialize() {
        toolBar = new JToolBar();
        splitPane = new JSplitPane();
        treePanel = new JPanel();
        treeScrollPane = new JScrollPane();
        prefsTree = new JTree();
        tablePanel = new JPanel();
        tableScrollPane = new JScrollPane();
        prefsTable = new MaintenanceTable();
        statusBar = new JToolBar();
        statusLabel = new JLabel();
        treeModel = new PreferencesTreeModel();
        tableModel = new PrefsTableModel();

        setAlwaysOnTop( true );
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        setTitle( "Preferences" );

        addWindowListener( new WindowAdapter() {
            public void windowClosed( WindowEvent e ) {
                thisWindowClosed( e );
            }
        } );

        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );
        contentPane.add( toolBar, BorderLayout.NORTH );

        // ======== splitPane ========
        {
            splitPane.setOneTouchExpandable( true );

            // ======== treePanel ========
            {
                treePanel.setLayout( new BorderLayout() );
                // ---- prefsTree ----
                prefsTree.setBorder( new EmptyBorder( 2, 2, 2, 2 ) );
                // The hidden root lets its children show as top-level entries, and the root
                // handles let those entries be expanded.
                prefsTree.setRootVisible( false );
                prefsTree.setShowsRootHandles( true );
                prefsTree.setPreferredSize( new Dimension( 150, 100 ) );
                prefsTree.addTreeSelectionListener( new TreeSelectionListener() {
                    public void valueChanged( TreeSelectionEvent e ) {
                        prefsTreeValueChanged( e );
                    }
                } );
                treeScrollPane.setViewportView( prefsTree );

                treePanel.add( treeScrollPane, BorderLayout.CENTER );
            }
            splitPane.setLeftComponent( treePanel );

            // ======== tablePanel ========
            {
                tablePanel.setLayout( new BorderLayout() );

                tableScrollPane.setViewportView( prefsTable );
                tablePanel.add( tableScrollPane, BorderLayout.CENTER );
            }
            splitPane.setRightComponent( tablePanel );
        }
        contentPane.add( splitPane, BorderLayout.CENTER );

        statusBar.setPreferredSize( new Dimension( 22, 18 ) );
        statusBar.add( statusLabel );
        contentPane.add( statusBar, BorderLayout.SOUTH );
        // pack first sizes the dialog from the preferred sizes. At run time, the saved or default
        // size set further down replaces that size.
        pack();
        setLocationRelativeTo( getOwner() );

        prefsTree.setModel( treeModel );
        // The table model built with its no-argument constructor shows one blank row until a node
        // is selected.
        prefsTable.setModel( tableModel );

        // At design time in a GUI builder this is skipped, so Application and the stored
        // preferences are not touched.
        if( Beans.isDesignTime() == false ) {
            Application app = Application.getInstance();
            // restore the ui components
            java.util.prefs.Preferences uiParent = app.getApplicationPreferences().node(
                    "uiprefs" );
            java.util.prefs.Preferences uiPrefs = uiParent.node( "prefsDialog" );

            int width = uiPrefs.getInt( "width", 600 );
            int height = uiPrefs.getInt( "height", 500 );
            // The defaults of 600 by 500 and a divider at 350 apply until writeSettings has stored
            // values.
            int divLoc = uiPrefs.getInt( "divider.location", 350 );
            setSize( width, height );
            splitPane.setDividerLocation( divLoc );
        }

    }
}
