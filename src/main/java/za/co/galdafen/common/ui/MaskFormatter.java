package za.co.galdafen.common.ui;

/**
 * The framework's mask formatter over this package's {@link MaskDocumentFilter}.
 */
public class MaskFormatter extends za.co.galdafen.oaf.components.text.MaskFormatter {

	/**
	 * The mask rule lives in the filter handed to the framework formatter.
	 */
	public MaskFormatter(String mask) {
		super(new MaskDocumentFilter(mask));
	}
}
