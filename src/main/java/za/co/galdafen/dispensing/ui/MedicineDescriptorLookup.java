/*
 * Attaches a medicine search popup to a text editor. A printable key or the down arrow in the
 * editor clears the filter and opens a modal dialog holding a MedicineDescriptorLookupPanel. Until
 * that dialog takes focus, TypeAheadFixer swallows the editor's keystrokes and then replays them
 * to the new focus owner. Document edits update the view model's filter and reopen the popup
 * unless the text already matches the selection. Choosing a selectable descriptor writes its
 * description back to the editor and disposes the dialog, and disposal clears popup so that the
 * next opening builds a fresh one.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.commons.collections.IteratorUtils;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.AlternateMedicineProvider;
import za.co.galdafen.dispensing.MedicineDescriptorExtrasProvider;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.PreferredDrugProvider;
import za.co.galdafen.utils.Utils;

public class MedicineDescriptorLookup {

	/**
	 * Escape disposes the dialog, and dispose removes that key binding again.
	 */
	private static final class PopupDialog extends JDialog {

		public PopupDialog(final Window window) {
			super(window);
			this.getRootPane().registerKeyboardAction(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					PopupDialog.this.dispose();
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		}

		@Override
		public void dispose() {
			this.getRootPane().unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			super.dispose();
		}

	}

	/**
	 * Buffers keystrokes typed into the editor until focus moves to the popup,
	 * then replays them to the new focus owner.
	 */
	private final class TypeAheadFixer implements KeyEventDispatcher {
		/**
		 * Keystrokes held back while collect is true, kept in arrival order and removed as they
		 * are replayed.
		 */
		ArrayList<KeyEvent> events = new ArrayList<KeyEvent>();

		public TypeAheadFixer() {
			// Fires on the next permanent focus owner change, such as the popup taking focus. It
			// then stops collecting, redispatches every buffered event and unregisters both itself
			// and the dispatcher, so each instance is used once.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", new PropertyChangeListener() {

				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					collect = false;
					for (Iterator<KeyEvent> iterator = TypeAheadFixer.this.events.iterator(); iterator.hasNext();) {
						KeyEvent event = iterator.next();
						// Each copy keeps the original event's id, time, modifiers, key code and
						// character, but is retargeted at a component chosen by Utils.coallesce
						// from the current focus owner and the focus event's values.
						KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(new KeyEvent(
								(Component)Utils.coallesce(
										KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(),
										evt.getNewValue(),
										evt.getOldValue(),
										evt.getSource()),
								event.getID(),
								event.getWhen(),
								event.getModifiers(),
								event.getKeyCode(),
								event.getKeyChar()));
						iterator.remove();
					}
					KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(TypeAheadFixer.this);
					KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", this);
				}
			});
		}

		@Override
		public boolean dispatchKeyEvent(final KeyEvent e) {
			// Outside a popup opening, events pass through untouched.
			if (!collect) {
				return false;
			}
			// Only unmodified space or identifier characters coming from the editor are captured.
			// Returning true consumes them, so they reach the popup instead of the editor.
			if (e.getSource().equals(editor) &&
					(e.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != InputEvent.SHIFT_DOWN_MASK &&
					e.getModifiers() == 0 &&
					(Character.isSpaceChar(e.getKeyChar()) ||
					Character.isUnicodeIdentifierPart(e.getKeyChar())
					)) {
				this.events.add(e);
				return true;
			}
			return false;
		}

	}

	/**
	 * Ctrl, Alt and AltGr. Keystrokes using any of these are treated as shortcuts and never open
	 * the popup.
	 */
	private static int MODIFIER_MASK = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;

	final class Adapter extends KeyAdapter implements DocumentListener {

		private Adapter() {
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			if ((e.getModifiersEx() & MODIFIER_MASK) != 0) {
				return;
			}
			// quit if this event is not a character and not down arrow
			if (!((e.getKeyCode() == KeyEvent.VK_DOWN) || ((!Character.isISOControl(e.getKeyChar())) && Character.isDefined(e.getKeyChar())))) {
				return;
			}

			// A popup opening is already under way, so no second dispatcher is registered.
			if (collect) {
				return;
			}

			if (popup == null) {
				createPopup(editor);
			}

			// Clear the filter before opening; the buffered characters are then replayed into the
			// focused dialog.
			setFilter("");

			final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			final TypeAheadFixer dispatcher = new TypeAheadFixer();
			kfm.addKeyEventDispatcher(dispatcher);
			// Also drops the dispatcher as soon as the popup window gains focus, alongside the
			// focus listener's own removal.
			popup.addWindowListener(new WindowAdapter() {

				@Override
				public void windowGainedFocus(final WindowEvent e) {
					kfm.removeKeyEventDispatcher(dispatcher);
				}
			});
			// Set after the dispatcher is registered. The key that triggered the opening has
			// already been delivered, so only later keys are buffered.
			collect = true;

			deferredShowPopup();
		}

		protected void deferredShowPopup() {
			// Deferred to a later event so the key handler returns first; showing a modal dialog
			// blocks until it closes. The popup may have been disposed in the meantime, so it is
			// rebuilt when null.
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (popup == null) {
						createPopup(editor);
					}
					showPopup();
				}
			});
		}

		@Override
		public void insertUpdate(final DocumentEvent e) {
			checkAndPopup(true);
		}

		@Override
		public void removeUpdate(final DocumentEvent e) {
			checkAndPopup(true);
		}

		@Override
		public void changedUpdate(final DocumentEvent e) {
			checkAndPopup(true);
		}

		/**
		 * Reopen only for non-empty text that differs from the selected descriptor's description.
		 * Writing the selection into the editor also fires document events, and this check keeps
		 * that from reopening the popup.
		 */
		private void checkAndPopup(final boolean updateData) {
			if (updateData) {
				setFilter(editor.getText());
			}
			if (editor.getText().length() > 0 && (viewModel.getSelectedMedicineDescriptor() == null || !Utils.equals(viewModel.getSelectedMedicineDescriptor().getDescription(), editor.getText()))) {
				deferredShowPopup();
			}
		}

	}

	/**
	 * Shared by Adapter and TypeAheadFixer. It is true from the moment the popup starts opening
	 * until the focus owner changes.
	 */
	private boolean collect = false;
	private JTextComponent editor;
	private MedicineDescriptorLookupPanel popupPanel;

	/**
	 * Builds the lookup and then resolves the preferred drug, extras and alternate providers from
	 * the object container. If resolution fails, the exception is shown against the editor and the
	 * lookup is still returned without those providers.
	 */
	public static final MedicineDescriptorLookup create(final JTextComponent editor, final int xOffset, final Bill bill, final int coverType) {
		MedicineDescriptorLookup lookup = new MedicineDescriptorLookup(editor, xOffset, bill, coverType);
		try {
			IObjectContainer objectContainer = Application.getInstance().getManager(IObjectContainer.class);
			List<MedicineDescriptorExtrasProvider> extrasProviders = IteratorUtils.toList(objectContainer.resolveAll(MedicineDescriptorExtrasProvider.class).iterator());
			List<AlternateMedicineProvider> alternateProviders = IteratorUtils.toList(objectContainer.resolveAll(AlternateMedicineProvider.class).iterator());
			Collections.sort(alternateProviders, new Comparator<AlternateMedicineProvider>() {

				@Override
				public int compare(final AlternateMedicineProvider o1, final AlternateMedicineProvider o2) {
					// The comparison is negated, so higher-ranked alternate providers come first.
					return -Utils.compare(o1.getRanking(), o2.getRanking());
				}

			});
			lookup.viewModel.setPreferredDrugProvider(objectContainer.resolve(PreferredDrugProvider.class));
			lookup.viewModel.setExtrasProviders(extrasProviders);
			lookup.viewModel.setAlternateMedicineProviders(alternateProviders);
		} catch (Exception e) {
			Application.showException(editor, e);
		}
		return lookup;
	}

	private MedicineDescriptorLookupViewModel viewModel = new MedicineDescriptorLookupViewModel();

	private Adapter adapter;

	private JDialog popup;
	private static final Logger LOG = Logger.getLogger(MedicineDescriptorLookup.class.getName());
	private int xOffset;

	private MedicineDescriptorLookup(final JTextComponent editor, final int xOffset, final Bill bill, final int coverType) {
		this.viewModel = new MedicineDescriptorLookupViewModel();
		this.viewModel.setNode(Application.getInstance().getCurrentNode());
		// Only selectable entries complete the lookup; heading entries are ignored.
		this.viewModel.addPropertyChangeListener("selectedMedicineDescriptor", new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent e) {
				AbstractMedicineDescriptorViewModel medicineDescriptor = MedicineDescriptorLookup.this.viewModel.getSelectedMedicineDescriptor();
				if (medicineDescriptor != null && medicineDescriptor.isSelectable()) {
					editor.setText(medicineDescriptor.getDescription());
					hidePopup();
				}
			}
		});
		this.popupPanel = new MedicineDescriptorLookupPanel();
		this.popupPanel.setViewModel(this.viewModel);
		this.adapter = new Adapter();
		this.xOffset = xOffset;

		this.setEditor(editor);
		this.createPopup(editor);
	}

	/**
	 * The dialog is modal, owned by the editor's window and centred on the application frame.
	 * windowClosed, which dispose triggers, nulls popup, so callers check for null and create it
	 * again.
	 */
	public void createPopup(final JTextComponent editor) {
		Window applicationWindow = Application.getWindowForComponent(editor);
		popup = new PopupDialog(applicationWindow);
		popup.setTitle("Select a Medicine");
		popup.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		popup.setContentPane(popupPanel);
		popup.setModal(true);
		popup.pack();
		popup.setLocationRelativeTo(Application.getInstance().getApplicationFrame());
		popup.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(final WindowEvent e) {
				popup = null;
			}
		});
	}

	/**
	 * Registers the adapter as the editor's key listener and document listener.
	 */
	private void setEditor(final JTextComponent editor) {
		if (this.editor != editor) {
			if (this.editor != null) {
				editor.removeKeyListener(this.adapter);
			}
			this.editor = editor;
			if (editor != null) {
				this.editor.addKeyListener(this.adapter);
				this.editor.getDocument().addDocumentListener(this.adapter);
				// If the editor's document is replaced, the document listener is moved to the new
				// document so that filtering keeps working.
				this.editor.addPropertyChangeListener("document", new PropertyChangeListener() {

					@Override
					public void propertyChange(final PropertyChangeEvent e) {
						Document oldDoc = (Document)e.getOldValue();
						Document newDoc = (Document)e.getNewValue();
						if (oldDoc != null) {
							oldDoc.removeDocumentListener(MedicineDescriptorLookup.this.adapter);
						}
						newDoc.addDocumentListener(MedicineDescriptorLookup.this.adapter);
					}
				});
			}
		}
	}

	private void showPopup() {
		// Drops a deferred show once the editor has lost focus.
		if (this.editor == null || !this.editor.isFocusOwner()) {
			return;
		}

		if (this.popup != null && !this.popup.isVisible()) {
			// Sets the view model's primary selection flag before the dialog appears.
			this.viewModel.setPrimarySelected(true);
			this.popup.setLocationRelativeTo(Application.getInstance().getApplicationFrame());
			// The dialog is modal, so this call blocks until the dialog is disposed.
			this.popup.setVisible(true);
		}
	}

	void hidePopup() {
		if (this.popup != null) {
			this.popup.dispose();
		}
	}

	private boolean isPopupShowing() {
		return this.popupPanel.isVisible();
	}

	/**
	 * Returns null when nothing is selected, and also when the selected entry is a heading without
	 * a model.
	 */
	public MedicineDescriptor getSelectedMedcineDescriptor() {
		if (this.viewModel == null || this.viewModel.getSelectedMedicineDescriptor() == null) {
			return null;
		}
		return this.viewModel.getSelectedMedicineDescriptor().getModel();
	}

	public void setFilter(final String filter) {
		this.viewModel.setFilter(filter);
	}

	public void setAllowOverideSelection() {
		this.viewModel.setAllowOverideSelection();
	}

	public MedicineDescriptorLookupViewModel getViewModel() {
		return this.viewModel;
	}

}
