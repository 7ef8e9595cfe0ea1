/*
 * Table model over an array of venues with three columns (icon, name, place of service),
 * optionally followed by one blank row. setVenues replaces the whole array. Each accessor checks
 * its index against the array, so the blank row and a null array yield null values, a null venue
 * and an inactive flag.
 */
package za.co.galdafen.administration.ui;

import java.beans.Beans;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.billing.ui.VenueLookupTableModel;

public class VenueTableModel extends AbstractTableModel {
  private static final long serialVersionUID = 1L;
  private Venue[] venues = null;
  /**
   * Defaults to true, and the model then reports one row more than there are venues.
   */
  private boolean emptyRowVisible = true;
  public static final int COLUMN_ICON = 0;
  public static final int COLUMN_DESC = 1;
  public static final int COLUMN_POS = 2;
  /**
   * The order must match the COLUMN_ constants, which index into this array.
   */
  public static final String colNames[] = { "Icon", "Venue", "Place of Service" };

  public VenueTableModel() {
      super();
  }

  public VenueTableModel(boolean emptyRowVisible) {
      this.emptyRowVisible = emptyRowVisible;
  }

  public String getColumnName(int column) {
      return colNames[column];
  }

  public int getColumnCount() {
      return colNames.length;
  }

  /**
   * Example: with 3 venues and the empty row visible this gives 4. With no venues set it gives 1.
   */
  public int getRowCount() {
      if (emptyRowVisible) {
          return 1 + (venues == null ? 0 : venues.length);
      }
      return venues == null ? 0 : venues.length;
  }

  public Object getValueAt(int iRow, int iCol) {

          // Covers the empty row: with 3 venues, row 3 returns null in every column.
          if (venues == null || iRow >= venues.length) {
              return null;
          }
          Venue venue = venues[iRow];
          switch (iCol) {
            case COLUMN_ICON:
                return venue == null ? null : VenueLookupTableModel.VenueController.getIconForVenue(venue);
            case COLUMN_DESC:
                return venue == null ? null : venue.getName();
            case COLUMN_POS:
                return venue == null ? null : venue.getPlaceOfService();
          }
          return null;
      }
  

  public void setVenues(Venue[] venues) {
      
      // At design time the call is ignored, so the model stays empty in a GUI builder.
      if (!Beans.isDesignTime()) {
          this.venues = venues;
          fireTableDataChanged();
      }
  }

  public Class getColumnClass(int columnIndex) {
      switch (columnIndex) {
      case COLUMN_ICON:
          return Icon.class;
      case COLUMN_DESC:
      case COLUMN_POS:
      default:
          return String.class;
      }
  }

  public boolean isEmptyRowVisible() {
      return emptyRowVisible;
  }

  public void setEmptyRowVisible(boolean emptyRowVisible) {
      this.emptyRowVisible = emptyRowVisible;
      this.fireTableDataChanged();
  }

  /**
   * Returns null for the empty row or any index outside the array, and the panel's actions then do
   * nothing.
   */
  public Venue getVenue (int row) {
      if (venues != null && row >=0 && row < venues.length) {
          return venues[row];
      }
      return null;
  }
  
  public boolean isInactive (int row) {
      // The empty row, and any row beyond the array, counts as inactive, so it is highlighted as
      // well. Before any venues are set, every row counts as inactive.
      if (venues != null && row < venues.length) {
      return !venues[row].isActive();
      }
      else {
          return true;
      }
  }

}
