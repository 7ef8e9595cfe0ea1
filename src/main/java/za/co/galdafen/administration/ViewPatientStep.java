/*
 * Runs the patient administration step. A ChoosePatientPanel chooses a patient, and four action
 * groups offer removing that patient, listing patients as a PDF or full spreadsheet, changing the
 * WCA scheme, and exporting for bulk SMS. Choosing a patient stores it in the shared patient field
 * and calls updateActions to enable or disable the remove and scheme actions. Both spreadsheet
 * exports first get a file name from getXLSFileName, then run a query and export inside a
 * WaitDialog worker. activate switches the application's current interaction node to the
 * "view_patient" child node, and deactivate restores the node that was current before.
 */
package za.co.galdafen.administration;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.ChangableWCAClaim;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ChoosePatientPanel;
import za.co.galdafen.patient.ui.PatientListener;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.reactor.ui.ReactorSession;
import za.co.galdafen.reporting.PatientListReport;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

final class ViewPatientStep extends AbstractUIStep
{
    private ChoosePatientPanel ui;

    private Patient patient;

    private RemovePatientAction removeAction;

    private ChangeWCASchemeAction changeSchemeAction;

    private InteractionNode prevNode;
    
    /**
     * Runs the bulk SMS export. Query results for the "Patient.GetForBulkSMS" key go to
     * SMSPatientExcelExport, writing to the chosen file.
     */
    private static final class Worker extends WaitDialog.Worker
    {
        private JPanel component;

		String fileName;
	    private Worker(String fileName)
	    {
	        super();
	        this.fileName = fileName;
	    }
		@Override
        public String getDescription()
        {
            return "Creating Spreadsheet";
        }
        
        /**
         * The dialog gets a fixed 200 by 20 empty panel, created once and reused.
         */
        @Override
        public JComponent getComponent()
        {
            if(component == null)
            {
                component = new JPanel();
                component.setLayout(new FlowLayout(FlowLayout.CENTER));
                component.setPreferredSize(new Dimension(200, 20));
            }
            return component;
        }
        
        @Override
        public void run()
        {
            try
            {
                SMSPatientExcelExport excelExport = new SMSPatientExcelExport(
				    CacheManager.executeQuery(Strings
						    .getString("Patient.GetForBulkSMS")), fileName);
                excelExport.export();
            }
            catch(IOException e)
            {
                GaldaFen.showException(e);
                LogUtils.logException(e);
            }
        }

        @Override
        public boolean isInteruptable()
        {
            return false;
        }
    }
    
    /**
     * Runs the full patient export. The caller builds the export object with the file name, and
     * run supplies its query results.
     */
    private static final class ExportWorker extends WaitDialog.Worker
    {
        private JPanel component;
		private FullPatientExcelExport fullExcelExport;

		private ExportWorker(FullPatientExcelExport fullExcelExport)
        {
            super();
                this.fullExcelExport = fullExcelExport;
        }

		@Override
        public String getDescription()
        {
            return "Creating Spreadsheet";
        }
        
        @Override
        public JComponent getComponent()
        {
            if(component == null)
            {
                component = new JPanel();
                component.setLayout(new FlowLayout(FlowLayout.CENTER));
                component.setPreferredSize(new Dimension(200, 20));
            }
            return component;
        }
        
        @Override
        public void run()
        {
            try
            {     
                // setResults must come before export, since the export object is created without
                // any results.
                fullExcelExport.setResults( CacheManager.executeQuery(Strings
						    .getString("Patient.GetFullPatientDetailsForExport")));                
                fullExcelExport.export();
            }
            catch(IOException e)
            {
                GaldaFen.showException(e);
                LogUtils.logException(e);
            }
        }

        @Override
        public boolean isInteruptable()
        {
            return false;
        }
    }

    private final class RemovePatientAction extends AbstractAction
    {
        public RemovePatientAction()
        {
            putValue(NAME, "Remove Patient");
            putValue(MNEMONIC_KEY, new Integer('R'));
        }

