/*
 * Swing lookup view for medicine descriptors. It shows a search field and an alternate-provider
 * combo at the top, a primary table and an alternates table side by side, and an info pane,
 * validation messages and a disclaimer at the bottom. The first setViewModel call builds
 * everything. After that, bindings and listeners keep the filter text, loading overlays, provider
 * list and table models in step with the view model. The view model's primarySelected flag is the
 * shared state that decides which table is active. Keys typed in the search field are routed to
 * that table, and table selections and clicks are written back to the view model.
 */
package za.co.galdafen.dispensing.ui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.collections.IteratorUtils;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;

import za.co.galdafen.dispensing.AlternateMedicineProvider;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.IconPanel;
import za.co.galdafen.oaf.components.ValidationResultComponent;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.info.InfoCollapsiblePanel;
import za.co.galdafen.oaf.info.InfoComponent;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.plaf.ImageUtils;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.plugins.PluginHelper;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class MedicineDescriptorLookupPanel extends AbstractScriptingView {

	/**
	 * Look-and-feel colours read once at class load. configureTableSelection gives the active
	 * table the highlight pair and the inactive table the plain text colour.
	 */
	private static final Color DESELECTED_FOREGROUND =
	    UIManager.getColor( "textText" );//$NON-NLS-1$
	private static final Color SELECTED_FOREGROUND =
	    UIManager.getColor( "textHighlightText" );//$NON-NLS-1$
	private static final Color SELECTED_BACKGROUND =
	    UIManager.getColor( "Table.selectionBackground" );//$NON-NLS-1$
	/**
	 * Filled by loadIconProviders on each view model change and read by IconPanelCellRenderer on
	 * every cell paint. It stays null until the first successful load.
	 */
	private MedicineDescriptorIconProvider[] iconProviders;

	/**
	 * Put in the search field's action map under a table action name. When triggered, it finds the
	 * action of the same name in whichever table the view model marks active and runs it with that
	 * table as the event source. This lets keys typed in the search field drive the tables, which
	 * are not focusable themselves.
	 */
	private final class DelegateAction extends AbstractAction {

		private DelegateAction( String name ) {
			super( name );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			JXTable table =
			    MedicineDescriptorLookupPanel.this.viewModel
			        .isPrimarySelected() ? primaryTable : alternatesTable;
			String name = (String) getValue( Action.NAME );
			Action action = table.getActionMap().get( name );
			// A name with nothing registered in the active table's action map is ignored.
			if ( action != null )
				action.actionPerformed( new ActionEvent( table,
				    ActionEvent.ACTION_FIRST, name ) );
		}
	}

	/**
	 * Renders column 1, whose cell value is the row's AbstractMedicineDescriptorViewModel, as
	 * icons produced by the panel's shared iconProviders.
	 */
	private class IconPanelCellRenderer
	    implements TableCellRenderer {
		private IconPanel< AbstractMedicineDescriptorViewModel > iconPanel =
		    null;


		public IconPanelCellRenderer( JTable table ) {
			iconPanel =
			    new IconPanel< AbstractMedicineDescriptorViewModel >(
			        table.getBackground(), table.getForeground() );
		}


		@Override
		public Component getTableCellRendererComponent(
		    JTable table, Object value, boolean isSelected, boolean hasFocus,
		    int row, int column ) {
			// One IconPanel is reused for every cell, so providers and the icon object are set on
			// each call. The selection colours are used for a selected row, the table colours otherwise.
			iconPanel.setIconProviders( iconProviders );
			iconPanel.setIconObject( (AbstractMedicineDescriptorViewModel) value );
			if ( isSelected ) {
				iconPanel.setBackground( table.getSelectionBackground() );
				iconPanel.setForeground( table.getSelectionForeground() );
			} else {
				iconPanel.setBackground( table.getBackground() );
				iconPanel.setForeground( table.getForeground() );
			}
			return iconPanel;
		}
	}

	/**
	 * Right arrow from the search field. While the primary table is active and the caret is at the
	 * end of the text, it moves to the alternates, but only if they have rows. Otherwise it steps
	 * the caret right. For text "ABC" with the caret at 3, 3 + 1 > 3, so the list switches; with
	 * the caret at 1 it moves to 2.
	 */
	Action rightAction = new AbstractAction() {

		@Override
		public void actionPerformed( ActionEvent e ) {

			if ( viewModel.isPrimarySelected()
			    && searchField.getCaretPosition() + 1 > searchField.getText()
			        .length() ) {

				// if the alternates table is currently visible and not empty,
				// switch over allowing it to receive the last arrow key
				// event...

				if ( alternatesTable.getRowCount() > 0 )
					viewModel.switchList();
			} else {

				// Capped at the text length so the caret never passes the end, as happens when the
				// alternates are active and the caret is already last.
				int newPos =
				    Math.min( searchField.getText().length(),
				        searchField.getCaretPosition() + 1 );
				searchField.setCaretPosition( newPos );
			}

		}
	};

	/**
	 * Mirror of rightAction. With the alternates active and the caret at the end of the text, it
	 * switches back to the primary table. Otherwise the caret moves one place left, held at 0.
	 */
	Action leftAction = new AbstractAction() {
		@Override
		public void actionPerformed( ActionEvent e ) {
			if ( !viewModel.isPrimarySelected()
			    && searchField.getCaretPosition() + 1 > searchField.getText()
			        .length() ) {

				viewModel.switchList();

			} else {
				int newPos =
				    Math.max( 0, searchField.getCaretPosition() - 1 );
				searchField.setCaretPosition( newPos );
			}
		}
	};

	/**
	 * Bound to Tab. It toggles the active list only while the alternates table has rows, so the
	 * active side never changes while that table is empty.
	 */
	Action switchAction = new AbstractAction() {

		@Override
		public void actionPerformed( ActionEvent e ) {
			if ( alternatesTable.getRowCount() > 0 )
				viewModel.switchList();
		}
	};

	/**
	 * Bound to Enter. When alternates exist, it hands the choice to switchOrSelect, then returns
	 * focus to the search field so typing can continue.
	 */
	Action enterAction = new AbstractAction() {

		@Override
		public void actionPerformed( ActionEvent e ) {

			if ( alternatesTable.getRowCount() > 0 )
				viewModel.switchOrSelect();
			searchField.requestFocus();

		}
	};


	/**
	 * Fired by setViewModel. The listeners added in setupBinding and addRenderers, and every
	 * "viewModel." binding path, react to it.
	 */
	public static final String PROPERTYNAME_VIEW_MODEL = "viewModel"; //$NON-NLS-1$
	/**
	 * Lighter shade of the selection background. It is drawn around the inactive table and is the
	 * base of that table's translucent selection colour.
	 */
	static final Color LOLIGHT_COLOR =
	    MesGraphicsUtils.lighter( SELECTED_BACKGROUND );

	/**
	 * Keys used by loadPluginPromotionalContent to find the core plugin's info content extensions
	 * and read their parameters.
	 */
	private static final String CLASS_PROPERTY = "class"; //$NON-NLS-1$
	private static final String HORIZONTAL = "horizontal"; //$NON-NLS-1$
	private static final String ORIENTATION = "orientation"; //$NON-NLS-1$
	private static final String INFOCONTENT = "infocontent"; //$NON-NLS-1$
	private static final String GALDAFEN_PLUGIN_CORE = "za.co.galdafen.plugin.core"; //$NON-NLS-1$
	/**
	 * A 2 px line plus 2 px padding. DESELECTED_BORDER has the same widths, so moving the active
	 * side changes only the colour, not the layout.
	 */
	private static final Border SELECTED_BORDER =
	    new CompoundBorder( BorderFactory.createMatteBorder( 2, 2, 2, 2,
	        SELECTED_BACKGROUND ), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
	private static final Border DESELECTED_BORDER =
	    new CompoundBorder( BorderFactory.createMatteBorder( 2, 2, 2, 2,
	        LOLIGHT_COLOR ), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
	private static final Color LABEL_COLOR = Color.decode( "#8EB4E3" );
	private static final Color DESELECTED_BACKGROUND =
	    MesGraphicsUtils.makeTranslucent( LOLIGHT_COLOR,
	        160 );

	private ScriptingTable primaryTable;
	private ScriptingTable alternatesTable;
	private JScrollPane primaryScrollPane;
	private JScrollPane alternateScrollPane;
	private MedicineDescriptorLookupTableModel primaryTableModel;
	private MedicineDescriptorLookupTableModel alternateTableModel;
	private JPanel primaryPanel;
	private JPanel alternatePanel;
	private JXLayer< JComponent > primaryLayer;
	private JXLayer< JComponent > alternateLayer;

	private JXPanel northPanel;
	private JScrollPane warningScroll;

	private InteractionNode node;
	private ValidationResultComponent validationComponent;
	private InfoCollapsiblePanel infoPane;
	private InfoComponent infoComponent;
	private JComboBox alternateProviderCombo;
	private JPopupMenu sourcePopup;
	private JXPanel southPanel;
	private JTextPane disclaimerField;
	private JPanel mainPanel;
	private MedicineDescriptorLookupViewModel viewModel;
	private JXBusyLabel parentBusyLabel;
	private JXBusyLabel alternateBusyLabel;
	private JPanel searchPanel;
	private JTextField searchField;
	private BindingGroup bindings;
	private ImageIcon[] icons;

	private ObservableComboboxModel< AlternateMedicineProvider > alternateProviderComboBoxModel;

	/**
	 * Kept registered only on the current view model, because setupBinding moves it on every
	 * change. It turns that model's events into view updates: the active table, the info pane
	 * item, the validation messages and the provider name.
	 */
	PropertyChangeListener viewModelListener = new PropertyChangeListener() {
		@Override
		public void propertyChange( PropertyChangeEvent evt ) {
			String propertyName = evt.getPropertyName();

			if ( "primarySelected".equals( propertyName ) ) //$NON-NLS-1$
				configureTables( (Boolean) evt.getNewValue() );
			else if ( "selectedPrimaryMedicineDescriptor".equals( propertyName ) ) //$NON-NLS-1$
			{
				// infoComponent is set only when a plugin supplied one; without it, the selection
				// is not shown in the info pane. A cleared selection passes null to addItem.
				if ( infoComponent != null ) {
					AbstractMedicineDescriptorViewModel itemViewModel =
					    viewModel.getSelectedPrimaryMedicineDescriptor();
					infoComponent
					    .addItem( itemViewModel == null ? null
					        : itemViewModel.getModel() );
				}
			} else if ( "validationResult".equals( propertyName ) ) //$NON-NLS-1$
				setValidationResult( (ValidationResult) evt.getNewValue() );
			else if ( "alternateMedicineProvidersSet".equals( evt //$NON-NLS-1$
			    .getPropertyName() ) ) {
				// Once the providers are set, the text of the combo's current item is written to
				// the model as the provider name.
				viewModel.setMedicineProviderName( alternateProviderCombo
				    .getSelectedItem().toString() );
			}
		}
	};

	/**
	 * Order matters. The south panel creates infoPane before loadPluginContent fills it.
	 * searchField and both tables exist before initKeyboardActions and setupBinding wire them up.
	 */
	private void initialize() {
		setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
		setLayout( new BorderLayout( 0, 0 ) );
		add( getNorthPanel(), BorderLayout.NORTH );
		add( getCenterPanel(), BorderLayout.CENTER );
		JXPanel southPanel = getSouthPanel();

		add( southPanel, BorderLayout.SOUTH );
		loadIcons();
		loadPluginContent();
		initKeyboardActions();
		setupBinding();
		setPreferredSize( new Dimension( 622, 492 ) );
	}

	/**
	 * Wires view model changes, table selections and mouse clicks to the view model, then the bean
	 * bindings. It runs before setViewModel fires its first change, so every listener here sees
	 * that change.
	 */
	private void setupBinding() {
		addPropertyChangeListener( new PropertyChangeListener() {
			@Override
			public void propertyChange( PropertyChangeEvent evt ) {
				if ( PROPERTYNAME_VIEW_MODEL.equals( evt.getPropertyName() ) ) {

					// Each table model and its overlay UI are pointed at the matching list loader,
					// or at null when the view model is cleared.
					ListLoaderViewModel primaryList =
					    viewModel == null ? null
					        : viewModel.getPrimaryListLoaderViewModel();
					primaryTableModel.setViewModel( primaryList );
					primaryLayer.setUI( new ListOverlayUI< AbstractMedicineDescriptorViewModel >(
					    primaryList ) );
					ListLoaderViewModel alternateList =
					    viewModel == null ? null
					        : viewModel.getAlternateListLoaderViewModel();
					alternateTableModel.setViewModel( alternateList );
					alternateLayer.setUI( new ListOverlayUI< AbstractMedicineDescriptorViewModel >(
					    alternateList ) );

					// The shared listener is moved from the old model to the new one, so events
					// from a replaced model no longer reach this view.
					if ( evt.getOldValue() != null )
						( (MedicineDescriptorLookupViewModel) evt.getOldValue() )
						    .removePropertyChangeListener( viewModelListener );

					if ( viewModel != null ) {
						viewModel.addPropertyChangeListener( viewModelListener );
						// Applied at once because no primarySelected event has come from the new
						// model yet.
						configureTables( viewModel.isPrimarySelected() );
					}

				}

			}
		} );

		primaryTable.getSelectionModel().addListSelectionListener(
		    new ListSelectionListener() {
			    @Override
			    public void valueChanged( ListSelectionEvent e ) {
				    // Only the settled selection is passed on. The view row is converted to a
				    // model row before the entry lookup, and no selection sends null to the view
				    // model.
				    if ( !e.getValueIsAdjusting() ) {
					    int rowIdx =
					        primaryTable.getSelectedRow() < 0 ? -1
					            : primaryTable.convertRowIndexToModel( primaryTable.getSelectedRow() );
					    viewModel
					        .setSelectedPrimaryMedicineDescriptor( rowIdx < 0 ? null
					            : primaryTableModel.getEntryAt( rowIdx ) );
				    }
			    }
		    } );

		// Clicking the primary table makes it the active list if the alternates were active.
		primaryTable.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				if ( !viewModel.isPrimarySelected() )
					viewModel.switchList();
			}
		} );
		alternatesTable.getSelectionModel().addListSelectionListener(
		    new ListSelectionListener() {
			    @Override
			    public void valueChanged( ListSelectionEvent e ) {
				    if ( !e.getValueIsAdjusting() ) {
					    int rowIdx =
					        alternatesTable.getSelectedRow() < 0 ? -1
					            : alternatesTable.convertRowIndexToModel( alternatesTable.getSelectedRow() );
					    viewModel
					        .setSelectedAlternateMedicineDescriptor( rowIdx < 0 ? null
					            : alternateTableModel.getEntryAt( rowIdx ) );
				    }
			    }
		    } );

		// A click records the selected alternate and makes the alternates active. A double click
		// also calls switchOrSelect. Clicks are ignored while the table is empty.
		alternatesTable.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				if ( alternatesTable.getRowCount() > 0 ) {
					int rowIdx =
					    alternatesTable.getSelectedRow() < 0 ? -1
					        : alternatesTable.convertRowIndexToModel( alternatesTable.getSelectedRow() );
					viewModel
					    .setSelectedAlternateMedicineDescriptor( rowIdx < 0 ? null
					        : alternateTableModel.getEntryAt( rowIdx ) );
					if ( viewModel.isPrimarySelected() )
						viewModel.switchList();
					if ( e.getClickCount() > 1 )
						viewModel.switchOrSelect();
				}
			}
		} );

		initDataBindings();
	}

	/**
	 * Each table sits in a scroll pane wrapped by a JXLayer whose glass pane holds a centred
	 * "Loading..." busy label. The glass panes start hidden and are later shown and hidden by the
	 * loading bindings in initDataBindings.
	 */
	private JPanel getCenterPanel() {
		mainPanel = new JPanel();

		primaryPanel = new JPanel();
		primaryTableModel = new MedicineDescriptorLookupTableModel();
		primaryTable = new ScriptingTable();
		primaryScrollPane = new JScrollPane();
		primaryScrollPane.setViewportView( primaryTable );
		primaryPanel.setLayout( new GridLayout( 1, 1, 0, 0 ) );
		primaryLayer = new JXLayer< JComponent >( primaryScrollPane );
		primaryLayer.getGlassPane().setVisible( false );

		primaryPanel.add( primaryLayer );
		primaryLayer.getGlassPane().setLayout( new GridLayout( 1, 1, 0, 0 ) );

		parentBusyLabel = new JXBusyLabel();
		parentBusyLabel.setText( "Loading..." );
		parentBusyLabel.setHorizontalAlignment( SwingConstants.CENTER );
		primaryLayer.getGlassPane().add( parentBusyLabel );

		alternatePanel = new JPanel();
		alternateTableModel = new MedicineDescriptorLookupTableModel();
		alternatesTable = new ScriptingTable();
		alternateScrollPane = new JScrollPane();
		alternateScrollPane.setViewportView( alternatesTable );

		alternatePanel.setLayout( new GridLayout( 1, 1, 0, 0 ) );

		alternateLayer = new JXLayer< JComponent >( alternateScrollPane );
		alternateLayer.getGlassPane().setVisible( false );
		// The alternate overlay starts with a UI that has no list loader, until setupBinding
		// replaces it. The primary overlay gets its UI only there.
		alternateLayer.setUI( new ListOverlayUI<>() );

		alternatePanel.add( alternateLayer );
		alternateLayer.getGlassPane().setLayout( new GridLayout( 1, 1, 0, 0 ) );

		alternateBusyLabel = new JXBusyLabel();
		alternateBusyLabel.setText( "Loading..." );
		alternateBusyLabel.setHorizontalAlignment( SwingConstants.CENTER );
		alternateLayer.getGlassPane().add( alternateBusyLabel );

		// Two growing columns, each at least 250 px, with a gap column between them. The third row
		// is at least 200 px and grows; both tables are placed in that row.
		mainPanel.setLayout( new FormLayout(
		    new ColumnSpec[] { ColumnSpec.decode( "max(250px;default):grow" ), //$NON-NLS-1$
		        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
		        ColumnSpec.decode( "max(250px;default):grow" ), //$NON-NLS-1$
		                                      },
		    new RowSpec[] { FormFactory.DEFAULT_ROWSPEC,
		        FormFactory.RELATED_GAP_ROWSPEC,
		        RowSpec.decode( "max(200px;default):grow" ), //$NON-NLS-1$
		                    } ) );

		mainPanel.add( primaryPanel, "1, 3, fill, fill" );

		mainPanel.add( alternatePanel, "3, 3, fill, fill" );
		// Models are set here. Column lookups inside initMedicinesTable depend on the model's
		// columns, so the model must be set first.
		initMedicinesTable( primaryTable, primaryTableModel );
		initMedicinesTable( alternatesTable, alternateTableModel );
		return mainPanel;
	}


	/**
	 * The first four names are table actions the search field forwards. The last four are this
	 * panel's own actions, put in both tables' action maps so DelegateAction finds them in
	 * whichever table is active.
	 */
	private void initKeyboardActions() {
		createDelegateAction( "selectNextRow", KeyEvent.VK_DOWN );
		createDelegateAction( "selectPreviousRow", KeyEvent.VK_UP );
		createDelegateAction( "scrollDownChangeSelection", KeyEvent.VK_PAGE_DOWN );
		createDelegateAction( "scrollUpChangeSelection", KeyEvent.VK_PAGE_UP );
		createDelegateAction( "enterAction", KeyEvent.VK_ENTER ); //$NON-NLS-1$
		createDelegateAction( "switchAction", KeyEvent.VK_TAB ); //$NON-NLS-1$
		createDelegateAction( "rightAction", KeyEvent.VK_RIGHT ); //$NON-NLS-1$
		createDelegateAction( "leftAction", KeyEvent.VK_LEFT ); //$NON-NLS-1$
		ActionMap actionMap = primaryTable.getActionMap();
		actionMap.put( "switchAction", switchAction ); //$NON-NLS-1$
		actionMap.put( "enterAction", enterAction ); //$NON-NLS-1$
		actionMap.put( "rightAction", rightAction ); //$NON-NLS-1$
		actionMap.put( "leftAction", leftAction ); //$NON-NLS-1$
		ActionMap actionMap1 = alternatesTable.getActionMap();
		actionMap1.put( "switchAction", switchAction ); //$NON-NLS-1$
		actionMap1.put( "enterAction", enterAction ); //$NON-NLS-1$
		actionMap1.put( "leftAction", leftAction ); //$NON-NLS-1$
		actionMap1.put( "rightAction", rightAction ); //$NON-NLS-1$
	}

	/**
	 * Uses only WHEN_FOCUSED bindings with no modifiers, so these keys act only while the search
	 * field has focus, and a modified stroke such as Shift+Down is not bound here.
	 */
	private void createDelegateAction( String action, int keyEvent ) {
		Action pane = new DelegateAction( action );
		searchField
		    .getInputMap( JComponent.WHEN_FOCUSED )
		    .put( KeyStroke.getKeyStroke( keyEvent, 0 ),
		        action );
		searchField.getActionMap().put( action, pane );
	}

	/**
	 * Splits the markers image resource into sub-images and wraps each one in an ImageIcon. If
	 * reading fails, the exception is logged and icons keeps its previous value.
	 */
	private void loadIcons() {
		try {
			BufferedImage[] subImages =
			    ImageUtils
			        .getSubImages(
			            GaldaFen.getInstance()
			                .getClass()
			                .getResourceAsStream(
			                    "images/markers.png" ),
			            13, 16, 16, "png" ); //$NON-NLS-1$
			icons = new ImageIcon[subImages.length];

			for ( int i = 0; i < icons.length; i++ )
				icons[i] = new ImageIcon( subImages[i] );
		} catch ( IOException e ) {
			LogUtils.logException( e );
		}
	}

	/**
	 * Both tables get single selection, no header, no grid and no focus. Keyboard control reaches
	 * them only through the search field delegates.
	 */
	private void initMedicinesTable(
	    ScriptingTable table, MedicineDescriptorLookupTableModel model ) {

		table.setModel( model );

		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		table.setTableHeader( null );
		table.setShowGrid( false, false );
		table.setVerifyInputWhenFocusTarget( false );
		table.setFocusable( false );
		// Preferred widths of 200 and 1 favour the text column over the icon column.
		table.getColumnModel().getColumn( 0 ).setPreferredWidth( 200 );
		table.getColumnModel().getColumn( 1 ).setPreferredWidth( 1 );

		addRenderers( table );
		addHighLighters( table, model );
		addFilters( table, model );
	}

	/**
	 * Column 1 gets the icon renderer. The listener reloads iconProviders on every view model
	 * change; because each table adds its own listener, the providers are resolved once per table
	 * per change.
	 */
	private void addRenderers( JXTable table ) {
		table.getColumnModel()
		    .getColumn( 1 )
		    .setCellRenderer( new IconPanelCellRenderer( table ) );
		addPropertyChangeListener( new PropertyChangeListener() {
			@Override
			public void propertyChange( PropertyChangeEvent evt ) {
				if ( PROPERTYNAME_VIEW_MODEL.equals( evt.getPropertyName() ) ) {
					loadIconProviders();
				}
			}
		} );
	}


	/**
	 * Lazily builds the search field above a row holding a "show" label and the provider combo.
	 * searchField is created only here, so this must run before the keyboard actions and data
	 * bindings use it.
	 */
	private JPanel getNorthPanel() {
		if ( northPanel == null ) {

			northPanel = new JXPanel( new BorderLayout() );
			( (BorderLayout) northPanel.getLayout() ).setVgap( 1 );

			JPanel comboPanel = new JPanel();
			comboPanel.setPreferredSize( new Dimension( 304, 20 ) );
			comboPanel.setLayout( new FlowLayout( FlowLayout.LEADING, 2, 0 ) );
			JLabel showLabel = new JLabel( "show" ); //$NON-NLS-1$
			showLabel.setForeground( LABEL_COLOR );
			comboPanel.add( showLabel, BorderLayout.WEST );
			alternateProviderComboBoxModel =
			    new ObservableComboboxModel<>();

			alternateProviderCombo = new JComboBox<>();
			alternateProviderCombo.setModel( alternateProviderComboBoxModel );
			alternateProviderCombo.setFocusable( false );
			// The prototype value fixes the combo's width, whatever the provider names are.
			alternateProviderCombo.setPrototypeDisplayValue( "MMMMMMMM" ); //$NON-NLS-1$
			searchPanel = new JPanel();
			northPanel.add( searchPanel, BorderLayout.NORTH );
			searchPanel.setLayout( new BorderLayout( 0, 0 ) );
			searchField = new JTextField();
			// Typed text passes through UppercaseDocument before the filter binding reads it.
			searchField.setDocument( new UppercaseDocument() );
			searchField.putClientProperty( "selectOnFocus", Boolean.FALSE ); //$NON-NLS-1$
			searchPanel.add( searchField, BorderLayout.CENTER );
			// With focus traversal keys disabled, Tab reaches the field's input map and so
			// triggers switchAction.
			searchField.setFocusTraversalKeysEnabled( false );
			comboPanel.add( alternateProviderCombo, BorderLayout.CENTER );
			northPanel.add( comboPanel, BorderLayout.CENTER );
		}
		return northPanel;
	}

	private void addFilters( JXTable table,
	    MedicineDescriptorLookupTableModel model ) {
		// rows are currently not filtered
	}


	/**
	 * Stacks the info pane, the validation area and the disclaimer vertically. The BoxLayout set
	 * next replaces the BorderLayout passed to the constructor.
	 */
	private JXPanel getSouthPanel() {
		if ( southPanel == null ) {
			southPanel = new JXPanel( new BorderLayout( 1, 1 ) );
			southPanel.setLayout( new BoxLayout( southPanel, BoxLayout.PAGE_AXIS ) );
			southPanel.add( getInfoPane() );
			southPanel.add( getWarningPanel() );
			southPanel.add( getDisclaimerField() );
		}
		return southPanel;
	}

	/**
	 * Read-only, non-focusable HTML pane in the italic label font, with no text set here.
	 */
	private JTextPane getDisclaimerField() {
		if ( disclaimerField == null ) {
			disclaimerField = new JTextPane();
			disclaimerField
			    .setEditable( false );

			disclaimerField
			    .setFocusable( false );
			disclaimerField
			    .setContentType( "text/html" ); //$NON-NLS-1$
			disclaimerField
			    .setBorder( null );
			disclaimerField
			    .setFont( UIManager.getFont( "Label.font" ).deriveFont( Font.ITALIC ) ); //$NON-NLS-1$

		}
		return disclaimerField;
	}

	/**
	 * Scrolls the validation messages inside a 55 px preferred height, so a long result does not
	 * push the tables aside.
	 */
	private JScrollPane getWarningPanel() {
		if ( warningScroll == null ) {
			warningScroll = new JScrollPane();
			warningScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
			warningScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
			warningScroll.setViewportView( getValidationComponent() );
			warningScroll.setMinimumSize( new Dimension( 200, 20 ) );
			warningScroll.setPreferredSize( new Dimension( 200, 55 ) );
			warningScroll.setBorder( null );
		}
		return warningScroll;
	}

	private ValidationResultComponent getValidationComponent() {
		if ( validationComponent == null )
			validationComponent = new ValidationResultComponent();
		return validationComponent;
	}

	/**
	 * Styles both tables for the active side. When the alternates become active with rows but no
	 * selection, it also picks an initial row.
	 */
	private void configureTables( boolean primrsarySelected ) {
		configureTableSelection( primaryScrollPane, primaryTable,
		    primrsarySelected );
		configureTableSelection( alternateScrollPane, alternatesTable,
		    !primrsarySelected );
		JXTable selectedTable = primrsarySelected ? primaryTable : alternatesTable;
		// only the alternates table gets an initial selection
		if ( selectedTable.getRowCount() > 0
		    && selectedTable.getSelectedRow() < 0 && !primrsarySelected ) {
			int row = 0;
			AlternateMedicineProvider provider =
			    viewModel.getSelectedAlternateMedicineProvider();
			// With override allowed and requested by the provider, row 0 is skipped and the first
			// selectable row from 1 on is chosen. For entries flagged not selectable, not
			// selectable, selectable, that gives row 2. If no row from 1 on is selectable, row 0
			// is used.
			if ( viewModel.isAllowOverideSelection()
			    && provider != null
			    && provider.isOverideSelection() ) {

				row = 1;
				while ( row < alternateTableModel.getRowCount() ) {
					if ( alternateTableModel.getEntryAt( row ).isSelectable() )
						break;
					row++;
				}
				if ( row >= alternateTableModel.getRowCount() )
					row = 0;

			}
			// In single-selection mode, the default list selection model keeps only the second
			// index, so this selects row.
			selectedTable.getSelectionModel().setSelectionInterval( 0, row );
		}

	}

	/**
	 * The active table gets the strong border and highlight colours. The inactive one keeps a
	 * visible but lighter selection, so the user still sees both choices.
	 */
	private static void configureTableSelection( JScrollPane scrollPane,
	    JXTable table, boolean acitveTable ) {
		scrollPane.setBorder(
		    acitveTable ? SELECTED_BORDER : DESELECTED_BORDER );
		table.setSelectionBackground( acitveTable ? SELECTED_BACKGROUND
		    : DESELECTED_BACKGROUND );
		table.setSelectionForeground( acitveTable ? SELECTED_FOREGROUND
		    : DESELECTED_FOREGROUND );
	}

	/**
	 * Called by viewModelListener for validationResult events.
	 */
	void setValidationResult( ValidationResult validationResult ) {
		getValidationComponent().setValidationResult( validationResult );
	}

	/**
	 * Collapses upward above the validation area. loadPluginPromotionalContent fills it, and the
	 * primary selection is fed to it as items.
	 */
	protected InfoCollapsiblePanel getInfoPane() {
		if ( infoPane == null ) {
			infoPane =
			    new InfoCollapsiblePanel( JXCollapsiblePane.Direction.UP );
			infoPane.setBorder( BorderFactory.createEmptyBorder() );
		}
		return infoPane;
	}

	/**
	 * A failure while reading plugin extensions is shown to the user instead of ending initialize.
	 */
	private void loadPluginContent() {
		final PluginManager pluginManager =
		    GaldaFen.getInstance().getPluginManager();
		try {

			loadPluginPromotionalContent( pluginManager );
		} catch ( Exception e ) {
			Application.showException( this, e );
		}

	}


	/**
	 * Puts the first horizontal info content component offered by the
	 * plugins into the info pane.
	 *
	 * @param pluginManager
	 * @throws Exception
	 */
	private void loadPluginPromotionalContent(
	    final PluginManager pluginManager ) throws Exception {
		PluginHelper helper = new PluginHelper( pluginManager );
		Collection< Extension > infoContentExtensions =
		    helper.getAvailableExtensions( GALDAFEN_PLUGIN_CORE, INFOCONTENT );

		for ( Extension extension : infoContentExtensions ) {
			String orientation =
			    helper.getStringParameter( extension, ORIENTATION );
			if ( !HORIZONTAL.equals( orientation ) )
				continue;
			// Only horizontal extensions are tried. The first that yields a non-null InfoComponent
			// is placed and the search stops; infoPane must already exist, which initialize
			// ensures.
			infoComponent =
			    (InfoComponent)
			        helper.getInstanceParameter( extension, CLASS_PROPERTY );

			if ( infoComponent != null ) {
				infoPane.setInfoComponent( infoComponent );
				break;
			}
		}

	}

	/**
	 * initialize() runs on the first change of view model and builds all panels, actions and
	 * bindings. The property change is fired after initialize so that the listeners registered
	 * there receive the new model.
	 */
	public void setViewModel( MedicineDescriptorLookupViewModel viewModel ) {
		// An equal model is ignored, so setting the same model again neither rebuilds nor fires.
		if ( !Utils.equals( this.viewModel, viewModel ) ) {
			MedicineDescriptorLookupViewModel oldValue = this.viewModel;
			this.viewModel = viewModel;
			// primaryTable serves as the built-once flag, because it is null only before
			// initialize.
			if ( primaryTable == null )
				initialize();
			firePropertyChange( PROPERTYNAME_VIEW_MODEL, oldValue, viewModel );
		}
	}

	/**
	 * @return the viewModel
	 */
	public MedicineDescriptorLookupViewModel getViewModel() {
		return viewModel;
	}


	/**
	 * Bindings through the "viewModel" path on this panel follow later model changes. These are
	 * the search text to and from the filter, primarySelected, the loading flags to glass pane
	 * visibility (showing the busy labels), and the provider list to the combo model's items.
	 */
	protected void initDataBindings() {

		org.jdesktop.beansbinding.Property filterProp =
		    BeanProperty.create( "viewModel.filter" );
		org.jdesktop.beansbinding.Property searchVal =
		    BeanProperty.create( "text" );
		Binding searchFieldBinding =
		    Bindings.createAutoBinding( UpdateStrategy.READ_WRITE, this,
		        filterProp,
		        searchField, searchVal );
		searchFieldBinding.bind();
		org.jdesktop.beansbinding.Property primarySelectedProp =
		    BeanProperty.create( "viewModel.primarySelected" );
		org.jdesktop.beansbinding.Property allProp =
		    BeanProperty.create( "primarySelected" );
		Binding allBinding =
		    Bindings.createAutoBinding( UpdateStrategy.READ, this,
		        primarySelectedProp, this, allProp );
		allBinding.bind();
		org.jdesktop.beansbinding.Property primaryLoadingProp =
		    BeanProperty.create( "viewModel.primaryListLoaderViewModel.loading" );
		org.jdesktop.beansbinding.Property glpassVisible =
		    BeanProperty.create( "visible" );
		Binding primaryLoadingBinding =
		    Bindings.createAutoBinding( UpdateStrategy.READ, this,
		        primaryLoadingProp,
		        primaryLayer.getGlassPane(), glpassVisible );
		primaryLoadingBinding.bind();

		org.jdesktop.beansbinding.Property alternateLoadingProp =
		    BeanProperty.create( "viewModel.alternateListLoaderViewModel.loading" );
		org.jdesktop.beansbinding.Property glpassVisible2 =
		    BeanProperty.create( "visible" );
		Binding alternateloadingBinding =
		    Bindings.createAutoBinding( UpdateStrategy.READ, this,
		        alternateLoadingProp,
		        alternateLayer.getGlassPane(), glpassVisible2 );
		alternateloadingBinding.bind();

		org.jdesktop.beansbinding.Property alternateProvidersProperty =
		    BeanProperty.create( "viewModel.alternateMedicineProviders" );
		org.jdesktop.beansbinding.Property itemsProperty =
		    BeanProperty.create( "items" );
		Binding alternateproviderBinding =
		    Bindings.createAutoBinding( UpdateStrategy.READ, this,
		        alternateProvidersProperty,
		        alternateProviderComboBoxModel, itemsProperty );
		alternateproviderBinding.bind();

		// The last two bindings target the current viewModel object and its provider list directly
		// rather than a path. They stay tied to the model present when initialize ran, which must
		// be non-null here.
		BindingGroup bindingGroup = new BindingGroup();
		List< ? > list =
		    viewModel.getAlternateProviderList().getObservableList();
		JComboBoxBinding jComboBoxBinding =
		    SwingBindings.createJComboBoxBinding( UpdateStrategy.READ_WRITE,
		        list, alternateProviderCombo );
		jComboBoxBinding.bind();
		bindingGroup.addBinding( jComboBoxBinding );

		Binding selectedProviderBinding =
		    Bindings.createAutoBinding( UpdateStrategy.READ_WRITE,
		        alternateProviderCombo,
		        BeanProperty.create( "selectedItem" ), viewModel,
		        BeanProperty.create( "medicineProviderName" ) );
		bindingGroup.addBinding( selectedProviderBinding );
		( bindingGroup ).bind();

	}

	/**
	 * Resolves every MedicineDescriptorIconProvider from the application's object container into
	 * an array. On failure the exception is logged and the previous array is kept.
	 */
	private void loadIconProviders() {
		try {
			final List< MedicineDescriptorIconProvider > medicineDescriptorIconProviders =
			    IteratorUtils.toList( Application.getInstance()
			        .getManager( IObjectContainer.class )
			        .resolveAll( MedicineDescriptorIconProvider.class )
			        .iterator() );
			iconProviders =
			    medicineDescriptorIconProviders.toArray(
			        new MedicineDescriptorIconProvider[medicineDescriptorIconProviders
			            .size()] );
		} catch ( Exception e ) {
			LogUtils.logException( e );
		}
	}
}
