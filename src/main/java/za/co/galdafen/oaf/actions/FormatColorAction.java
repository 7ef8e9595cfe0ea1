/*
 * Applies a foreground colour to styled text through a popup colour chooser. Triggering the action
 * records the event and shows a popup, built once, below the source component. Set Colour stores
 * the chosen colour, replays the recorded event through a new ForegroundAction with that colour,
 * repaints the registered button and hides the popup; Cancel only hides it. The icon draws a strip
 * in the selected colour under its image, so it shows the last colour set.
 */
package za.co.galdafen.oaf.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.StyledEditorKit;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public class FormatColorAction extends StyledEditorKit.ForegroundAction {

    private JColorChooser colorChooser;
    private JPopupMenu popup;
    private JPanel panel;
    private Color selectedColor = Color.BLACK;
    /**
     * Kept because the Set Colour click arrives as a separate event, and the colour must go to the
     * component the popup was opened for.
     */
    private ActionEvent originatingEvent;
    private JButton button;

    /**
     * JToolBar Icon
     */
    private class ColorFormatterIcon implements Icon {

        private Image icon;

        public int getIconHeight() {
            return 16;
        }

        public int getIconWidth() {
            return 16;
        }

        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            // Ensure that there is a component
            if (c == null) {
                return;
            }
            
            Graphics2D g2d = (Graphics2D) g;
            // The image is loaded once, on first paint.
            if (icon == null) {
                icon = ((ImageIcon) Application.loadTinyIconResource("format-text-bold.png")).getImage(); //$NON-NLS-1$
            }

            // Centres the image in the left half of the component: for a 48-pixel component and a
            // 16-pixel image, x is (24 - 16) / 2 = 4.
            g2d.drawImage(icon, ((c == null ? 0 : ((c.getWidth() / 2 - icon.getWidth(c)) / 2))), 2, c);
            g2d.setColor(selectedColor);
            // A 5-pixel strip in the selected colour, inset 3 pixels on each side, sits under the
            // image; a 48-pixel component gives a 42-pixel strip.
            g2d.fillRect(3, icon.getHeight(c) + 1, c.getWidth() - 6, 5);
        }
    }

    public FormatColorAction() {
        super(null, Color.BLACK);
        putValue(Action.NAME, "Bold"); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        putValue(Action.SMALL_ICON, new ColorFormatterIcon());
    }

    /**
     * {@inheritDoc }
     */
    public void actionPerformed(final ActionEvent e) {
        // Now display the actual colour chooser
        originatingEvent = e;
        // The chooser must exist before getPanel runs, because getPanel adds it to the panel on
        // first use.
        if (colorChooser == null) {
            colorChooser = new JColorChooser(Color.BLACK);
            colorChooser.setFocusable(false);
        }

        // Triggering the action again while the popup is still showing does nothing.
        if (!getPanel().isShowing()) {
            if (popup == null) {
                popup = new JPopupMenu();
                popup.add(getPanel());
                popup.setFocusable(false);
            }
            // The source must be a JComponent; the popup opens at its bottom-left corner.
            JComponent comp = (JComponent) e.getSource();
            popup.show(comp, 0, comp.getHeight());
        }
    }

    private JPanel getPanel() {

        if (panel == null) {
            panel = new JPanel();
            JPanel buttonPanel = new JPanel();

            panel.setLayout(new GridBagLayout());
            buttonPanel.setLayout(new ButtonAreaLayout());

            GridBagConstraints gridbagConstraints;

            // panel one components
            panel.add(colorChooser);

            gridbagConstraints = new GridBagConstraints();
            gridbagConstraints.weightx = 0.25;
            // Places the buttons in row 1, under the chooser, anchored to the bottom.
            gridbagConstraints.gridy = 1;
            gridbagConstraints.anchor = GridBagConstraints.PAGE_END;

            buttonPanel.add(getSetColorButton());
            buttonPanel.add(getCancelButton());

            panel.add(buttonPanel, gridbagConstraints);
        }

        return panel;
    }

    /**
     * This method initializes setColorButton
     *
     * @return javax.swing.JButton
     */
    public JButton getSetColorButton() {
        final JButton setColorButton = new JButton();

        setColorButton.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
                if (e.getSource().equals(setColorButton)) {
                    // The colour is stored first, so that setColors and the icon strip both use
                    // it.
                    selectedColor = colorChooser.getColor();
                    setColors();
                    setColor(selectedColor);
                    popup.setVisible(false);
                }
            }
        });

        setColorButton.setText("Set Colour"); //$NON-NLS-1$

        return setColorButton;
    }

    /**
     * This method initializes cancelButton
     *
     * @return javax.swing.JButton
     */
    public JButton getCancelButton() {
        final JButton cancelButton = new JButton();
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
                if (e.getSource().equals(cancelButton)) {
                    popup.setVisible(false);
                }
            }
        });
        cancelButton.setText("Cancel"); //$NON-NLS-1$
        return cancelButton;
    }

    private void setColors() {
        JComponent source = ((JComponent) originatingEvent.getSource());
        source.repaint();
        // ForegroundAction finds the editor from the recorded event's source, or from the last
        // focused text component if that source is not one.
        new StyledEditorKit.ForegroundAction(null, selectedColor).actionPerformed(originatingEvent);
    }

    public void setButton(final JButton button) {
        this.button = button;
    }
    
    public void setColor(final Color color) {
        // Repaints the registered button so that its icon strip shows the new colour.
        selectedColor = color;
        if (button != null) {
            button.repaint();
        }
    }
}
