/*
 * Shows a Jasper document's pages in a scroll pane wrapped by a JXLayer. When the reversed flag is
 * set, the layer UI paints a translucent, rotated "Reversed" stamp over the centre. The stamp
 * image is cached and rebuilt when the layer's size changes. setDocument shows a "No Pages" label
 * for a missing document or one without a JasperPrint. Otherwise it creates the GaldafenViewer
 * once and reuses it.
 */
package za.co.galdafen.printing;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

import net.sf.jasperreports.view.GaldafenViewer;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.Utils;

public class ReversedPrintPreviewPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private GaldafenViewer viewer;

    private JScrollPane scrollPane;

    /**
     * Read on every paint of the layer; setReversed only stores it, so the stamp appears or
     * disappears on the next repaint.
     */
    private boolean reversed = false;

    private final class ReversalStampLayerUI extends AbstractLayerUI<JScrollPane> {

        private Dimension lastSize;

        private BufferedImage stampImage;

        private static final long serialVersionUID = 1L;

        public ReversalStampLayerUI() {
            super();
        }

        @Override
        protected void paintLayer(Graphics2D g2d, JXLayer<? extends JScrollPane> l) {
            super.paintLayer(g2d, l);

            Dimension size = l.getSize();

            // Regenerated whenever the size differs from the one recorded by the last build, even
            // while the flag is off.
            if (!Utils.equals(size, lastSize)) {
                stampImage = createStampImage(size);
            }

            if (reversed) {
                // Drawn over the scroll pane content at 25% opacity so the pages stay readable
                // beneath the stamp.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));

                // Centres the square image: a 600 by 450 layer gives a 450-pixel image, so x is 75
                // and y is 0.
                int x = l.getWidth() / 2 - stampImage.getWidth() / 2;
                int y = l.getHeight() / 2 - stampImage.getHeight() / 2;

                g2d.drawImage(stampImage, x, y, stampImage.getWidth(), stampImage.getHeight(), l);
            }
        }

        private BufferedImage createStampImage(Dimension size) {
            int dim = Math.min(size.width, size.height);
            BufferedImage i = new BufferedImage(dim, dim, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = i.createGraphics();

            // Drawing below uses a 300 by 300 design space scaled to the image. For example, dim
            // 450 gives scale 1.5, so the 270-unit box becomes 405 pixels wide.
            double scale = dim / 300d;
            g2d.scale(scale, scale);

            // Turns the drawing 45 degrees counter-clockwise about the design centre, so text and
            // box run diagonally.
            g2d.rotate(Math.toRadians(-45), 300d / 2d, 300d / 2d);

            g2d.setColor(new Color(0x8c, 0x00, 0x00));
            g2d.setFont(UIManager.getFont("Label.font").deriveFont(32f));
            Rectangle2D stringBounds = g2d.getFontMetrics().getStringBounds("Reversed", g2d);

            // Centred horizontally on 150. The baseline is 150 minus half the text height minus
            // the bounds' y, which is negative, so the text box is centred vertically.
            g2d.drawString("Reversed",
                    (int) Math.ceil(300d / 2d - stringBounds.getWidth() / 2),
                    (int) Math.ceil(300d / 2d - stringBounds.getHeight() / 2 - stringBounds.getY()));

            g2d.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.drawRoundRect(15, 128, 270, 46, 6, 6);

            g2d.dispose();

            // Recorded here, so the size check in paintLayer matches the image just built.
            lastSize = size;

            return i;
        }
    }


    /**
     * Build a blank ReversedPrintPreviewPanel control.
     */
    public ReversedPrintPreviewPanel() {
        this((JasperDocument) null);
    }


    /**
     * Build a ReversedPrintPreviewPanel control.
     * 
     * @param doc
     */
    public ReversedPrintPreviewPanel(JasperDocument doc) {
        super();
        initialize();
        setDocument(doc);
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Initialize the viewer.
     */
    private void initialize() {
        setLayout(new BorderLayout(3, 3));

        scrollPane = new JScrollPane();
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        scrollPane.getVerticalScrollBar().setBlockIncrement(100);

        add(new JXLayer<JScrollPane>(scrollPane, new ReversalStampLayerUI()),
                BorderLayout.CENTER);

        setPreferredSize(new Dimension(200, 200));
    }

    /**
     * Set the document for this viewer.
     * 
     * @param doc
     */
    public void setDocument(JasperDocument doc) {
        if (doc == null || doc.getJasperPrint() == null) {
            scrollPane.setViewportView(new JLabel("No Pages", SwingConstants.CENTER)); //$NON-NLS-1$
        } else {
            setJasperDocument(doc);
        }
    }

    /**
     * Set the jasper document.
     * 
     * @param doc
     */
    private void setJasperDocument(JasperDocument doc) {
        if (doc == null || doc.getJasperPrint() == null) {
            scrollPane.setViewportView(new JLabel("No Pages", SwingConstants.CENTER)); //$NON-NLS-1$
        } else {
            // Created on the first document that has a JasperPrint; later documents go to the same
            // viewer through setDocument.
            if (viewer == null) {
                viewer = new GaldafenViewer(doc);
                scrollPane.setViewportView(viewer);
            } else {
                viewer.setDocument(doc);
            }
        }
    }
}
