/*
 * Represents a stock-level alert about one stock item and persists it through the inherited parms
 * bytes, which hold the stock code. create builds an alert from an item, choosing the description
 * and priority by type. After a reload, setParms restores the stock code and getStockItem looks
 * the item up on first use. action opens a modal dialog that shows the description above HTML
 * panes from plugin content providers, and links in those panes open in the desktop browser.
 */
package za.co.galdafen.stock.ui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.notifications.Notification;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class StockControlNotification extends Notification {

	/**
	 * Type codes for create: zero stock gives high priority, low stock medium, and high stock
	 * info.
	 */
	public static final int TYPE_ZERO_STOCK=0;
	public static final int TYPE_LOW_STOCK=1;
	public static final int TYPE_HIGH_STOCK=2;

	private String stockCode;
	private StockItem item;

	/**
	 * Modal warning dialog built once in its constructor; setNotification fills it and sizes it
	 * for each alert.
	 */
	private static final class StockNotificationDialog extends JDialog {
		
		private StockControlNotification notification;

		private JPanel mainPanel = null;
		private FieldLabel messageLabel = null;
		private JPanel contentPanel=null;
		private JPanel buttonPanel;
		private JButton okButton;
		private HyperlinkListener hyperlinkListener;
	
		public StockNotificationDialog(Window owner) {
			super(owner);
			initialize();
		}

		private void initialize() {
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.setModal(true);
			this.setTitle("Stock Warning");
			this.setResizable(false);
			this.setContentPane(getMainPanel());
		}
		
		private JPanel getMainPanel() {
			if (mainPanel == null) {
				mainPanel = new JPanel();
				mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
			    mainPanel.setLayout(new BorderLayout(3,3));
			    mainPanel.add(getMessageLabel(), BorderLayout.NORTH);
			    mainPanel.add(getContentPanel(),  BorderLayout.CENTER);
			    mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
			}
			return mainPanel;
		}

		private JLabel getMessageLabel() {
			if (this.messageLabel==null) {
				this.messageLabel=new FieldLabel();
				this.messageLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
			}
			return this.messageLabel;
		}

		private JPanel getButtonPanel() {
			if (buttonPanel==null) {
				buttonPanel=new JPanel();
				buttonPanel.setLayout(new ButtonAreaLayout());
				buttonPanel.add(getOkButton());
			}
			return buttonPanel;
		}

		private JButton getOkButton() {
			if (okButton==null) {
				okButton=new JButton();
				okButton.setText("Ok");
				okButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						dispose();
					}

				});
			}
			return okButton;
		}

		private JPanel getContentPanel() {
			if (this.contentPanel==null) {
				this.contentPanel=new JPanel();
				this.contentPanel.setLayout(new BoxLayout(this.contentPanel, BoxLayout.Y_AXIS));
			}
			return contentPanel;
		}

		public void setNotification(StockControlNotification notification) {
			this.notification=notification;
			// messageLabel and contentPanel are used directly because initialize built both of
			// them through getMainPanel.
			this.messageLabel.setText(notification.getDescription());

	        StockNotificationContentProvider[] siw=loadContentProviders();
	
			// Old panes are cleared first, so a second call replaces the content instead of adding
			// to it. With no providers, the dialog shows only the message.
			contentPanel.removeAll();
	        if (siw.length>0) {
	        	buildHtmlContent(siw);
	        }
	        
			// The dialog is repacked to fit the new content and centred on its owner before it is
			// shown.
			this.validate();
			this.pack();
			this.setLocationRelativeTo(this.getOwner());
		}
		
		/**
		 * A CacheException is shown to the user and stops any more panes being added; panes
		 * already added stay.
		 */
		private void buildHtmlContent(StockNotificationContentProvider[] contentProviders){
	        try {
	        	StockItem item = notification.getStockItem();

	        	for (StockNotificationContentProvider provider : contentProviders) {
	        		contentPanel.add(createTextPane(provider, item));
	        	}
			} catch (CacheException e) {
				GaldaFen.showException(e);
			} 

		}
		
		/**
		 * The base URL comes from the provider, so relative links and images in its HTML resolve
		 * against it. The pane is read-only and cannot take focus, so only its links react.
		 */
		private JTextPane createTextPane(StockNotificationContentProvider provider, StockItem item){
			JTextPane textPane=new JTextPane();
			textPane.setContentType("text/html");
			((HTMLDocument)textPane.getDocument()).setBase(provider.getURLBase());
			textPane.setText(provider.getHTMLContent(item));
			textPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			textPane.setEditable(false);
			textPane.setFocusable(false);
			textPane.addHyperlinkListener(getHyperlinkListener());
			return textPane;
		}
		
		/**
		 * One listener is created on first use and shared by every pane.
		 */
		private HyperlinkListener getHyperlinkListener(){
			if (hyperlinkListener==null){
				hyperlinkListener=new HyperlinkListener(){

					public void hyperlinkUpdate(HyperlinkEvent e) {
				    	// Only clicks act; hover events are ignored. Where browsing is not
				    	// supported, a click does nothing.
				    	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
				    		if (Desktop.isDesktopSupported()
				    				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)){
				    			try {
				    				Desktop .getDesktop()
				    				.browse(e.getURL().toURI());
				    			} catch (Exception ex) {
				    				GaldaFen.showException(ex);
				    			}
				    		}
				    	}
					}

				};
			}
			return hyperlinkListener;
		}
		
		/**
		 * Each connected extension of the core plugin's stockNotificationContentProvider point
		 * that has a class parameter is loaded through its declaring plugin's class loader and
		 * created with its no-argument constructor. Extensions without the parameter, or whose
		 * class fails to load (the error is shown), are skipped, so the array may be empty.
		 */
		private StockNotificationContentProvider[] loadContentProviders(){
	        ArrayList<StockNotificationContentProvider> providers=
	        	new ArrayList<StockNotificationContentProvider>();
	        PluginManager mgr=GaldaFen.getInstance().getPluginManager();
	        Collection<?> providersFound=mgr.getRegistry()
	                                    .getExtensionPoint("za.co.galdafen.plugin.core", "stockNotificationContentProvider")
	                                    .getConnectedExtensions();
			for(Object o : providersFound){
				StockNotificationContentProvider provider=null;
				Extension extn = (Extension)o;
				Extension.Parameter classParm=extn.getParameter("class");
				if (classParm!=null){
					PluginClassLoader pClassLoader=mgr.getPluginClassLoader(extn.getDeclaringPluginDescriptor());
					try{
						Class<?> clazz =
			            pClassLoader.loadClass(classParm.valueAsString());
						provider=(StockNotificationContentProvider)clazz.newInstance();
					}catch(Exception ex){
						GaldaFen.showException(ex);
					}
				}
				if (provider!=null){
					providers.add(provider);
				}
			}
			return providers.toArray(
					new StockNotificationContentProvider[providers.size()]); 
		}
	}

	/**
	 * item must be non-null because its stock code is read at once. Both the item and its code are
	 * stored, so no cache lookup is needed later.
	 */
	public static StockControlNotification create(int type, StockItem item) {
		StockControlNotification scn = new StockControlNotification();
		scn.item=item;
		scn.stockCode=item.getStockCode();
		
		switch (type) {
		case TYPE_ZERO_STOCK: 
			scn.description = item.getDescription() + " is out of Stock";
			scn.priority = PRIORITY_HIGH;
			break;
		case TYPE_LOW_STOCK: 
			scn.description = item.getDescription() + " at Minimum Stock Level";
			scn.priority = PRIORITY_MEDIUM;
			break;
		case TYPE_HIGH_STOCK: 
			scn.description = item.getDescription() + " exceeded Maximum Stock Level";
			scn.priority = PRIORITY_INFO;
			break;
		// An unknown type leaves the description and priority at their defaults.
		default:
			break;
		}
		
		return scn;
	}

	/**
	 * Shows the stock warning dialog for this notification.
	 */
	public boolean action() {
		// The dialog appears only once parms holds bytes, either from setParms or from an earlier
		// getParms call; in every case true is returned.
		if (parms!=null && parms.length>0){
			StockNotificationDialog dlg=new StockNotificationDialog(GaldaFen.getMainFrame());
			dlg.setNotification(this);
			dlg.setVisible(true);
		}

		return true;
	}

	/**
	 * Returns <code>true</code>
	 */
	public boolean canDelete() {
		
		return true;
	}

	/**
	 * Sets parms and reads the stock code from them.
	 */
	protected void setParms(byte[] parms) {
		// Non-empty bytes are decoded with the platform default charset into stockCode, which
		// matches how getParms encodes them; empty bytes leave stockCode unchanged.
		this.parms=parms;
		if (parms.length>0) {
			try {
				this.stockCode=new String(parms);
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				
			}
		}
	}

	/**
	 * parms is built once, from stockCode or else from the item's code, and is then returned
	 * unchanged. After a CacheException the error is logged and null is returned.
	 */
	protected byte[] getParms() {
		if (parms==null) {
			try {
				if(this.stockCode==null){
					this.stockCode=this.getStockItem().getStockCode();
				}
				parms=this.stockCode.getBytes();
			} catch (CacheException e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
		}
		return parms;
	}

	/**
	 * The item is loaded and kept only when none is held yet and a stock code is known; otherwise
	 * the held item, or null, is returned.
	 */
	public StockItem getStockItem() throws CacheException{
		if (item==null && this.stockCode!=null){
			item = StockItem.getStockItem(this.stockCode);
		}
		return item;
	}	
}
