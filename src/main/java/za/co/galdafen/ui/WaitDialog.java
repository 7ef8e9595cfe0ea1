/*
 * A modal dialog that runs a Worker on a background daemon thread while showing an indeterminate
 * progress bar, the worker's optional component, and either a Cancel button or a "Please Wait..."
 * label. doWork starts the thread before setVisible, because showing a modal dialog blocks until
 * it is hidden. When the worker returns or fails, the thread reports any failure and queues
 * workDone on the event thread, which closes the dialog.
 */
package za.co.galdafen.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public final class WaitDialog extends JDialog
{

	private Worker worker;
	private JProgressBar progressBar;

	/**
	 * Constructor for a Wait Dialog.
	 */
	public WaitDialog(JFrame parent, Worker worker)
	{
		super(parent, worker.getDescription(), true);
		
		initialize(worker);
		
	}

	public WaitDialog(Worker worker)
	{
		this(GaldaFen.getMainFrame(), worker);
	}
	
	private void initialize(Worker worker)
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.worker = worker;
		getContentPane().setLayout(new BorderLayout());
		((JPanel)getContentPane()).setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(2, 2));
		getContentPane().add(panel, BorderLayout.CENTER);
		
		// Get optional component from worker
		JComponent component = worker.getComponent();
		if(component != null)
		{	// Add to dialog
			panel.add(component, BorderLayout.CENTER);
		}
		
		progressBar = new JProgressBar();
		
		progressBar.setIndeterminate(true);
		panel.add(progressBar, BorderLayout.SOUTH);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		buttonPanel.setLayout(new ButtonAreaLayout());

		// Cancel interrupts the worker thread and closes the dialog at once; how soon the work
		// actually stops depends on the worker checking its interrupt status.
		if(worker.isInteruptable())
		{
			JButton button = new JButton("Cancel");
			button.setMnemonic('c');
			button.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					WaitDialog.this.worker.interupt();
					dispose();
				}
			});

			buttonPanel.add(button);			
		}
		else
		{
			buttonPanel.add(new JLabel("Please Wait..."));
		}
		
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		pack();
		// Passing null centres the dialog on the screen.
		setLocationRelativeTo(null);
	}

	public void doWork()
	{
		startWork();
		setVisible(true);
	}
	
	protected void startWork()
	{
		getGlassPane().setVisible(true);
		worker.parentDialog = WaitDialog.this;
		// super.run() calls the worker's run. Any Exception or Error is shown with this dialog as
		// its parent, and workDone is queued in every case.
		Thread workerThread = new Thread(worker, "ProgressWorker"){
			public void run()
			{
				try
				{
					super.run();
				}
				catch(Exception e)
				{
					GaldaFen.showException(WaitDialog.this, null, e, true);
				}
				catch(Error e)
				{
					GaldaFen.showRuntimeError(WaitDialog.this, e);
				}
				
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						workDone();
					}});
			}
		};
		// The thread is a daemon, so an unfinished worker does not keep the JVM running.
		workerThread.setDaemon(true);
		workerThread.setPriority(worker.getPriority());
		// Stored so that interupt can reach the thread; before startWork runs, this field is null.
		worker.workerThread = workerThread;
		workerThread.start();
	}
	
	protected void workDone()
	{
		getGlassPane().setVisible(false);
		progressBar.setIndeterminate(false);
		dispose();
	}
	
	public abstract static class Worker implements Runnable
	{
		
		/**
		 * Never set here; subclasses set it, and callers read it through failed().
		 */
		protected boolean failed = false;
		protected WaitDialog parentDialog;
		
		private Thread workerThread;
		
		public abstract String getDescription();
		public int getPriority(){ return Thread.NORM_PRIORITY;}
		
		public boolean isInteruptable(){ return true;}
		
		public JComponent getComponent(){ return null;}
		
		public void interupt(){ workerThread.interrupt();}
		
		public boolean failed(){ return failed;}
		
		protected final void showException(String title, Exception e)
		{
			GaldaFen.showThrowable(parentDialog, title, e);
		}
		
		protected final void showException(Exception e)
		{	// Use default title
			GaldaFen.showThrowable(parentDialog, null, e);
		}
	}
	
	protected void processWindowEvent(WindowEvent e)
	{
		if(e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// For a worker that cannot be interrupted, the close request is ignored entirely,
			// because the default window handling is skipped.
			if(!worker.isInteruptable())
				return;	// Ignore
			
			worker.interupt();
		}
		
		super.processWindowEvent(e);
		
		// Brings the dialog to the front once it has opened, after the current event has been
		// handled.
		if(e.getID() == WindowEvent.WINDOW_OPENED)
			EventQueue.invokeLater(new Runnable(){
				public void run()
				{
					toFront();
				}});
	}
}
