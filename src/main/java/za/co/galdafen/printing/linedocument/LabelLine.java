package za.co.galdafen.printing.linedocument;

import java.util.ArrayList;

/**
 * One line of a line document: its font size and the static texts and fields on it.
 */
public class LabelLine {
	private int fontSize;
	private final ArrayList<LineItem> lineItems = new ArrayList<LineItem>();

	public LabelLine() {
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller change this line.
	 */
	public ArrayList<LineItem> getLineItems() {
		return lineItems;
	}

	public void addLineItem(LineItem lineItem) {
		lineItems.add(lineItem);
	}
}
