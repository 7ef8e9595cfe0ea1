/*
 * Shows one small icon per provider for the current object, laid out in a grid. setIconProviders
 * must be called before setIconObject or build, because loadIconInfo walks the provider array
 * directly. setIconObject stores the object and rebuilds at once. Each build clears the labels,
 * colours and sorted set, asks every provider for its tiny icon, and adds one label per kept entry
 * in id order.
 */
package za.co.galdafen.oaf.components;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.icon.EmptyIcon;

import za.co.galdafen.oaf.IconInfo;
import za.co.galdafen.oaf.IconProvider;
import za.co.galdafen.utils.Utils;

public class IconPanel<T> extends JPanel {
	private IconProvider<T>[] iconProviders;
	private int rows = 1;

	/**
	 * Orders entries by id; the TreeSet drops any entry this ranks equal to one already held, so
	 * two providers giving the same id produce a single label.
	 */
	Comparator<IconInfo> comparator = new Comparator<IconInfo>() {
		@Override
		public int compare(IconInfo o1, IconInfo o2) {
			return Utils.compare(o1.getId(), o2.getId());
		}
	};

	private final EmptyIcon emptyIcon = new EmptyIcon(16, 16);

	private SortedSet<IconInfo> sortedIconInfo = new TreeSet<IconInfo>(
			comparator);
	private T iconProviderType;
	private Color defaultBackgroundColor;
	private Color defaultForgroundColor;

	public IconPanel(Color defaultBackgroundColor, Color defaultForgroundColor) {
		this.defaultBackgroundColor = defaultBackgroundColor;
		this.defaultForgroundColor = defaultForgroundColor;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setIconProviders(IconProvider<T>[] iconProviders) {
		this.iconProviders = iconProviders;
	}

	public void setIconObject(T iconProviderType) {
		this.iconProviderType = iconProviderType;
		build();
	}

	public void build() {
		clearIcons();
		loadIconInfo();
		int len = sortedIconInfo.size();
		// GridLayout keeps the row count and derives the columns from the number of labels: with
		// rows 2 and 3 icons it lays out 2 by 2, and with rows 1 it lays out one row of 3.
		setLayout(new GridLayout(rows, len));
		for (IconInfo iconInfo : sortedIconInfo) {
			Icon icon;

			if (iconInfo != null) {
				icon = iconInfo.getIcon();
				if (icon == null) {
					// A provider entry without an icon still gets a blank 16 by 16 slot.
					icon = emptyIcon;
				}
				add(new JLabel(icon));
			}
		}
		invalidate();
	}

	private void loadIconInfo() {
		for (IconProvider<T> iconProvider : iconProviders) {
			IconInfo ii = iconProvider.getTinyIcon(iconProviderType);
			if (ii != null) {
				sortedIconInfo.add(ii);
			}
		}
	}

	private void clearIcons() {
		removeAll();
		setBackground(defaultBackgroundColor);
		setForeground(defaultForgroundColor);
		sortedIconInfo.clear();
	}

}
