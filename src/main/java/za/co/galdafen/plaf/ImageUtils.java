package za.co.galdafen.plaf;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Image helpers of the look and feel.
 */
public final class ImageUtils {
	private static final float TRANSLUCENT_ALPHA = 0.5f;

	private ImageUtils() {
	}

	/**
	 * A half-transparent copy of the icon, as drawn for the given component.
	 */
	public static Icon createTranslucentIcon(Component c, Icon icon) {
		// BufferedImage rejects a width or height below 1, and an icon can report 0 or -1.
		int w = Math.max(1, icon.getIconWidth());
		int h = Math.max(1, icon.getIconHeight());
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, TRANSLUCENT_ALPHA));
		// paintIcon needs a component, so an empty JLabel is passed when none is given.
		icon.paintIcon(c == null ? new JLabel() : c, g, 0, 0);
		g.dispose();
		return new ImageIcon(image);
	}

	/**
	 * A half-transparent copy of the icon.
	 */
	public static Icon createTranslucentIcon(Icon icon) {
		return createTranslucentIcon(null, icon);
	}

	/**
	 * A copy of the image drawn with the given opacity (0 to 1).
	 */
	public static BufferedImage getTranslucentImage(Image image, float alpha) {
		// Passing the image through ImageIcon waits for loading. Otherwise getWidth and getHeight
		// can return -1.
		Image loaded = new ImageIcon(image).getImage();
		int w = Math.max(1, loaded.getWidth(null));
		int h = Math.max(1, loaded.getHeight(null));
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		// AlphaComposite rejects alpha outside 0 to 1, so the value is clamped first.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
		g.drawImage(loaded, 0, 0, null);
		g.dispose();
		return result;
	}

	/**
	 * Reads an image strip in the given format and cuts it into count images of width x height,
	 * taken left to right and then row by row.
	 * 
	 * @throws IOException
	 *             when the stream can't be read as that format or holds fewer than count images
	 */
	public static BufferedImage[] getSubImages(InputStream in, int count, int width, int height, String format)
			throws IOException {
		if (in == null)
			throw new IOException("No image to read"); //$NON-NLS-1$
		BufferedImage strip = null;
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		try {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
			if (!readers.hasNext())
				throw new IOException("No reader for image format " + format); //$NON-NLS-1$
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis);
				// Only the first image in the stream is read.
				strip = reader.read(0);
			} finally {
				reader.dispose();
			}
		} finally {
			// iis is null when no image stream can be made from the input. The caller's stream is
			// closed here in every case.
			if (iis != null)
				iis.close();
			in.close();
		}

		// Partial cells at the right and bottom edges are dropped. A 100x40 strip with 32x20 cells
		// holds 3 x 2 = 6 images, so a count of 7 fails.
		int perRow = strip.getWidth() / width;
		int rows = strip.getHeight() / height;
		if (perRow * rows < count)
			throw new IOException("The image holds " + (perRow * rows) + " images of " + width + "x" + height //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ ", not " + count); //$NON-NLS-1$
		BufferedImage[] images = new BufferedImage[count];
		for (int i = 0; i < count; i++) {
			// Image i is at column i % perRow and row i / perRow. With 3 per row and 32x20 cells,
			// i = 4 starts at (32, 20). Each sub-image shares the strip's pixel data.
			images[i] = strip.getSubimage((i % perRow) * width, (i / perRow) * height, width, height);
		}
		return images;
	}
}
