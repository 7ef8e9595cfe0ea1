/*
 * Modal dialog that lets the user pick one icon from a grid of buttons built from two sources: the
 * caller's ResourceLibrary and a standard library that reads icons/<size>/common/. Icons load only
 * when setLibrary is called, which clears and refills the chooser panel and repacks it, so the
 * caller must set the library before showing the dialog. Clicking an icon stores its Icon and
 * path, clears cancelled and disposes the dialog; Cancel or closing the window leaves cancelled
 * true. Once setVisible returns, callers check isCancelled before reading getSelectedIcon or
 * getSelectedIconPath.
 */
package za.co.galdafen.administration.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import za.co.galdafen.oaf.ResourceLibrary;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.ui.StandardResourceLibrary;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The bread and butter of this window is the getIconComponents() which is responsible for
 * combining the results of all icon resource libraries into one set and loading them.
 *
 * TODO refactor the way the icon labels components are created, this logic does not belong here
 *
 */
public class IconSelectionDialog extends JDialog {
	
	static final Logger LOG = 
		Logger.getLogger(IconSelectionDialog.class.getName());
    private static final long serialVersionUID = 1L;
    public enum IconSize { TINY, SMALL, MEDIUM, LARGE };
    
	/**
	 * Starts true; only an icon click sets it false.
	 */
	private boolean cancelled = true;
	private JButton cancelButton;
	private ResourceLibrary library;
	private Icon selectedIcon;
	private String selectedIconPath;
	/**
	 * Never reassigned in this class, so icons always come from icons/tiny/common/.
	 */
	private IconSize iconSize = IconSize.TINY;
	private JPanel chooserPanel;

	public IconSelectionDialog(JFrame owner) {
		super(owner, true);
		init();
		setLocationRelativeTo(owner);
	}	
	
	
	private void init()  {
		setTitle("Icon Selection");
		// Disposing on close leaves cancelled at true, which gives the same result as Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		
        JPanel root = new JPanel();
        root.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        root.setLayout(new BorderLayout(3, 3));
        
        chooserPanel = new JPanel();
        chooserPanel.setLayout(new ColumnLayout(10,5,5));
        root.add(chooserPanel, BorderLayout.CENTER);
        
        /**************************
         * South Panel
         **************************/
        JPanel southPanel = new JPanel(new GridLayout(1, 0, 3, 3));        
        southPanel.add( cancelButton = new JButton(Strings.getString("Cancel")));
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set explicitly so that a dialog shown again after an earlier selection still
				// reports a cancel.
				cancelled = true;
				dispose();
			}        	
        });
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(southPanel);
        root.add(buttonPanel, BorderLayout.SOUTH);
        
        setContentPane(root);
        pack();
	}
	

	private JComponent[] getIconComponents() {
		// For TINY the path is icons/tiny/common/.
		String resourceDir = String.format("icons/%s/common/", iconSize.name().toLowerCase());
		StandardResourceLibrary stdLibrary = new StandardResourceLibrary(resourceDir);
		List<String> stdIcons = stdLibrary.getResourceNames();
		List<String> myIcons = null;
		if (library!= null) {
			// A failing library is logged at WARNING and treated as having no icons, so the
			// standard icons still load.
			try {
				myIcons = library.getResourceNames();
			} catch (Exception e) {
				LogUtils.logThrowable(Level.WARNING, e);
			}
		}
		
		if (myIcons == null)
			myIcons = new ArrayList<String>();
		ArrayList<JComponent> components = new ArrayList<JComponent>(myIcons.size() + stdIcons.size());

		// Library icons come first in the grid and standard icons after them; with a null library
		// the list is empty, so the loop never dereferences lib.
		addIconLabels(library, myIcons, components);
        addIconLabels(stdLibrary, stdIcons, components);

		return components.toArray(new JComponent[components.size()]);
	}
	
	protected void addIconLabels( final ResourceLibrary lib, List<String> source, List<JComponent> components ) {

		for ( final String imgPath : source) {
			// The guard avoids building the message string unless FINEST is enabled.
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.finest("Adding icon label for " + imgPath);
			}
			// Null names are skipped instead of producing a button.
			if (imgPath != null){
	            
				// The resource URL is resolved through the library that listed the name, so each
				// button loads from its own source.
				final JButton comp = new JButton(new ImageIcon( lib.getResourceUrl(imgPath)));
	            comp.setBorder(new MesBorders.RolloverButtonBorder());
	            comp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	            comp.setOpaque(false);

	            comp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelectedIcon(comp.getIcon());
					// imgPath is the name as its library listed it, not a resolved URL; the icon
					// and path are both recorded before dispose, so the caller sees both once
					// setVisible returns.
					selectedIconPath = imgPath;
					cancelled = false;
					if (LOG.isLoggable(Level.FINEST)) {
							LOG.finest("Selected Icon : " + imgPath);
						}
					dispose();
				}});
	            
	            components.add(comp);				
			}
           
		}
		
	}
	
	private void setSelectedIcon(Icon selectedIcon) {
		this.selectedIcon = selectedIcon;	
	}


	public Icon getSelectedIcon() {
		return this.selectedIcon;
	}

	private void loadIcons() {
		// Cleared first so that calling setLibrary again replaces the icons instead of appending
		// to them.
		chooserPanel.removeAll();
		JComponent[] iconComponents = getIconComponents();
		if (iconComponents != null) {
			     
			for ( JComponent iconComponent : iconComponents) {
				chooserPanel.add(iconComponent);
				
			}			
		}
			
		chooserPanel.invalidate();
		// Repacked so the dialog grows or shrinks to fit the new set of buttons.
		pack();
	}
	

	


	/**
	 * @return Returns the cancelled.
	 */
	public boolean isCancelled() {
		return cancelled;
	}


	/**
	 * @return Returns the selectedIconPath.
	 */
	public String getSelectedIconPath() {
		return selectedIconPath;
	}


	/**
	 * @return Returns the library.
	 */
	public ResourceLibrary getLibrary() {
		return library;
	}
	/**
	 * @param library The library to set.
	 */
	public void setLibrary(ResourceLibrary library) {
		this.library = library;
		// Setting the library is what triggers loading; icons from any previous library are
		// dropped.
		loadIcons();
	}
}
