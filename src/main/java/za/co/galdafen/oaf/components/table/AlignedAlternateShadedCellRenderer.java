package za.co.galdafen.oaf.components.table;

import javax.swing.table.TableCellRenderer;

import za.co.galdafen.utils.Copyright;

/**
 * Implements a TableCellRenderer which shades alternate rows, and which 
 * uses the specified alignment.
 * This is a co-implemenation of {@link AlignedCellRenderer} and {@link AlternateShadedCellRenderer}
 *
 */
@Copyright("2007 Medical EDI Services")
public class AlignedAlternateShadedCellRenderer extends AlignedCellRenderer {

	/**
	 * The shading renderer is wrapped inside the aligned one, so shading is applied first and
	 * alignment is then set on the same component that shading returned.
	 */
	public AlignedAlternateShadedCellRenderer(MultilineTableModel model, int defaultAlignment) {
		super(new AlternateShadedCellRenderer(model), defaultAlignment);
	}

	public AlignedAlternateShadedCellRenderer(TableCellRenderer delegate, MultilineTableModel model, int defaultAlignment) {
		super(new AlternateShadedCellRenderer(delegate, model), defaultAlignment);
	}

}
