/*
 * Drives the stock take screen: it loads the current stock take into a StockTakePanel. It offers
 * actions to accept and apply the stock take, save it for later, discard it, start a new one and
 * print stock sheets. Each database write opens its own connection with auto-commit off, commits
 * on success, rolls back on any exception and closes the connection in finally. The stockTake
 * field is the shared state: when it is null the accept, save, discard and print actions are
 * disabled, and accepting sets it back to null. getUI must run before activate, since activate
 * uses the panel.
 */
package za.co.galdafen.stock.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.stock.StockTake;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class StockTakeStep extends AbstractUIStep {
  private StockTakePanel ui;
  private StockTake stockTake;
  
  private AcceptStepAction acceptAction;
  private SaveStockTakeAction saveAction;
  private DiscardStepAction abortAction;
  private StockSheetAction reportAction;
  
  /**
   * Opens a print preview of the stock sheet for the current stock take, with this step as the
   * step to return to.
   */
  private final class StockSheetAction extends AbstractAction {
    public StockSheetAction() {
      this.putValue(NAME, "<html><body align=\"center\"><b><u>P</u>rint Stock Sheets</body></html>"); //$NON-NLS-1$
      this.putValue(MNEMONIC_KEY, KeyEvent.VK_P);
    }

    public final void actionPerformed(ActionEvent e) {
      getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(
          new StockTakeSheet(stockTake), task, StockTakeStep.this));
    }
  }

  /**
   * Adds three action groups: accept, save and discard; new stock take; and print stock sheets.
   */
  public StockTakeStep(Task task, UIStep parentStep) {
    super("Stock Take", task, null, parentStep); //$NON-NLS-1$
    
    ActionGroup group = new ActionGroup();
    
    (group = new ActionGroup()).addAction(acceptAction = new AcceptStepAction(this));
    
    acceptAction.putValue(AbstractAction.NAME, 
        "<html><body align=\"center\"><b><u>A</u>ccept</b> and<br><b>Update Stock</b></body></html>"); //$NON-NLS-1$
    group.addAction(saveAction = new SaveStockTakeAction());
    group.addAction(abortAction = new DiscardStepAction(this));
    
    addActionGroup(group);
    
    (group = new ActionGroup()).addAction(new NewStockTakeAction());
    addActionGroup(group);
    
    (group = new ActionGroup()).addAction(reportAction = new StockSheetAction());
    addActionGroup(group);
  }
  
  @Override
  public JComponent getUI() {
    // The panel is created once, with whatever stockTake holds at that moment, which is null until
    // activate loads one.
    if (ui == null) {
      ui = new StockTakePanel(stockTake);
    }

    return ui;
  }
  
  @Override
  public boolean accept() throws ValidationException, IOException {
    if(ui.validateAll(true)) {
      
      Connection connection = null;
      
      try {
        connection = CacheManager.createConnection();
        connection.setAutoCommit(false);
        stockTake.completeStockStake(connection);
        connection.commit();
      } catch (Exception e) {
        if(connection != null) {
          try {
            connection.rollback();
          } catch (SQLException e1) {
            LogUtils.logException(e1);
          }
        }
        
        // A failed completion is reported and the stock take stays open on this step.
        Application.showException(e);
        return false;
      } finally {
        if(connection != null) {
          try {
            connection.close();
          } catch (SQLException e) {
            LogUtils.logException(e);
          }
        }
      }
      
      int resp = GaldaFen.showConfirmation(
          "<html>Do you want to print a <b>Stock Variance Report?</b></html>", //$NON-NLS-1$
          "Print Stock Variance"); //$NON-NLS-1$
      
      try {
        if(resp == JOptionPane.YES_OPTION) {
          // The report is built and printed before the finally block clears stockTake.
          StockVarianceReport r = new StockVarianceReport(stockTake);
          new JasperDocumentBuilder(r).buildDocument();
          JasperDocumentPrinter.printDocument(r);
        }
      } finally {
        stockTake = null;
        ui.setStockTake(null);
        updateActions();
      }
      
      GaldaFen.getMainFrame().setUiStep(getParentStep());
      return true;
    }
    
    return false;
  }
  
  @Override
  public void activate() {
    // Loads the current stock take only when none is held, so returning to this step keeps the
    // item values already entered.
    if(stockTake == null) {
      try {
        stockTake = StockTake.getCurrentStockStake();
        ui.setStockTake(stockTake);
        updateActions();
      } catch (CacheException e) {
        GaldaFen.showException(e);
      }
    }
    
    // Falls back to the base activation when the panel has no rows to focus.
    if(!ui.activate()) {
      super.activate();
    }
  }
  
  @Override
  public void updateActions() {
    boolean enabled = stockTake != null;
    acceptAction.setEnabled(enabled);
    abortAction.setEnabled(enabled);
    saveAction.setEnabled(enabled);
    reportAction.setEnabled(enabled);
  }
  
  private final class SaveStockTakeAction extends AbstractAction {
    public SaveStockTakeAction() {
      this.putValue(NAME, "<html><body align=\"center\"><b><u>S</u>ave Stock Take</b><br>for Later</body></html>");
      this.putValue(MNEMONIC_KEY, KeyEvent.VK_S);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // validateAll(false) checks no items, so a partly filled stock take can be saved. The step
      // returns to the parent after the attempt, including when the save failed and the error was
      // shown.
      if(ui.validateAll(false)) {
        Connection connection = null;
        
        try {
          connection = CacheManager.createConnection();
          connection.setAutoCommit(false);
          stockTake.update(connection);
          connection.commit();
        } catch (Exception e2) {
          if(connection != null) {
            try {
              connection.rollback();
            } catch (SQLException e1) {
              LogUtils.logException(e1);
            }
          }
          
          Application.showException(e2);
        } finally  {
          if(connection != null) {
            try {
              connection.close();
            } catch (SQLException e1) {
              LogUtils.logException(e1);
            }
          }
        }
        
        GaldaFen.getMainFrame().setUiStep(getParentStep());
      }
    }
  }
  
  private final class NewStockTakeAction extends AbstractAction {
    public NewStockTakeAction() {
      this.putValue(NAME, "<html><body align=\"center\"><b><u>N</u>ew S</u>tock Take</b></body></html>");
      this.putValue(MNEMONIC_KEY, KeyEvent.VK_N);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // Asks for confirmation only when a stock take is already loaded; any answer but yes leaves
      // the current one in place.
      if(stockTake != null && GaldaFen.showConfirmation("Do you want to discard the current Stock Take?", "New Stock Take") != JOptionPane.YES_OPTION) {
        return;
      }
      
      Connection connection = null;
      
      try {
        connection = CacheManager.createConnection();
        connection.setAutoCommit(false);
        stockTake = StockTake.createNewStockTake(connection);
        connection.commit();
        // The panel and actions are updated only after the commit succeeds.
        ui.setStockTake(stockTake);
        updateActions();
      } catch (Exception e2) {
        if(connection != null) {
          try {
            connection.rollback();
          } catch (SQLException e1) {
            LogUtils.logException(e1);
          }
        }
        
        Application.showException(e2);
      } finally  {
        if(connection != null) {
          try {
            connection.close();
          } catch (SQLException e1) {
            LogUtils.logException(e1);
          }
        }
      }
    }
  }
}
