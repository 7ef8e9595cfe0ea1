package za.co.galdafen.oaf.components;

import javax.swing.JFormattedTextField;

import za.co.galdafen.oaf.components.text.TelMaskFormatterFactory;

public class TelTextField extends JFormattedTextField
{

	/**
	 * Constructs a {@code TelTextField} with null initial text.
	 */
	public TelTextField() 
	{
		this(null);
	}

	/**
	 * Constructs a {@code TelTextField} with the specified text.
	 * 
	 * @param tel the initial telephone number
	 */
	public TelTextField(String tel) 
	{
		init();
		// init() must run first so the initial value goes through the mask formatter.
		setValue(tel);
	}
	
	private void init() 
	{
		this.setFormatterFactory(new TelMaskFormatterFactory());
		// PERSIST keeps partly typed text on focus loss without committing or reverting it.
		this.setFocusLostBehavior(JFormattedTextField.PERSIST);
		this.setColumns(16);
	}



}
