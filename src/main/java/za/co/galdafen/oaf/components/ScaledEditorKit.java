package za.co.galdafen.oaf.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * RTF editor kit that draws the document scaled by its "ZOOM_FACTOR" property (a Double, 1 when
 * absent), so text sized in points shows at its true size on the screen.
 */
public class ScaledEditorKit extends RTFEditorKit {
	public static final String ZOOM_FACTOR = "ZOOM_FACTOR"; //$NON-NLS-1$

	private final ViewFactory factory = new ScaledViewFactory();

	@Override
	public ViewFactory getViewFactory() {
		return factory;
	}

	private static final class ScaledViewFactory implements ViewFactory {
		public View create(Element elem) {
			String kind = elem.getName();
			if (kind != null) {
				if (kind.equals(AbstractDocument.ContentElementName)) {
					return new LabelView(elem);
				} else if (kind.equals(AbstractDocument.ParagraphElementName)) {
					return new ParagraphView(elem);
				} else if (kind.equals(AbstractDocument.SectionElementName)) {
					// Sections become the scaled root, so the zoom is applied once at the top and
					// every view below works at scale 1.
					return new ScaledView(elem, View.Y_AXIS);
				} else if (kind.equals(StyleConstants.ComponentElementName)) {
					return new ComponentView(elem);
				} else if (kind.equals(StyleConstants.IconElementName)) {
					return new IconView(elem);
				}
			}
			// Unknown or unnamed elements are shown as plain text runs.
			return new LabelView(elem);
		}
	}

	/**
	 * The root box: everything below it is laid out at scale 1 and drawn, measured and hit-tested
	 * through the zoom.
	 */
	static final class ScaledView extends BoxView {

		ScaledView(Element elem, int axis) {
			super(elem, axis);
		}

		double getZoomFactor() {
			Object zoom = getDocument().getProperty(ZOOM_FACTOR);
			// Zero, negative or non-numeric values fall back to 1, so the divisions by the zoom
			// never divide by zero.
			if (zoom instanceof Number && ((Number) zoom).doubleValue() > 0)
				return ((Number) zoom).doubleValue();
			return 1.0;
		}

		@Override
		public void paint(Graphics g, Shape allocation) {
			double zoom = getZoomFactor();
			Graphics2D g2 = (Graphics2D) g;
			AffineTransform old = g2.getTransform();
			Rectangle clip = g2.getClipBounds();
			g2.scale(zoom, zoom);
			Rectangle alloc = allocation.getBounds();
			// Allocation and clip are divided by the zoom to match the scaled graphics. Sizes
			// round up and the clip gains a pixel so truncation does not cut off the last row or
			// column; at zoom 2 a clip 101 wide becomes 52.
			Rectangle unscaled = new Rectangle((int) (alloc.x / zoom), (int) (alloc.y / zoom),
					(int) Math.ceil(alloc.width / zoom), (int) Math.ceil(alloc.height / zoom));
			if (clip != null) {
				g2.setClip(new Rectangle((int) (clip.x / zoom), (int) (clip.y / zoom),
						(int) Math.ceil(clip.width / zoom) + 1, (int) Math.ceil(clip.height / zoom) + 1));
			}
			super.paint(g2, unscaled);
			// Transform and clip are restored so the caller's later painting is not scaled.
			g2.setTransform(old);
			if (clip != null)
				g2.setClip(clip);
		}

		@Override
		public float getMinimumSpan(int axis) {
			// Spans are reported at zoom so the component's size matches what paint draws; setSize
			// divides them back.
			return (float) (super.getMinimumSpan(axis) * getZoomFactor());
		}

		@Override
		public float getPreferredSpan(int axis) {
			return (float) (super.getPreferredSpan(axis) * getZoomFactor());
		}

		@Override
		public float getMaximumSpan(int axis) {
			return (float) (super.getMaximumSpan(axis) * getZoomFactor());
		}

		@Override
		public void setSize(float width, float height) {
			double zoom = getZoomFactor();
			// For example, a 600 px wide allocation at zoom 1.5 is laid out at 400.
			super.setSize((float) (width / zoom), (float) (height / zoom));
		}

		@Override
		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			double zoom = getZoomFactor();
			Rectangle alloc = a.getBounds();
			Rectangle unscaled = new Rectangle((int) (alloc.x / zoom), (int) (alloc.y / zoom),
					(int) (alloc.width / zoom), (int) (alloc.height / zoom));
			Rectangle r = super.modelToView(pos, unscaled, b).getBounds();
			return new Rectangle((int) (r.x * zoom), (int) (r.y * zoom), (int) Math.ceil(r.width * zoom),
					(int) Math.ceil(r.height * zoom));
		}

		@Override
		public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
			double zoom = getZoomFactor();
			Rectangle alloc = a.getBounds();
			Rectangle unscaled = new Rectangle((int) (alloc.x / zoom), (int) (alloc.y / zoom),
					(int) (alloc.width / zoom), (int) (alloc.height / zoom));
			// Mouse points are mapped back to unscaled layout coordinates; x 300 at zoom 2 becomes
			// 150.
			return super.viewToModel((float) (x / zoom), (float) (y / zoom), unscaled, bias);
		}
	}
}
