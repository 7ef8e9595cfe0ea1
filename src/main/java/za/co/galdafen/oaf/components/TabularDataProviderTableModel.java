/*
 * Adapts a TabularDataProvider to a Swing table model that footers can total. setDataProvider
 * announces a structure change at once, then applies the current data context on a worker thread
 * and announces the data change on the event dispatch thread. setDataContext does the same work
 * synchronously. Both take the provider's lock around setDataContext. Most other methods delegate
 * straight to the provider.
 */
package za.co.galdafen.oaf.components;

import java.awt.EventQueue;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.oaf.components.table.TotallingTableModel;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Holdings")
public class TabularDataProviderTableModel<T> extends AbstractTableModel
  implements TotallingTableModel
{
  /**
   * Until a provider is set, the row and column counts are 0; the other delegating methods need a
   * provider.
   */
  private TabularDataProvider dataProvider = null;

  /**
   * The worker thread reads this field when it runs, so it applies whatever context is current at
   * that moment.
   */
  private T dataContext = null;

  public TabularDataProvider getDataProvider()
  {
    return dataProvider;
  }

  public void setDataProvider(final TabularDataProvider dataProvider)
  {
    this.dataProvider = dataProvider;
    // Fired before loading so that listeners rebuild their columns for the new provider at once.
    fireTableStructureChanged();
    if (dataProvider != null)
    {
      // Load the data off the event thread, then notify listeners on it
      final Thread newThread = new Thread(new Runnable()
      {
        public void run()
        {
          // Runs on the worker thread, holding the provider's lock as setDataContext does, so the
          // latest context is the one applied last.
          synchronized (dataProvider)
          {
            dataProvider.setDataContext(dataContext);
          }
          // The event is posted to the event dispatch thread so that Swing listeners are not
          // notified from the worker thread.
          EventQueue.invokeLater(new Runnable()
          {
            public void run()
            {
              fireTableDataChanged();
            }
          });
        }
      });
      newThread.start();
    }
  }

  public Class<?> getColumnClass(final int column)
  {
    return dataProvider.getColumnClass(column);
  }

  public int getColumnCount()
  {
    return (dataProvider == null) ? 0 : dataProvider.getColumnCount();
  }

  public String getColumnName(final int column)
  {
    return dataProvider.getColumnName(column);
  }

  public String getDescription()
  {
    return dataProvider.getDescription();
  }

  public String getHyperlink(final int row, final int column)
  {
    return dataProvider.getHyperlink(row, column);
  }

  public String getName()
  {
    return dataProvider.getName();
  }

  public int getRowCount()
  {
    return (dataProvider == null) ? 0 : dataProvider.getRowCount();
  }

  public Number getSummableCellValue(final int row, final int column)
  {
    return dataProvider.getSummableCellValue(row, column);
  }

  public Object getValueAt(final int rowIndex, final int columnIndex)
  {
    return dataProvider.getValueAt(rowIndex, columnIndex);
  }

  public boolean isColumnSummable(final int column)
  {
    return dataProvider.isColumnSummable(column);
  }

  /**
   * Runs on the caller's thread, and listeners receive the data-changed event on that same thread.
   * With no provider the context is only stored; a later setDataProvider applies it.
   */
  public void setDataContext(final T dataContext)
  {
    this.dataContext = dataContext;
    if (dataProvider != null)
      synchronized (dataProvider)
      {
        dataProvider.setDataContext(dataContext);
      }

    fireTableDataChanged();
  }

  public T getDataContext()
  {
    return dataContext;
  }

  public String getColumnFormat(final int column)
  {
    return dataProvider.getColumnFormat(column);
  }

  public int getRowOrdinal(int row)
  {
    return dataProvider.getRowOrdinal(row);
  }

  public boolean isCancelled(int rowIndex)
  {
    return dataProvider.isCancelled(rowIndex);
  }
  
}
