/*
 * Builds a toolbar of edit and format controls (copy, paste, cut, bold, italic, underline, clear,
 * font family, font size, colour) and keeps them in step with the text panes it is attached to.
 * Each pane handed to setPanes gets its own caret listener, which reads the style of the character
 * before the caret and pushes it into the shared combos, toggle buttons and colour action. Going
 * the other way, closing a combo popup runs a StyledEditorKit font action built from the chosen
 * value. initialize must run before setPanes, because the listener writes into the fields it
 * creates.
 */
package za.co.galdafen.oaf.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import za.co.galdafen.oaf.actions.EditCopyAction;
import za.co.galdafen.oaf.actions.EditCutAction;
import za.co.galdafen.oaf.actions.EditPasteAction;
import za.co.galdafen.oaf.actions.FormatBoldAction;
import za.co.galdafen.oaf.actions.FormatClear;
import za.co.galdafen.oaf.actions.FormatColorAction;
import za.co.galdafen.oaf.actions.FormatItalicAction;
import za.co.galdafen.oaf.actions.FormatUnderlineAction;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public class FormatterToolsPanel extends JPanel {

	private FormatColorAction colorChooserAction;
	private JComboBox fontFamilyCombo;
	private JComboBox fontSizeCombo;
	private JToggleButton boldButton;
	private JToggleButton italicButton;
	private JToggleButton underLineButton;

	private class FormatterCaretListener implements CaretListener {

		@Override
		public void caretUpdate(CaretEvent event) {
			// Events from any source other than a JTextPane are ignored.
			if (event.getSource() instanceof JTextPane) {
				JTextPane source = (JTextPane) event.getSource();
				int caretPosition = source.getCaretPosition();
				// Reads the character left of the caret, so the controls show the style just
				// typed. For example, a caret at 5 reads element 4. At position 0 there is no such
				// character, so element 0 is used.
				if (caretPosition > 0)
					caretPosition--;
				StyledDocument document = (StyledDocument) source.getDocument();
				AttributeSet attributes = document.getCharacterElement(caretPosition).getAttributes();
				Font font = document.getFont(attributes);
				fontFamilyCombo.setSelectedItem(font.getFamily());
				// getSize is autoboxed to Integer to match the combo's items. A size outside the
				// list, such as 13, leaves the uneditable combo's selection unchanged.
				fontSizeCombo.setSelectedItem(font.getSize());
				boldButton.setSelected(font.isBold());
				italicButton.setSelected(font.isItalic());
				// The Underline attribute may be absent from the set, so conversion is left to
				// SQLUtils.fieldToBoolean.
				underLineButton.setSelected(SQLUtils.fieldToBoolean(attributes.getAttribute(StyleConstants.Underline)));
				colorChooserAction.setColor((Color) attributes.getAttribute(StyleConstants.Foreground));
			}
		}
	}

	public FormatterToolsPanel() {
		super();
		initialize();
	}

	/**
	 * Panes are wired only after initialize has created the controls the listener updates.
	 */
	public FormatterToolsPanel(JTextPane... panes) {
		super();
		initialize();
		setPanes(panes);
	}

	/**
	 * Final, so a subclass cannot override a method the constructor calls. Every call adds a fresh
	 * listener, so passing the same pane twice makes it update the controls twice per caret move.
	 */
	public final void setPanes(JTextPane... panes) {
		for (JTextPane pane : panes)
			pane.addCaretListener(new FormatterCaretListener());
	}

	private void initialize() {
		setOpaque(true);
		this.setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.LINE_AXIS));
		this.setBackground(UIManager.getColor("ToolBar.background"));

		JToolBar bar = new JToolBar();
		bar.add(new EditCopyAction());
		bar.add(new EditPasteAction());
		bar.add(new EditCutAction());
		bar.addSeparator();
		FormatBoldAction action = new FormatBoldAction();
		// The text is cleared so the action's name does not show on the button. Making it
		// non-focusable keeps focus on the text pane, which the styled actions act on.
		bar.add(boldButton = new JToggleButton(action));
		boldButton.setText("");
		boldButton.setFocusable(false);
		bar.add(italicButton = new JToggleButton(new FormatItalicAction()));
		italicButton.setFocusable(false);
		italicButton.setText("");
		bar.add(underLineButton = new JToggleButton(new FormatUnderlineAction()));
		underLineButton.setFocusable(false);
		underLineButton.setText("");
		bar.add(new FormatClear("Clear"));
		bar.addSeparator();
		bar.add(getFontFamilyCombo());
		bar.add(getFontSizeCombo());
		// bar.add returns the button it created for the action, which is handed back so the action
		// can update it.
		JButton colorButton = bar.add(colorChooserAction = new FormatColorAction());
		colorButton.setFocusable(false);
		colorChooserAction.setButton(colorButton);
		bar.addSeparator();
		bar.setFloatable(false);
		bar.setFocusable(false);
		bar.setBorderPainted(false);
		// Wrapping the bar in a left-aligned FlowLayout with no gaps keeps it at its preferred
		// size, instead of letting the BoxLayout stretch it.
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.setOpaque(false);
		panel.add(bar);
		add(panel);
	}

	/**
	 * Shared by all instances and filled once, on the first combo built.
	 */
	private static String[] allFontStrings;

	private JComboBox getFontFamilyCombo() {
		if (allFontStrings == null) {
			allFontStrings = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			List list = new ArrayList();
			for (String s : allFontStrings)
				if (!s.startsWith("W") && !s.startsWith("Symb"))
					list.add(s);
			allFontStrings = (String[]) list.toArray(new String[list.size()]);
		}
		// Each panel gets its own combo over the shared array.
		fontFamilyCombo = new JComboBox(allFontStrings);
		fontFamilyCombo.setFocusable(false);
		fontFamilyCombo.setSelectedItem("Dialog");
		fontFamilyCombo.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
				// Applies the family whenever the popup closes, even when the selection is
				// unchanged.
				StyledEditorKit.FontFamilyAction action = new StyledEditorKit.FontFamilyAction("",
						(String) fontFamilyCombo.getSelectedItem());
				// 1001 is ActionEvent.ACTION_PERFORMED. The event source is not the editor, so the
				// action uses the family given to its constructor, not the command string, and
				// applies it to the focused or last focused text pane.
				action.actionPerformed(new ActionEvent(this, 1001, (String) action.getValue("ActionCommandKey")));
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent event) {
			}
		});
		return fontFamilyCombo;
	}

	private JComboBox getFontSizeCombo() {
		// The fixed set of point sizes offered, 8 to 40.
		Integer[] integers = new Integer[] { new Integer(8), new Integer(9), new Integer(10), new Integer(11),
				new Integer(12), new Integer(14), new Integer(16), new Integer(18), new Integer(20), new Integer(22),
				new Integer(26), new Integer(30), new Integer(36), new Integer(40), };
		fontSizeCombo = new JComboBox(integers);
		fontSizeCombo.setFocusable(false);
		// A fixed preferred width keeps the size combo narrow.
		fontSizeCombo.setPreferredSize(new Dimension(40, 24));
		fontSizeCombo.setSelectedItem(new Integer(10));
		fontSizeCombo.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
				// The size is passed both as the action name and, unboxed, as the size; a null
				// selection here would fail when unboxed.
				StyledEditorKit.FontSizeAction action = new StyledEditorKit.FontSizeAction(
						Utils.toNonNullString(fontSizeCombo.getSelectedItem()), (Integer) fontSizeCombo.getSelectedItem());
				action.actionPerformed(new ActionEvent(this, 1001, (String) action.getValue("ActionCommandKey")));
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent event) {
			}
		});
		return fontSizeCombo;
	}

}
