/*
 * Builds a PNG strip of solid square tiles, each filled with a colour taken from its index times
 * 10. It then checks that ImageUtils.getSubImages cuts the requested count of tiles from the strip
 * in row-major order. Asking for more tiles than the strip holds must throw IOException.
 */
package za.co.galdafen.plaf;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Marker icons are cut from one image strip, in order, left to right and row by row.
 */
public class ImageUtilsTest {

	private static byte[] strip(int columns, int rows, int size) throws IOException {
		BufferedImage image = new BufferedImage(columns * size, rows * size, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < columns * rows; i++) {
			// Tile i sits at column i % columns and row i / columns, so in a 3-column strip tile 4
			// starts at (16,16).
			int x0 = (i % columns) * size, y0 = (i / columns) * size;
			for (int x = 0; x < size; x++)
				for (int y = 0; y < size; y++)
					image.setRGB(x0 + x, y0 + y, i * 10);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void cutsTheStripInOrder() throws IOException {
		BufferedImage[] images = ImageUtils.getSubImages(new ByteArrayInputStream(strip(3, 2, 16)), 5, 16, 16, "png");
		assertEquals(5, images.length);
		for (int i = 0; i < 5; i++) {
			assertEquals(16, images[i].getWidth());
			// getRGB returns the pixel with an alpha byte, and the 0xFFFFFF mask drops it, so tile
			// 4 reads 40.
			assertEquals(i * 10, images[i].getRGB(8, 8) & 0xFFFFFF);
		}
	}

	@Test(expected = IOException.class)
	public void tooSmallAStripFails() throws IOException {
		// A 2 by 1 strip holds only two tiles, so a third cannot be cut from it.
		ImageUtils.getSubImages(new ByteArrayInputStream(strip(2, 1, 16)), 3, 16, 16, "png");
	}
}
