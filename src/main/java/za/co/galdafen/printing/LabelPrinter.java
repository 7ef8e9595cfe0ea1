/*
 * Prints a label document a given number of times through LineDocumentPrinter, choosing one of two
 * paths by the practice's background-label-printing setting. The background path runs a
 * SwingWorker off the event thread and reports, once at the end, only the outcome of the last
 * copy. The foreground path runs a WaitDialog worker that shows a progress panel and reports each
 * failure as it happens. Both paths pass true as the second printDocument argument for the first
 * copy only and false for every later copy.
 */
package za.co.galdafen.printing;

import java.awt.FlowLayout;
import java.io.IOException;

import javax.print.PrintException;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.PrintCancelledException;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;

public class LabelPrinter
{
    /**
     * An inner, not static, class, so it can only be created through a LabelPrinter instance.
     */
    private class PrintingTask extends SwingWorker<Object, Object>
    {
        /**
         * Volatile because doInBackground writes these on a worker thread and done reads them on
         * the event thread.
         */
        private volatile boolean complete = false;
        private volatile String message;
        private LineDocument label;
        private int numberOfLabels;

        public PrintingTask( int numberOfLabels, LineDocument label )
        {
            this.numberOfLabels = numberOfLabels;
            this.label = label;
        }

        @Override
        protected Object doInBackground()
        {
            boolean firstLabel = true;
            for( int i = 0; i < numberOfLabels; i++ )
            {
                try
                {
                    // Each copy overwrites both fields, and an exception leaves complete
                    // unchanged. For example, if copy 1 succeeds and copy 2 throws, complete stays
                    // true and done shows nothing. No catch stops the loop, so every copy is
                    // attempted.
                    complete = LineDocumentPrinter.printDocument( label, firstLabel );
                    message = "Printing " + ( complete ? "complete" : "canceled" );
                }
                catch ( SecurityException e )
                {
                    message = "Sorry, cannot access the printer due to security reasons";
                }
                catch ( PrintCancelledException e )
                {
                    message = "Printing canceled";
                }
                catch ( PrintException e )
                {
                    message = e.getMessage();
                }
                catch ( IOException e )
                {
                    message = e.getMessage();
                }
                
                firstLabel = false;
            }
            
            return null;
        }
        
        @Override
        protected void done()
        {
            // With zero labels the loop never runs, so complete stays false and the dialog is
            // shown with a null message.
            if( !complete )
            {
                Application.showMessage( message, "Background Print", JOptionPane.ERROR_MESSAGE );
            }
        }
    }
    
    private static final class Worker extends WaitDialog.Worker
    {
        private JPanel component;
        private LineDocument label;
        private int numberOfLabels;

        /**
         * numberOfLabels below one makes run print nothing.
         */
        private Worker( int numberOfLabels, LineDocument label )
        {
            this.numberOfLabels = numberOfLabels;
            this.label = label;
        }

        @Override
        public String getDescription()
        {
            return "Printing Labels";
        }

        @Override
        public JComponent getComponent()
        {
            // Built once on first request and reused on later calls.
            if( component == null )
            {
                component = new JPanel();
                component.setLayout( new FlowLayout( FlowLayout.CENTER ) );
                component.add( new LogoLabel( "pc.gif" ) );
                component.add( new LogoLabel( "uploadarrow.gif" ) );
                component.add( new LogoLabel( "buildreport.gif" ) );
            }

            return component;
        }
        
        @Override
        public void run()
        {
            boolean firstLabel = true;
            for( int i = 0; i < numberOfLabels; i++ )
            {
                try
                {
                    LineDocumentPrinter.printDocument( label, firstLabel );
                }
                catch ( PrintCancelledException e )
                {
                    // A cancel stops the remaining copies. Other failures below are reported and
                    // the loop moves on to the next copy.
                    GaldaFen.showInformation( parentDialog, e.getMessage(), "Print Cancelled" );
                    return;
                }
                catch ( PrintException e )
                {
                    // This catch must come before the general Exception catch to get the specific
                    // title.
                    showException( "Label print failed", e );
                }
                catch ( Exception e )
                {
                    showException( e );
                }
                
                firstLabel = false;
            }
        }

        @Override
        public boolean isInteruptable()
        {
            return true;
        }
    }

    /**
     * Print the labels.
     * @param numberOfLabels the number  of labels.
     * @param document the document describing the label.
     */
    public static void printLabels( int numberOfLabels, LineDocument document )
    {
        // The practice setting picks a non-blocking background print or a modal wait dialog.
        if( Practice.getInstance().isBackgroundLabelPrinting() )
        {
            LabelPrinter labelPrinter = new LabelPrinter();
            // The LabelPrinter instance exists only to construct the inner PrintingTask.
            labelPrinter.new PrintingTask( numberOfLabels, document ).execute();
        }
        else
        {
            new WaitDialog( new Worker( numberOfLabels, document ) ).doWork();
        }
    }
}
