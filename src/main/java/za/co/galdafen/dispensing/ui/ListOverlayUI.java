/*
 * Paints a translucent "No items found" stamp in the centre of a JXLayer-wrapped component
 * whenever its view model reports no items and is not loading. The stamp is drawn once into an
 * image and cached in stampImage, with lastSize recording the layer size it was built for.
 * paintLayer first paints the component, rebuilds the stamp only when the layer size changes, and
 * then draws the stamp on top. With no view model set, only the wrapped component is painted.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

import za.co.galdafen.utils.Utils;

final class ListOverlayUI<T> extends AbstractLayerUI<JComponent> {

	private Dimension lastSize;
	private BufferedImage stampImage;
	private AbstractListLoaderViewModel<T> viewModel;

	public ListOverlayUI() {
		super();
	}

	protected ListOverlayUI(final AbstractListLoaderViewModel<T> viewModel) {
		this();
		this.viewModel = viewModel;
	}

	@Override
	protected void paintLayer(final Graphics2D g, final JXLayer<? extends JComponent> layer) {
		super.paintLayer(g, layer);
		Dimension size = layer.getSize();
		// Compare against the size the cached stamp was built for, so resizing the layer is what
		// triggers a rebuild.
		if (!Utils.equals(size, this.lastSize)) {
			this.stampImage = this.createImage(size);
		}
		if (this.viewModel != null &&
				this.viewModel.getItemCount() == 0 &&
				!this.viewModel.isLoading()) {
			// Half opacity is set only after super.paintLayer has run, so it affects the stamp and
			// not the component beneath it.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			int x = layer.getWidth() / 2 - this.stampImage.getWidth() / 2;
			int y = layer.getHeight() / 2 - this.stampImage.getHeight() / 2;
			g.drawImage(this.stampImage, x, y, this.stampImage.getWidth(), this.stampImage.getHeight(), layer);
		}
	}

	private BufferedImage createImage(final Dimension lastSize) {
		int min = Math.min(lastSize.width, lastSize.height);
		// Any side above 30 pixels gives a fixed 200 pixel square, and smaller layers keep their
		// own size. For example, 400x250 gives min 250 and then 200, while 20x80 gives 20.
		min = min > 30 ? 200 : min;
		BufferedImage image = new BufferedImage(min, min, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = image.createGraphics();
		// The text is laid out in a 300-unit square and scaled to the image, so a 200 pixel image
		// uses a scale of about 0.667.
		double scale = (double)min / 300d;
		g.scale(scale, scale);

		g.setColor(MedicineDescriptorLookupPanel.LOLIGHT_COLOR);

		// Calculate position for text
		g.setFont(UIManager.getFont("Label.font").deriveFont(32f));
		Rectangle2D textBounds = g.getFontMetrics().getStringBounds(" No items found ", g);
		// The string bounds' y is measured from the baseline and is negative above it. Subtracting
		// it places the baseline so that the text box is centred vertically in the 300-unit
		// square.
		g.drawString(
				" No items found ",
				(int)Math.ceil(300d / 2d - textBounds.getWidth() / 2d),
				(int)Math.ceil(300d / 2d - textBounds.getHeight() / 2d - textBounds.getY()));

		g.dispose();

		// Record the size here so that paintLayer's next comparison matches and the image is
		// reused.
		this.lastSize = lastSize;

		return image;
	}

	public AbstractListLoaderViewModel<T> getViewModel() {
		return this.viewModel;
	}

	public final void setViewModel(final AbstractListLoaderViewModel<T> viewModel) {
		this.viewModel = viewModel;
	}

}
