/*
 * Turns a date pattern into a digit mask, so "dd/MM/yyyy" becomes "##/##/####".
 */
package za.co.galdafen.oaf.components.text;

public class DateMaskDocumentFilter extends MaskDocumentFilter {
	public DateMaskDocumentFilter(String mask) {
		super(mask.replaceAll("[dDMyYhHmsS]", "#"));
	}
}
