/*
 * Modal dialog that asks which charge rate to copy from and what markup percentage to apply for
 * rooms, hospital and day clinic. The owning RateEditorPanel supplies the list of rate codes. Once
 * setVisible(true) returns, the caller reads isCancelled, then getParentChargeRate or
 * getParentChargeRateCode and getMarkupPercent for each place of service. Components are built
 * lazily by getters, and init builds the whole tree once from the constructor, so later getter
 * calls return the same instances the user edited.
 */
package za.co.galdafen.administration.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;

/**
 * Used to generate a copy of a rate and markup it up
 *
 */
public class CopySystemRateDialog extends JDialog
{
	
	/**
	 * Source of the parent rate codes shown in the combo; read once, when the combo is built.
	 */
	private RateEditorPanel ui;
	
	private JTextField roomsMarkupTxt;
	private JTextField hospitalMarkupTxt;
	private JTextField dayClinicMarkupTxt;
	private JComboBox chargeRateParentCombo;
	
	private JPanel mainPanel;
	private JPanel optionPanel;
	private JPanel buttonPanel;
	
	
	public CopySystemRateDialog(RateEditorPanel ui) {
		this.ui = ui;
		init();
	}
	
	/**
	 * Starts true so that closing the dialog any way other than Ok reports a cancel; only the Ok
	 * listener sets it false.
	 */
	private boolean cancelled = true;
	private JButton okButton;
	private JButton cancellButton;
	
	private void init() {		
		setModal(true);
		setTitle("Copy Charge Rate");
		setResizable(false);
		
		add(getMainPanel());
		pack();
		// Packed first so the dialog is centred on the application frame using its final size.
		setLocationRelativeTo(Application.getInstance().getApplicationFrame());
	}
	
	
	private JPanel getMainPanel()
	{
		if (mainPanel == null)
		{
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
			mainPanel.setLayout(new BorderLayout(10, 3));
			mainPanel.add(new TitleBar("Charge Rate Details"), BorderLayout.NORTH);
			mainPanel.add(getOptionPanel(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
			
		}
		return mainPanel;
	}
	
	private JPanel getOptionPanel()
	{
		if (optionPanel == null)
		{
			optionPanel = new JPanel();
			optionPanel.setBorder(BorderFactory.createEmptyBorder(5, 3, 10, 3));
			ColumnLayout layout = new ColumnLayout(3);
			layout.setVGap(5);
			optionPanel.setLayout(layout);
			
			// Rows are added as triples of label, input and note, matching the three columns given
			// to the layout; the empty label fills the third cell of the first row.
			optionPanel.add(new JLabel("Copy From"));
			optionPanel.add(getChargeRateParentCombo());
			optionPanel.add(new JLabel(""));
			
			optionPanel.add(new JLabel("Rooms Markup %"));
			optionPanel.add(getRoomsMarkupTxt());
			optionPanel.add(new JLabel("(optional)"));
			
			optionPanel.add(new JLabel("Hosp Markup %"));
			optionPanel.add(getHospitalMarkupTxt());
			optionPanel.add(new JLabel("(optional)"));
			
			optionPanel.add(new JLabel("Day Clinic Markup %"));
			optionPanel.add(getDayClinicMarkupTxt());
			optionPanel.add(new JLabel("(optional)"));
		}
		return optionPanel;
	}
	
	
	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancellButton());
		}
		return buttonPanel;
	}
	
	private JButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton("<html><b><u>O</u></b>k</html>");
			okButton.setMnemonic(KeyEvent.VK_O);
			okButton.addActionListener(
					new ActionListener() 
					{
						public void actionPerformed(ActionEvent e)
						{	
							// The dialog is modal, so dispose ends the caller's blocking
							// setVisible call; cancelled is set in this same listener call, before
							// control gets back to the caller's isCancelled check.
							dispose(); // we want to return control to the parent window
							cancelled = false;
						}
					}
			);
			
		}
		
		return okButton;
	}
	
	private JButton getCancellButton()
	{
		if (cancellButton == null)
		{
			cancellButton = new JButton("<html><b><u>C</u></b>ancel</html>");
			cancellButton.setMnemonic(KeyEvent.VK_C);
			cancellButton.addActionListener(
					new ActionListener() 
					{
						public void actionPerformed(ActionEvent e)
						{	
							cancelled = true;
							dispose(); // we want to return control to the parent window
						}
					}
			);
			
		}
		
		return cancellButton;
	}
	
	private JTextField getRoomsMarkupTxt()
	{
		if (roomsMarkupTxt == null)
		{
			roomsMarkupTxt = new JTextField(11);
			// Each markup field gets its own DecimalDocument with bounds 9999.99 and -9999.99; an
			// empty field is allowed and reads as 0 in getMarkupPercent.
			roomsMarkupTxt.setDocument(new DecimalDocument(9999.99, -9999.99));
		}
		return roomsMarkupTxt;
	}
	
	private JTextField getHospitalMarkupTxt()
	{
		if (hospitalMarkupTxt == null)
		{
			hospitalMarkupTxt = new JTextField(11);
			hospitalMarkupTxt.setDocument(new DecimalDocument(9999.99, -9999.99));
		}
		return hospitalMarkupTxt;
	}
	private JTextField getDayClinicMarkupTxt()
	{
		if (dayClinicMarkupTxt == null)
		{
			dayClinicMarkupTxt = new JTextField(11);
			dayClinicMarkupTxt.setDocument(new DecimalDocument(9999.99, -9999.99));
		}
		return dayClinicMarkupTxt;
	}
	
	private JComboBox getChargeRateParentCombo()
	{
		if (chargeRateParentCombo == null)
		{
			chargeRateParentCombo = new JComboBox();
			chargeRateParentCombo.setEditable(false);
			// The prototype fixes the combo's preferred width at nine wide characters instead of
			// sizing it to the longest code.
			chargeRateParentCombo.setPrototypeDisplayValue("MMMMMMMMM");
			for (String parent : ui.getParentComboElements())
			{
				chargeRateParentCombo.addItem(parent);
			}
			// For a non-editable combo, setSelectedItem leaves the selection unchanged when
			// "STANDARD*" is not in the list, so the first code stays selected.
			chargeRateParentCombo.setSelectedItem("STANDARD*");
		}
		return chargeRateParentCombo;
	}
	
	
	/**
	 * is the request cancelled
	 */
	public boolean isCancelled()
	{
		return this.cancelled;
	}
	
	public ChargeRate getParentChargeRate() 
	{
		// Looks the rate up again by the selected code on every call.
		return ChargeRate.getRate(getParentChargeRateCode());
	}
	public String getParentChargeRateCode()
	{
		return getChargeRateParentCombo().getSelectedItem().toString();
	}
	
	public Double getMarkupPercent(int pos)
	{
		// pos is a PlaceOfService ordinal; any other value, an empty field, or text Double.valueOf
		// cannot parse all give 0. For example, "12.5" in the rooms field with pos ROOMS.ordinal()
		// returns 12.5.
		Double percent = 0D;
		
		try
		{
			if (pos == PlaceOfService.ROOMS.ordinal())
				percent = Double.valueOf(getRoomsMarkupTxt().getText());
			else if (pos == PlaceOfService.HOSPITAL.ordinal())
				percent = Double.valueOf(getHospitalMarkupTxt().getText());
			else if (pos == PlaceOfService.DAY_CLINIC.ordinal())
				percent = Double.valueOf(getDayClinicMarkupTxt().getText());
		}
		catch (NumberFormatException nfe)
		{
			// If a value not parsable, just assume 0%
		}
		return percent;
	}
}
