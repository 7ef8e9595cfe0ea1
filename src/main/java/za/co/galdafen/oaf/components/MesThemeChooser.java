package za.co.galdafen.oaf.components;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.plaf.MesTheme;

/**
 * The MesThemeChooser is a JPanel that contains a Button, coloured with the
 * theme's primary colour, for each of the default Themes. Clicking on any of
 * the Buttons results in the immediate application of the selected theme.
 * 
 */
public final class MesThemeChooser extends JPanel {
	public MesThemeChooser() {
		initialize();
	}

	private void initialize() {
		// The 2x2 grid fits four themes; more default themes add rows as GridLayout needs.
		this.setLayout(new GridLayout(2, 2));
		MesTheme[] defaultThemes = MesTheme.getDefaultThemes();

		for (MesTheme theme : defaultThemes) {
			add(createThemeButton(theme));
		}
	}

	private JButton createThemeButton(final MesTheme mesTheme) {
		JButton button = new JButton() {
			@Override
			public void updateUI() {
				super.updateUI();
				setBackground(mesTheme.getPrimaryColor());
			}
		};
		button.setMargin(new Insets(2, 2, 2, 2));
		button.setPreferredSize(new Dimension(15, 12));
		button.setBackground(mesTheme.getPrimaryColor());
		button.setFocusable(false);
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Applies the theme to the main application frame, whichever window holds this
				// chooser.
				mesTheme.applyTheme(Application.getInstance().getApplicationFrame());
			}

		});
		return button;
	}
}