        /**
         * Runs only while a patient is chosen, because updateActions disables it otherwise.
         */
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                // A patient that is not unused is refused through a ValidationException, which the
                // catch below shows as a validation error.
                if(!patient.isUnused())
                {
                    throw new ValidationException(patient.getDisplayName() + " has one or more Bills. This patient cannot be deleted.");
                }
                PatientRemover patientRemover = new PatientRemover(
                        ReactorSession.root(), patient);
                // The panel and the stored patient are cleared only when the remover reports
                // success.
                if(patientRemover.execute(new DeletePatientActor()))
                {
					GaldaFen.showMessage("Patient has been deleted",
					    "Delete Patient", JOptionPane.INFORMATION_MESSAGE);

                    ui.setPatient(null);
                    patient = null;
                }
            }
            catch(ValidationException validationException)
            {
                Application.showValidationError(validationException.getMessage());
            }
            catch (Exception e)
            {
            	Application.showException(e);
            }

        }
    }
    
    
    /**
     * A Yes answer builds the full spreadsheet through a file chooser and ExportWorker. Any other
     * answer builds a PatientListReport and switches to a print preview that returns to this step.
     */
    public abstract class PrintPatientListAction extends AbstractAction
    { 
        public void actionPerformed(ActionEvent e)
        {
			boolean isFull = GaldaFen
				    .showConfirmation(
				        "<HTML>Do you want to create the <b>'Full'</b> patient spreadsheet ?</HTML>",
				        "Patient Spreadsheet") == JOptionPane.YES_OPTION;
        	
            if (isFull)
            {   
            	//Create Excel document
				String fileName = getXLSFileName();
            	if (fileName != null)
            	{     
            		FullPatientExcelExport fullExcelExport = new FullPatientExcelExport(fileName);
                    new WaitDialog(new ExportWorker(fullExcelExport)).doWork();
            	}            
            }
            else
            {
            	// create pdf doc
				PatientListReport patientListReport = new PatientListReport();
	            new JasperDocumentBuilder(patientListReport).buildDocument();
	            getMainFrame().setUiStep(
	                PrintPreviewStep.createJasperPreview(patientListReport, new SimpleTask(
	                    "Patient Export"), ViewPatientStep.this));
           }
	       // Both caches are cleared after either branch, including when the file choice was
	       // cancelled.
	       Account.clearCache();
	       Patient.clearCache();
        }
    
    }

    private final class PatientListAction extends PrintPatientListAction
    {
        public PatientListAction()
        {
            putValue(NAME,
                    	"<html><body align=\"center\">View / Print <br><b><u>P</u>atient List</b></body></html>");
            putValue(MNEMONIC_KEY, new Integer('P'));
        }

        protected JasperDocument getReport(Map<String, Object> params)
        {
            return PatientListReport.createInstance(params);
        }
      
    }
    
    private final class ChangeWCASchemeAction extends AbstractAction
    {
        public ChangeWCASchemeAction()
        {
            super("<html><body align=\"center\">Change <b><u>W</u>CA Scheme </b></body></html>");
            putValue(MNEMONIC_KEY, new Integer('W'));
        }
        
        /**
         * After setVisible returns, the main frame moves to a new AdminUIStep.
         */
        public void actionPerformed(ActionEvent e)
        {
            new WCASchemeChangerDialog(getMainFrame(), patient, null).setVisible(true);
            AdminUIStep account = new AdminUIStep();
			getMainFrame().setUiStep(account);  

        }
    }
      
    private final class PatientExportAction extends AbstractAction
    {
        public PatientExportAction()
        {
            super("<html><body align=\"center\">Export for<b><br>Bulk <u>S</u>MS </b></body></html>");
            putValue(MNEMONIC_KEY, new Integer('S'));
        }
        
        public void actionPerformed(ActionEvent e)
        {
			// Create Excel document
			String fileName = getXLSFileName();
			// A cancelled or declined file choice does nothing.
			if (fileName != null)
			{
				new WaitDialog(new Worker(fileName)).doWork();
			}           
        }
        
    }
    
  /**
   * The interaction node this step installed; activate compares it with prevNode.
   */
  private InteractionNode node = null;
    
    protected ViewPatientStep(String description, UIStep prevStep)
    {
        super("Choose a Patient", description, prevStep);
        
        ActionGroup actionGroup = new ActionGroup();
        // The remove and scheme actions are kept in fields so updateActions can toggle them. Each
        // action sits in its own group.
        actionGroup.addAction(removeAction = new RemovePatientAction());
        addActionGroup(actionGroup);
        
        actionGroup = new ActionGroup();
        actionGroup.addAction(new PatientListAction());
        addActionGroup(actionGroup);
        
        actionGroup = new ActionGroup();
        actionGroup.addAction(changeSchemeAction = new ChangeWCASchemeAction());
        addActionGroup(actionGroup);
        
        actionGroup = new ActionGroup();
        actionGroup.addAction(new PatientExportAction());
        addActionGroup(actionGroup);

        

    }
    
    public boolean accept() throws ValidationException, IOException
    {
        return false;
    }
    
    public JComponent getUI()
    {
        if (ui == null)
        {
            ui = new ChoosePatientPanel();
            // Each choice replaces the stored patient and re-evaluates which actions are enabled.
            ui.addPatientListener(new PatientListener()
            {
                public void patientChosen(ChoosePatientPanel.PatientChoiceEvent updateEvent)
                {
                    patient = updateEvent.getPatient();
                    updateActions();
                }

            });
        }
        return ui;
    }
    
    public void updateActions()
    {
        removeAction.setEnabled(patient != null);
        // With no patient chosen, null is passed to isWCAChangeable.
        changeSchemeAction.setEnabled(ChangableWCAClaim.isWCAChangeable(patient));
    }
    
    public void activate()
    {
        // Trace: first call, prevNode is null, so the current node P is stored and its child C
        // becomes current. After deactivate restores P, prevNode is P and node is C. They differ,
        // so the switch runs again on every activation.
        if (prevNode == null || prevNode != node)
        {
            prevNode = Application.getInstance().getCurrentNode();
            Application.getInstance().setCurrentNode(
            node= prevNode.getNode("view_patient"));
        }
        // Requires getUI to have created the panel.
        ui.activate();
    }
    
    @Override
    public void deactivate()
    {
        super.deactivate();
        // Restores the node that was current before activate switched it.
        if (prevNode != null)
            Application.getInstance().setCurrentNode(prevNode);
    }
          
    /**
     * Returns null when the chooser is cancelled, when nothing is selected, or when overwriting is
     * declined. Otherwise it returns an absolute path ending in ".xls".
     */
    private String getXLSFileName()
    {
    	String fileName = null;
        JFileChooser fileChooser = new JFileChooser(); 

        fileChooser.setAcceptAllFileFilterUsed(false);
        // Directories are selectable too, so a chosen folder "/home/reports" becomes the file
        // "/home/reports.xls".
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(new FileFilter()
        {
        	@Override
            public boolean accept(File f)
            {
                return (f.isDirectory() || f.getName().toLowerCase().endsWith(".xls"));
            }
        	
        	@Override
            public String getDescription()
            {
                return "XL Speadsheet Files (*.xls)";
            }
        });

        int option = fileChooser.showDialog(GaldaFen.getMainFrame(), "Select Directory");

        if (option == JFileChooser.CANCEL_OPTION)
        {
            return null;
        }

        if (fileChooser.getSelectedFile() != null)
        {
        	//Always use excel
            fileName = fileChooser.getSelectedFile().getAbsolutePath();
			if (!fileName.endsWith(".xls"))
			{
				// For example, "list" becomes "list.xls", while "list.xls" is left unchanged.
				fileName += ".xls";
			}

			// Any answer other than OK_OPTION abandons the export by returning null.
			if (new File(fileName).exists()
			    && Application
			        .showConfirmation(
			            "<b>"
				            + fileName
				            + " </b> Already Exists<br> Do you want to overwrite this file?",
			            "File Exists") != JOptionPane.OK_OPTION)
            {
            	return null;
            }
        }
        
        return fileName;                   
    }    
}
