/*
 * Builds a two-column form from a map of parameter names to Field descriptors and collects typed
 * values from it. The runtime type of each Field's value chooses the editor: a text field for
 * Double, Long and String, a DateTextField for Date, and a check box for Boolean. That type also
 * supplies the initial text and is stored as the component's name, which validateAll later uses to
 * route each field. Input verifiers record values into parmsOut as focus leaves, validateAll
 * records and checks every field again, and callers read the results by key through getInput.
 */
package za.co.galdafen.common.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

public class ParamaterisedPanel extends JPanel
{
	static JFrame frame;
	/**
	 * Field descriptors by key; read only while the form is being built.
	 */
	private HashMap<String, Field> parmsIn;
	/**
	 * Parsed values by key, filled by the validate methods; a key is absent until a value parses,
	 * and an earlier value is not removed when a later parse fails.
	 */
	private HashMap<String, Object> parmsOut;
	/**
	 * Reverse lookup from an editor component to its parameter key, used by validateAll.
	 */
	private HashMap<JComponent, String> keys;
	/**
	 * Grid row for the next label and editor pair.
	 */
	private int lineNo;
	/**
	 * Editors split by Field.isRequired; only the required list decides the result of validateAll.
	 */
	private Vector<JComponent> requiredFields;
	private Vector<JComponent> notRequiredFields;

	public ParamaterisedPanel(HashMap<String, Field> parametersIn)
	{
		parmsIn = parametersIn;
		parmsOut = new HashMap<String, Object>();
		keys = new HashMap<JComponent, String>();
		requiredFields = new Vector<JComponent>();
		notRequiredFields = new Vector<JComponent>();

		initialise();
	}

	private void initialise()
	{
		this.setLayout(new GridBagLayout());
		lineNo = 0;
		// Rows follow HashMap iteration order, which is unspecified, not any order the caller
		// chose.
		for (Map.Entry<String, Field> entry : parmsIn.entrySet())
		{
			createLabel(entry.getKey(), entry.getValue());
			lineNo++;
		}
	}

	/**
	 * Adds one row, with the key as a label in column 0 and, if the value's type is one of the
	 * five handled, a typed editor in column 1; any other type gets a label only. Always returns
	 * true.
	 */
	private boolean createLabel(String key, Field value)
	{
		FieldLabel lblParm = new FieldLabel(key);
		GridBagConstraints gbc = new GridBagConstraints();
		int maxLength = 0;
		// A positive length sets the editor width in columns. Otherwise columns stay 0 and
		// HORIZONTAL fill stretches the cell; because the same constraints are reused, the fill
		// also applies to the label.
		if (value.getLength() > 0)
		{
			maxLength = value.getLength();
		}
		else
			gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0.3;
		gbc.gridy = lineNo;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(2, 2, 2, 2);
		add(lblParm, gbc);
		// The constraints object is reused for the editor, so only anchor, weight and column
		// change, while fill and gridy carry over.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0.7;
		gbc.gridx = 1;
		if (value.getFieldClass() instanceof Double)
		{
			JTextField parm = new JTextField();
			// The simple class name, such as "Double", becomes the component name that validateAll
			// matches to pick the validator.
			parm.setName(value.getFieldClass().getClass().getSimpleName());
			if (value.isRequired())
				requiredFields.add(parm);
			else
				notRequiredFields.add(parm);
			keys.put(parm, key);
			// The value is parsed from its own string form and reformatted for display by
			// Utils.doubleToDecimalString.
			parm.setText(Utils.doubleToDecimalString(Double.parseDouble(value.getFieldClass().toString())));
			parm.setColumns(maxLength);
			parm.setInputVerifier(new DoubleVerifier(key));
			add(parm, gbc);
		}
		else if (value.getFieldClass() instanceof Long)
		{
			JTextField parm = new JTextField();
			parm.setName(value.getFieldClass().getClass().getSimpleName());
			if (value.isRequired())
				requiredFields.add(parm);
			else
				notRequiredFields.add(parm);
			keys.put(parm, key);
			parm.setText(value.getFieldClass().toString());
			parm.setColumns(maxLength);
			parm.setInputVerifier(new LongVerifier(key));
			add(parm, gbc);
		}
		else if (value.getFieldClass() instanceof String)
		{
			JTextField parm = new JTextField();
			parm.setName(value.getFieldClass().getClass().getSimpleName());
			if (value.isRequired())
				requiredFields.add(parm);
			else
				notRequiredFields.add(parm);
			keys.put(parm, key);
			// The uppercasing document is installed before setText, because setDocument replaces
			// the content and the initial text has to go into the new document.
			parm.setDocument(new UppercaseDocument());
			parm.setText(value.getFieldClass().toString());
			parm.setColumns(maxLength);
			parm.setInputVerifier(new StringVerifier(key));
			add(parm, gbc);
		}
		else if (value.getFieldClass() instanceof Date)
		{
			DateTextField parm = new DateTextField();
			parm.setName(value.getFieldClass().getClass().getSimpleName());
			if (value.isRequired())
				requiredFields.add(parm);
			else
				notRequiredFields.add(parm);
			keys.put(parm, key);
			parm.setText(Utils.dateToString((Date) value.getFieldClass()));
			parm.setColumns(maxLength);
			parm.setInputVerifier(new DateVerifier(key));
			add(parm, gbc);
		}
		else if (value.getFieldClass() instanceof Boolean)
		{
			JCheckBox parm = new JCheckBox();
			parm.setName(value.getFieldClass().getClass().getSimpleName());
			if (value.isRequired())
				requiredFields.add(parm);
			else
				notRequiredFields.add(parm);
			keys.put(parm, key);
			// The check box gets no column count; the cast relies on the instanceof Boolean test
			// above.
			parm.setSelected((Boolean)value.getFieldClass());
			parm.setInputVerifier(new BooleanVerifier(key));
			add(parm, gbc);
		}
		return true;
	}

