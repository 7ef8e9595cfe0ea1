/*
 * Hub step for stock control. Its constructor groups actions into three sets: stock operations,
 * reports, and import and export. Its UI is a lazily created OpenGRNPanel of open goods received
 * notes. Choosing a note, or any stock or report action, puts a child step with this step as
 * parent on the main frame, while import and export open dialogs instead. Two static factories
 * build SetStockStep instances that edit one item's minimum or maximum level.
 */
package za.co.galdafen.stock.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.stock.GoodsRecievedNote;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.validation.ValidationException;

public class StockControlStep extends AbstractUIStep {

	private OpenGRNPanel ui;

	/**
	 * Creates new StockControlStep
	 * @param id step id
	 * @param parent parent step
	 */
	public StockControlStep(String id, UIStep parent) {

		// Unlike StockAdjustmentStep, this passes a step id instead of a task to the superclass;
		// the inner actions still read the inherited task field.
		super("Stock Control", id, parent); //$NON-NLS-1$
		
        ActionGroup group = new ActionGroup();
        
        group.addAction(new GoodsRecievedAction());
        group.addAction(new GoodsTransferAction());
        group.addAction(new SetStockAction());
        group.addAction(new StockAdjustmentAction());
        group.addAction(new StockTakeAction());
        this.addActionGroup(group);
        
        // Each ActionGroup is added as its own set, so reports and import/export stay apart from
        // the stock operations.
        group = new ActionGroup();
    	group.addAction(new ReportsAction());
        this.addActionGroup(group);
        
        group = new ActionGroup();
    	group.addAction(new ImportAction());
    	group.addAction(new ExportAction());
        this.addActionGroup(group);
        
	}

	/**
	 * Creates UI
	 */
	public JComponent getUI() {
		if (this.ui==null) {
			this.ui=new OpenGRNPanel();
			// A selection arrives as a plain object and is cast to a goods received note, so the
			// panel must select only notes.
			this.ui.addObjectSelectionListener(new ObjectSelectionListener(){
				public void objectSelected(ObjectSelectionEvent e) {
					grnSelected((GoodsRecievedNote)e.getSelection());
				}});
			
		}
		return this.ui;
	}
	
	protected void grnSelected(GoodsRecievedNote grn) {
		// A null selection is ignored, so clearing the selection opens nothing.
		if (grn==null) {
			return;
		}
		// This opens the same step as GoodsRecievedAction, but setGRN loads it with the chosen
		// note before it is shown.
		GoodsRecievedStep goodsRecievedStep=new GoodsRecievedStep(task, this);
		goodsRecievedStep.setGRN(grn);
		getMainFrame().setUiStep(goodsRecievedStep);
	}



	/**
	 * The actions for stock operations and reports are inner classes because they need the
	 * enclosing step's task and use the step as the parent of the step they open.
	 */
	private class GoodsRecievedAction extends AbstractAction{

		public GoodsRecievedAction() {
			super(Strings.getString("StockControlStep.GoodsReceived"));
			this.putValue(MNEMONIC_KEY, Integer.valueOf('G'));
		}

		public void actionPerformed(ActionEvent e) {
			GoodsRecievedStep goodsRecievedStep=new GoodsRecievedStep(task, StockControlStep.this);
			getMainFrame().setUiStep(goodsRecievedStep);
		}
	}
	
	private class GoodsTransferAction extends AbstractAction{

		public GoodsTransferAction() {
			super(Strings.getString("StockControlStep.GoodsTransfer"));
			this.putValue(MNEMONIC_KEY, new Integer('N'));
		}

		public void actionPerformed(ActionEvent e) {
			// Unlike the other steps, this one is built from a name and the parent, not from the
			// task.
			GoodsTransferStep goodsTransferStep=new GoodsTransferStep("Goods Transfer", StockControlStep.this);
			getMainFrame().setUiStep(goodsTransferStep);
		}
	}
	
