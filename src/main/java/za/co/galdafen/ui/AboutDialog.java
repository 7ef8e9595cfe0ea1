/*
 * Modal About dialog: a swirl image on the left, a header and a scrolling list of contact,
 * version, plugin, memory, operating-system and Java details in the centre, and an OK button below
 * that disposes it. Each part is built by its own getter, which creates the component on first
 * call and returns the same one afterwards, and the constructor calls them once in layout order.
 * Version and environment details are read from system preferences and the Environment singleton
 * while the dialog is built.
 */
package za.co.galdafen.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;

public class AboutDialog extends JDialog
{
	private JButton okButton;
	private JPanel centerPanel;
	private JPanel contentPanel;
	private JPanel headerPanel;
	private JPanel buttonPanel;
	private JLabel swirlLabel;
	private JScrollPane scrollPane;
	
	/**
	 * Size hints are set before pack so it uses the 600 by 660 preferred size, and the dialog is
	 * centred over the frame only after packing, once its final size is known.
	 */
	public AboutDialog(final Frame frame)
	{
		super(frame);
		setTitle("About GaldaFen");
		setModal(true);
		setLayout(new BorderLayout());
		add(getSwirl(), BorderLayout.WEST);
		add(getCenterPanel(), BorderLayout.CENTER);
		add(getButtonPanel(), BorderLayout.SOUTH);
		setResizable(true);
		setMinimumSize(new Dimension(200, 300));
		setPreferredSize(new Dimension(600, 660));
		pack();
		setLocationRelativeTo(frame);
	}

	private JLabel getSwirl()
	{
		if (swirlLabel == null)
		{
			swirlLabel = new JLabel();
			swirlLabel.setIcon(new ImageIcon(getClass().getResource("/za/co/galdafen/ui/images/swirl.png")));
			// Top alignment keeps the image at the top edge when the dialog is taller than the
			// image.
			swirlLabel.setVerticalAlignment(JLabel.TOP);
		}
		return swirlLabel;
	}

	private JPanel getCenterPanel()
	{
		if (centerPanel == null)
		{
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
			centerPanel.add(getHeader(), BorderLayout.NORTH);
			centerPanel.add(getScrollPane(), BorderLayout.CENTER);
		}
		return centerPanel;
	}

	private JPanel getHeader()
	{
		if (headerPanel == null)
		{
			headerPanel = new JPanel();
			headerPanel.setLayout(new BorderLayout());
			headerPanel.add(getHeaderLabel(), BorderLayout.WEST);
			JLabel logoLabel = new JLabel();
			logoLabel.setIcon(new ImageIcon(getClass().getResource("/za/co/galdafen/ui/images/galdafen.gif")));
			logoLabel.setText(" ");
			headerPanel.add(logoLabel, BorderLayout.EAST);
		}
		return headerPanel;
	}

	/**
	 * Reads the version name from the system preferences node on each call; with no stored value
	 * only the product name is shown, while a stored "2.3" adds a second line reading "Version
	 * 2.3".
	 */
	private JLabel getHeaderLabel()
	{
		Preferences prefs = Preferences.systemRoot().node("za/co/galdafen/updates/GaldaFen");
		String lbl = prefs.get("versionName", null);
		if (lbl == null)
		{
			return new JLabel("<HTML><font size=+2>GaldaFen</font></HTML>");
		}
		lbl = "Version " + lbl;
		return new JLabel("<HTML><b><font size=+2>GaldaFen</font></b><br><font size=-1 color=BLACK>" + lbl + "</font></HTML>");
	}

	private JScrollPane getScrollPane()
	{
		if (scrollPane == null)
		{
			scrollPane = new JScrollPane(getContentPanel());
			// Always showing the vertical bar keeps the content width from changing when the list
			// grows past the view.
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}
		return scrollPane;
	}

	/**
	 * Each version and plugin entry is a two-element array whose first element is shown in bold
	 * with the second on the line below; memory and Java details are string lists shown one label
	 * per item, and the operating system is a single string.
	 */
	private JPanel getContentPanel()
	{
		if (contentPanel == null)
		{
			contentPanel = new JPanel();
			VerticalLayout vl = new VerticalLayout();
			vl.setGap(0);
			contentPanel.setLayout(vl);
			contentPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 20)));

			contentPanel.add(new TitleSeparator("<HTML><font size=+1>Contact Details</font></HTML>"));
			
			contentPanel.add(new JLabel("<HTML>Support Help Line: <font color=BLACK> 0800 555 0100</font></HTML>"));
			contentPanel.add(new JLabel("<HTML>Web Site: <font color=BLACK> http://www.support-portal.example/</font></HTML>"));

			contentPanel.add(new TitleSeparator("<HTML><font size=+1>Update Versions</font></HTML>"));

			for (String[] item : Environment.getEnvironment().getVersionInfo())
			{
				contentPanel.add(new JLabel("<HTML><b>" + item[0] + "</b>" + "<br><font color=BLACK>" + item[1] + "</font></html>"));
			}
			contentPanel.add(new TitleSeparator("<HTML><font size=+1>Plugins</font></HTML>"));

			for (String[] item : Environment.getEnvironment().getPluginInfo())
			{
				contentPanel.add(new JLabel("<HTML><b>" + item[0] + "</b>" + "<br><font color=BLACK>" + item[1] + "</font></html>"));
			}

			contentPanel.add(new TitleSeparator("<HTML><font size=+1>Other</font></HTML>"));
			contentPanel.add(new JLabel("<HTML><b>Memory</b></HTML>"));
			for (String item : Environment.getEnvironment().getMemory())
			{
				contentPanel.add(new JLabel("<HTML><font color=BLACK>" + item + "</font></HTML>"));
			}

			contentPanel.add(new JLabel("<HTML><b>Operating System</b></HTML>"));
			contentPanel.add(new JLabel("<HTML><font color=BLACK>" + Environment.getEnvironment().getOSInfo() + "</font></HTML>"));

			contentPanel.add(new JLabel("<HTML><b>Java Info</b></HTML>"));
			for (String item : Environment.getEnvironment().getJavaInfo())
			{
				contentPanel.add(new JLabel("<HTML><font color=BLACK>" + item + "</font></HTML>"));
			}
			
			contentPanel.add(new JLabel(""));
		}
		return contentPanel;
	}

	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			if (okButton == null)
			{
				okButton = new JButton();
				okButton.setText("OK");
				okButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						okButtonActionPerformed(evt);
					}
				});
			}
			buttonPanel.add(okButton);
		}
		return buttonPanel;
	}

	/**
	 * Disposing closes the modal dialog, so the setVisible call that opened it returns.
	 */
	private void okButtonActionPerformed(ActionEvent evt)
	{
		dispose();
	}
}