	/**
	 * Returns false only when the field is required and is blank or not a number, after showing a
	 * message. On success the parsed value is stored under key. An optional field holding "" or
	 * "abc" returns true and stores nothing, because Double.parseDouble throws
	 * NumberFormatException for both.
	 */
	public boolean validateDouble(JComponent parm, String key, boolean required)
	{
		JTextField parameter = (JTextField) parm;

		if (required && (parameter.getText().trim().toString().length() < 1))
		{
			GaldaFen.showMessage("This is a Required Field. You must enter a valid number.", key + " Validation", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		else
		{
			try
			{
				double number = Double.parseDouble(parameter.getText().trim().toString());
				parmsOut.put(key, number);
				return true;
			}
			catch (NumberFormatException nf)
			{
				if (required)
				{
					GaldaFen.showMessage("You must enter a valid number", key + " Validation", JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
				else
					return true;
			}
		}
	}

	/**
	 * Works like validateDouble but uses Long.parseLong, so decimal input such as "12.5" counts as
	 * not a number.
	 */
	public boolean validateLong(JComponent parm, String key, boolean required)
	{
		JTextField parameter = (JTextField) parm;

		if (required && (parameter.getText().trim().toString().length() < 1))
		{
			GaldaFen.showMessage("This is a Required Field. You must enter a valid number.", key + " Validation", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		else
		{
			try
			{
				long number = Long.parseLong(parameter.getText().trim().toString());
				parmsOut.put(key, number);
				return true;
			}
			catch (NumberFormatException nf)
			{
				if (required)
				{
					GaldaFen.showMessage("You must enter a valid number", key + " Validation", JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
				else
					return true;
			}
		}
	}

	/**
	 * Stores the trimmed text before the required check, so a blank required field still records
	 * an empty string while returning false.
	 */
	public boolean validateString(JComponent parm, String key, boolean required)
	{
		JTextField parameter = (JTextField) parm;
		parmsOut.put(key, parameter.getText().trim().toString());
		if (required && (parameter.getText().trim().toString().length() < 1))
		{
			GaldaFen.showMessage("This is a required field", key + " Validation", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * A required date needs at least six characters after trimming before parsing is tried, and
	 * the parse itself uses the untrimmed text. An optional date that fails to parse returns true
	 * and stores nothing.
	 */
	public boolean validateDate(JComponent parm, String key, boolean required)
	{
		DateTextField parameter = (DateTextField) parm;
		if (required && (parameter.getText().trim().toString().length() < 6))
		{
			GaldaFen.showMessage("This is a required field", key + " Validation", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		Date date = null;
		try
		{
			date = Utils.stringToDate(parameter.getText().toString());
			parmsOut.put(key, date);
			return true;
		}
		catch (ParseException pe)
		{
			if (required)
			{
				GaldaFen.showMessage("Please enter a valid date", key + " Validation", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			else
				return true;
		}
	}

	/**
	 * Always succeeds and stores the check box state; required has no effect.
	 */
	public boolean validateBoolean(JComponent parm, String key, boolean required)
	{
		parmsOut.put(key, ((JCheckBox) parm).isSelected());
		return true;
	}

	/**
	 * Returns null for a key that is not in the form or has never been validated successfully.
	 */
	public Object getInput(String key)
	{
		return parmsOut.get(key);
	}

	/**
	 * The five verifiers share one pattern: each keeps the key it was built with and passes
	 * required as false. With the validate methods above, verify therefore always returns true, so
	 * focus is never held and the only effect is to store the current value as focus leaves.
	 */
	private class StringVerifier extends InputVerifier
	{
		String key;
		public StringVerifier(String key)
		{
			this.key = key;
		}
		public boolean verify(JComponent parm, String key)
		{
			return validateString(parm, key, false);
		}
		/**
		 * InputVerifier calls this one-argument form, which supplies the stored key.
		 */
		public boolean verify(JComponent input)
		{
			return verify(input, key);
		}
	}

	private class DoubleVerifier extends InputVerifier
	{
		String key;
		public DoubleVerifier(String key)
		{
			this.key = key;
		}
		public boolean verify(JComponent parm, String key)
		{
			return validateDouble(parm, key, false);
		}
		public boolean verify(JComponent input)
		{
			return verify(input, key);
		}
	}

	private class LongVerifier extends InputVerifier
	{
		String key;
		public LongVerifier(String key)
		{
			this.key = key;
		}
		public boolean verify(JComponent parm, String key)
		{
			return validateLong(parm, key, false);
		}
		public boolean verify(JComponent input)
		{
			return verify(input, key);
		}
	}

	private class BooleanVerifier extends InputVerifier
	{
		String key;
		public BooleanVerifier(String key)
		{
			this.key = key;
		}
		public boolean verify(JComponent parm, String key)
		{
			return validateBoolean(parm, key, false);
		}
		public boolean verify(JComponent input)
		{
			return verify(input, key);
		}
	}

	private class DateVerifier extends InputVerifier
	{
		String key;
		public DateVerifier(String key)
		{
			this.key = key;
		}
		public boolean verify(JComponent parm, String key)
		{
			return validateDate(parm, key, false);
		}
		public boolean verify(JComponent input)
		{
			return verify(input, key);
		}
	}

	/**
	 * Validates required fields first; any failure makes the result false but does not stop the
	 * loop, so each failing field shows its own message. Optional fields are then validated only
	 * to store their values, and their results are ignored.
	 */
	public boolean validateAll()
	{
		boolean valid = true;
		for (JComponent comp : requiredFields)
		{
			// The component name set in createLabel selects the validator; a component whose name
			// matches none of the five is skipped.
			if (comp.getName().equals(String.class.getSimpleName()))
			{
				if (!validateString(comp, keys.get(comp), true))
					valid = false;
			}
			else if (comp.getName().equals(Double.class.getSimpleName()))
			{
				if (!validateDouble(comp, keys.get(comp), true))
					valid = false;
			}
			else if (comp.getName().equals(Long.class.getSimpleName()))
			{
				if (!validateLong(comp, keys.get(comp), true))
					valid = false;
			}
			else if (comp.getName().equals(Date.class.getSimpleName()))
			{
				if (!validateDate(comp, keys.get(comp), true))
					valid = false;
			}
			else if (comp.getName().equals(Boolean.class.getSimpleName()))
			{
				if (!validateBoolean(comp, keys.get(comp), true))
					valid = false;
			}
		}
		for (JComponent comp : notRequiredFields)
		{
			if (comp.getName().equals(String.class.getSimpleName()))
			{
				validateString(comp, keys.get(comp), false);
			}
			else if (comp.getName().equals(Double.class.getSimpleName()))
			{
				validateDouble(comp, keys.get(comp), false);
			}
			else if (comp.getName().equals(Long.class.getSimpleName()))
			{
				validateLong(comp, keys.get(comp), false);
			}
			else if (comp.getName().equals(Date.class.getSimpleName()))
			{
				validateDate(comp, keys.get(comp), false);
			}
			else if (comp.getName().equals(Boolean.class.getSimpleName()))
			{
				validateBoolean(comp, keys.get(comp), false);
			}
		}
		return valid;
	}
}