	private class SetStockAction extends AbstractAction{

		public SetStockAction() {
			super(Strings.getString("StockControlStep.SetStock"));
			this.putValue(MNEMONIC_KEY, Integer.valueOf('S'));
		}

		public void actionPerformed(ActionEvent e) {
			// mode 0: set stock
			SetStockStep setStockStep=new SetStockStep(task, StockControlStep.this, null, 0);
			getMainFrame().setUiStep(setStockStep);
		}
	}
	
	private class StockAdjustmentAction extends AbstractAction{
	
		public StockAdjustmentAction() {
			super(Strings.getString("StockControlStep.StockAdjustment"));
			this.putValue(MNEMONIC_KEY, Integer.valueOf('A'));
		}
	
		public void actionPerformed(ActionEvent e) {
			StockAdjustmentStep adjustStep=new StockAdjustmentStep(task, StockControlStep.this);
			getMainFrame().setUiStep(adjustStep);
		}
	}
	
	private class StockTakeAction extends AbstractAction{

		public StockTakeAction() {
			super(Strings.getString("Stock.StockTake"));
			this.putValue(MNEMONIC_KEY, Integer.valueOf('T'));
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			StockTakeStep stockTakeUI=new StockTakeStep(task, StockControlStep.this);
			getMainFrame().setUiStep(stockTakeUI);
		}
	}

	private class ReportsAction extends AbstractAction{

		public ReportsAction() {
			super(Strings.getString("StockControlStep.Reports"));
			this.putValue(MNEMONIC_KEY, Integer.valueOf('R'));
		}

		public void actionPerformed(ActionEvent e) {
			StockReportsStep step=new StockReportsStep(task, StockControlStep.this);
			getMainFrame().setUiStep(step);
		}
	}
	
    /**
     * Import and export are static because they need only the main frame to own their dialogs, not
     * this step.
     */
    private static class ImportAction extends AbstractAction {

        public ImportAction() {
            super(Strings.getString("Stock.Import"));
            putValue(MNEMONIC_KEY, Integer.valueOf('I'));
        }

        public void actionPerformed(ActionEvent e) {
        	ImportStockDialog dlg=new ImportStockDialog(GaldaFen.getMainFrame());
        	dlg.setVisible(true);
        }

    }
    
    private static class ExportAction extends AbstractAction {

        public ExportAction() {
            super(Strings.getString("Stock.Export"));
            putValue(MNEMONIC_KEY, Integer.valueOf('E'));
        }

        public void actionPerformed(ActionEvent e) {
        	ExportStockDialog dlg=new ExportStockDialog(GaldaFen.getMainFrame());
        	dlg.setVisible(true);
        }

    }
    
    
	/**
	 * Accept not supported for this step
	 * @throws ValidationException 
	 * @throws IOException 
	 */
	public boolean accept() throws ValidationException, IOException {
		// Always false, so this step is never accepted; the user leaves it through its actions or
		// navigation.
		return false;
	}

	/**
	 * Refreshes the open GRN list.
	 */
	@Override
	public void activate() {
		// The list is refreshed before the inherited activation. ui is created only in getUI, so
		// this relies on getUI having already run.
		this.ui.refresh();
		super.activate();
	}
	
	/**
	 * Static so other code can open the minimum-level editor for one stock item without a
	 * StockControlStep; the caller supplies the task and the parent step.
	 */
	public static final SetStockStep createChangeMinStep(String stockCode, Task task, UIStep uiStep) throws CacheException {
		// mode 5: change minimum level
		return new SetStockStep(task, uiStep, stockCode, 5);
	}
	
	/**
	 * Same as createChangeMinStep but opens the maximum-level editor for the given stock code.
	 */
	public static final SetStockStep createChangeMaxStep(String stockCode, Task task, UIStep uiStep) throws CacheException {
		// mode 6: change maximum level
		return new SetStockStep(task, uiStep, stockCode, 6);
	}
	
}
