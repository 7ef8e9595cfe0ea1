/*
 * Provides a text pane that by default edits HTML and accepts pasted or dropped images. Its
 * transfer handler wraps the pane's previous handler and tries it first. Only when that handler
 * refuses does it take the image flavor, redraw the image into an ARGB buffer, encode it as PNG
 * and insert an img tag with a base64 data URI at the selection start. Only the no-argument
 * constructor installs this handler.
 */
package za.co.galdafen.oaf.components;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.codec.binary.Base64;

public class NotesEditor extends JTextPane {

	private static final class NotesTransferHandler extends TransferHandler {
		private TransferHandler delegate;

		public NotesTransferHandler(JEditorPane editor) {
			this.delegate = editor.getTransferHandler();
		}

		@Override
		public void exportAsDrag(JComponent comp, InputEvent e, int action) {
			delegate.exportAsDrag(comp, e, action);
		}

		@Override
		public void exportToClipboard(JComponent comp, Clipboard clip, int action)
				throws IllegalStateException {
			delegate.exportToClipboard(comp, clip, action);
		}

		@Override
		public int getSourceActions(JComponent c) {
			// Always offers COPY in addition to what the wrapped handler allows.
			return delegate.getSourceActions(c) | COPY;
		}

		@Override
		public Icon getVisualRepresentation(Transferable t) {
			return delegate.getVisualRepresentation(t);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!delegate.importData(support)) {
				// Falls back to the two-argument importData below, which needs the component to be
				// a NotesEditor.
				return importData(((NotesEditor) support.getComponent()), support
						.getTransferable());
			}
			return true;
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			// Accepts if the wrapped handler does, or if any offered flavor is the image flavor.
			if (!delegate.canImport(comp, transferFlavors)) {
				for (int i = 0; i < transferFlavors.length; i++) {
					if (transferFlavors[i].equals(DataFlavor.imageFlavor)) {
						return true;
					}
				}
			}
			else {
				return true;
			}
			return false;
		}

		@Override
		public boolean importData(JComponent comp, final Transferable t) {
			if (!delegate.importData(comp, t) && comp instanceof JTextPane) {
				JTextPane tc = (JTextPane) comp;
				try {
					Object transData;
					transData = t.getTransferData(DataFlavor.imageFlavor);
					// ImageIcon makes the width and height known; a zero size makes the
					// BufferedImage constructor throw, which ends in false.
					ImageIcon ic = new ImageIcon((Image) transData);
					int width = ic.getIconWidth();
					int height = ic.getIconHeight();
					BufferedImage pngIm = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					Graphics g = pngIm.getGraphics();
					byte[] pngBytes = null;
					try {
						g.drawImage(ic.getImage(), 0, 0, width, height, comp);
						ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
						ImageIO.write(pngIm, "PNG", new BufferedOutputStream(baos));
						pngBytes = baos.toByteArray();
					} finally {
						g.dispose();
					}
					// The casts need an HTML document and kit, as with the default content type;
					// otherwise the catch returns false.
					HTMLDocument doc = (HTMLDocument) tc.getDocument();
					HTMLEditorKit kit = (HTMLEditorKit) tc.getEditorKit();
					String html = String.format("<img src=\"data:image/png;base64,%s\" >",
							new String(Base64.encodeBase64(pngBytes)));
					// Inserts at the selection start with no pops or pushes of enclosing tags.
					kit.insertHTML(doc, tc.getSelectionStart(), html, 0, 0, HTML.Tag.IMG);
					return true;
				} catch (Exception f) {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * @param contentType the content type of the editor
	 */
	public NotesEditor(String contentType) {
		super();
		// Unlike the default constructor, this one keeps the pane's standard transfer handler.
		setContentType(contentType);
	}

	/**
	 * Default content type ("text/html")
	 */
	public NotesEditor() {
		super();
		setContentType("text/html");
		setTransferHandler(new NotesTransferHandler(this));
	}

}
