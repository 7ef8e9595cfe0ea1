package za.co.galdafen.common.ui;

/**
 * One input of a {@link ParamaterisedPanel}: its initial value (whose class picks the editor:
 * Double, Long, String, Date or Boolean), the editor width in columns (0 or less stretches it) and
 * whether it must be filled.
 */
public class Field {

	/**
	 * Holds a value, not a Class: its runtime type picks the editor and the value seeds the
	 * editor's initial content.
	 */
	private final Object fieldClass;
	private final int length;
	private final boolean required;

	public Field(Object fieldClass, int length, boolean required) {
		this.fieldClass = fieldClass;
		this.length = length;
		this.required = required;
	}

	public Object getFieldClass() {
		return fieldClass;
	}

	public int getLength() {
		return length;
	}

	public boolean isRequired() {
		return required;
	}
}
