/*
 * Splits markers.png into one shared static array of icons on first request and hands out icons by
 * fixed index; each getter loads the array first if it is still null.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;

import za.co.galdafen.dispensing.DefaultMedicineDescriptorExtrasProvider;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.plaf.ImageUtils;

public class MedicineIcons {
	private static final int IDX_QUESTION_MARK = 12;
	private static final int IDX_ICON_OFFSET = 4;
	private static final int IDX_CROSS = 9;
	private static final int IDX_TICK = 10;

	private static ImageIcon[] icons;

	/**
	 * The index is the offset minus the level: level 1 gives index 3 and level -2 gives index 6. A
	 * null level returns null without indexing.
	 */
	public static ImageIcon getPriceLevelIcon(DefaultMedicineDescriptorExtrasProvider.PriceLevel priceLevel)
			throws IOException {

		if (icons == null)
			loadIcons();

		return (priceLevel == null) ? null
				: icons[(-priceLevel.getLevel() + IDX_ICON_OFFSET)];
	}

	public static ImageIcon getMarkerCross() throws IOException {
		if (icons == null)
			loadIcons();

		return icons[IDX_CROSS];
	}

	public static ImageIcon getMarkerTick() throws IOException {
		if (icons == null)
			loadIcons();

		return icons[IDX_TICK];
	}

	private static void loadIcons() throws IOException {
		// The image is looked up relative to the running Application instance's class.
		BufferedImage[] subImages = ImageUtils.getSubImages(Application.getInstance().getClass()
				.getResourceAsStream("images/markers.png"), 13, 16, 16, "png");

		icons = new ImageIcon[subImages.length];

		for (int i = 0; i < icons.length; i++)
			icons[i] = new ImageIcon(subImages[i]);
	}
}
