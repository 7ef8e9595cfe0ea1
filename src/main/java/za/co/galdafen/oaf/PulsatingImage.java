/*
 * Swing component that draws an image centred in its bounds with a changing opacity. The first
 * paint starts a timing-framework animator, whose property setter calls setAlpha. setAlpha stores
 * the value and repaints, so each animation step produces a new paint at the new opacity. The
 * constructor converts any Image to a BufferedImage so its size is known for layout and centring.
 * A static helper also builds a one-dimensional Gaussian blur operation.
 */
package za.co.galdafen.oaf;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

public class PulsatingImage extends JComponent {
        
    private static final long serialVersionUID = 1L;
    private BufferedImage image;
    /**
     * Starts at zero, so nothing is visible until the animator drives it into its 0.2 to 1.0
     * range.
     */
    private float alpha = 0.0f;
    private boolean animStarted;
    private PropertySetter setter =
        new PropertySetter(this, "alpha", 0.2f, 1.0f);
    /**
     * Runs 1500 ms per cycle for 5 cycles, reversing direction each time, so the opacity rises
     * from 0.2 to 1.0 and then falls back.
     */
    private Animator animator = new Animator(1500, 5, Animator.RepeatBehavior.REVERSE,
        setter);
    
    public PulsatingImage(Image image) {
        this.image = toBufferedImage(image);
        this.animStarted = false;
    }
    
    
    @Override
	public Dimension getPreferredSize() {
		return new Dimension(image.getWidth(), image.getHeight());
	}


	@Override
    protected void paintComponent(Graphics g) {
        // The flag makes only the first paint start the animator; later repaints triggered by
        // setAlpha do not start it again.
        if (animStarted == false) {
            startAnimator();
            animStarted = true;
        }

        // Example: a component 100 pixels wide with a 60 pixel image gives x = 20; a component
        // smaller than the image gives a negative offset, and the image is clipped on both sides.
        int x = (getWidth() - image.getWidth()) / 2;
        int y = (getHeight() - image.getHeight()) / 2;

        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setComposite(AlphaComposite.SrcOver.derive(getAlpha()));
        g2d.drawImage(image, x, y, null);
    }

    public void startAnimator() {
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        repaint();
    }

    /**
     * Example: radius 3 gives a 7-entry kernel with sigma 1. Its weights before normalising are
     * about 0.399, 0.242, 0.054 and 0.004, moving out from the centre. Dividing by their sum of
     * about 1.0 makes them total one, so the blur keeps overall brightness.
     */
    public static ConvolveOp getGaussianBlurFilter(int radius,
            boolean horizontal) {
        if(radius < 1) {
            throw new IllegalArgumentException("Radius must be >= 1");
        }

        int size = radius * 2 + 1;
        float[] data = new float[size];

        float sigma = radius / 3.0f;
        float twoSigmaSquare = 2.0f * sigma * sigma;
        float sigmaRoot = (float) Math.sqrt(twoSigmaSquare * Math.PI);
        float total = 0.0f;

        for(int i = -radius; i <= radius; i++) {
            float distance = i * i;
            int index = i + radius;
            data[index] = (float) Math.exp(-distance / twoSigmaSquare) / sigmaRoot;
            total += data[index];
        }

        for(int i = 0; i < data.length; i++) {
            data[i] /= total;
        }        

        Kernel kernel = null;
        if(horizontal) {
            kernel = new Kernel(size, 1, data);
        } else {
            kernel = new Kernel(1, size, data);
        }
        // EDGE_NO_OP copies pixels within the radius of the border unchanged instead of blurring
        // them.
        return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    }

    public static BufferedImage toBufferedImage(Image image) {
        if(image instanceof BufferedImage) {
            return (BufferedImage)image;
        }

        // Wrapping the image in ImageIcon waits for it to load, so the width and height read below
        // are known.
        image = new ImageIcon(image).getImage();

        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try {
            // BITMASK keeps every pixel either fully opaque or fully transparent.
            int transparency = Transparency.BITMASK;

            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            bimage = gc.createCompatibleImage(
                image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException e) {
            // The system does not have a screen
        }

        // Reached when there is no screen or the configuration produced no image; the ARGB type
        // keeps full alpha.
        if (bimage == null) {
            // Create a buffered image with an alpha channel
            int type = BufferedImage.TYPE_INT_ARGB;
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }

        // Copy image to buffered image
        Graphics g = bimage.createGraphics();

        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bimage;
    }
}
