package za.co.galdafen.oaf.components.table;

import java.beans.Beans;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.oaf.Application;

public abstract class BackgroundTableModel extends AbstractTableModel {

	protected BackgroundTableModel() {
		
	}
	
	protected abstract void queryDone();
	
	protected abstract Object execute();
	
	protected void startBackgroundQuery() {
		
		// Nothing runs in a GUI builder at design time, so queryDone is never called there either.
		if (!Beans.isDesignTime()) {
			new QueryWorker().execute();
		}
	}
	

	private final class QueryWorker extends SwingWorker<Object, Object> {

		public QueryWorker() {
			super();
		}

		@Override
		protected void done() {
		
			// done() runs on the event dispatch thread, so queryDone may update the model and fire
			// events; the result of execute() is not passed on to it. A failed query is shown to
			// the user instead.
			try {
				get();
			} catch (InterruptedException e) {
				return;
			} catch (ExecutionException e) {
				Application.showThrowable(null, null, e.getCause());
				return;
			}
			BackgroundTableModel.this.queryDone();
		}

		@Override
		protected Object doInBackground() throws Exception {
			if (!Beans.isDesignTime()) {
				// the model's query, not SwingWorker.execute()
				return BackgroundTableModel.this.execute();
			}
			
			return null;
		}
		
	}

}
