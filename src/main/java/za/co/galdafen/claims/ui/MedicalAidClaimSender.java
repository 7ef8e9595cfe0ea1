/*
 * Submits a medical aid claim behind a wait dialog and uses the outcome to decide what the user
 * sees next. sendClaim loops until resubmit is false. On success the response status leads to one
 * of four paths: auto allocation, rejection, an allocation step or a stored notification. On
 * failure the user can claim manually, retry, or place the claim in the batch. rejectedClaim and
 * createNotification each open their own connection, commit or roll back, and then close it.
 * printBillDocuments runs on every path that ends the flow.
 */
package za.co.galdafen.claims.ui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JOptionPane;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.ui.BillPrinting;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.dispensing.ui.LabelPrinter;
import za.co.galdafen.notifications.ClaimResponseNotification;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.events.UIStepEvent;
import za.co.galdafen.oaf.events.UIStepListener;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.claims.ClaimResponseReport;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.logging.LogUtils;

@Copyright("2012 Medical EDI Services. All rights reserved")
public final class MedicalAidClaimSender
{
	/**
	 * Each pass builds a fresh SubmitWorker. The loop ends on success, on an unsupported
	 * recipient, or when the user picks the batch option.
	 */
	public static final void sendClaim(final MedicalAidClaim claim)
	{		
		boolean resubmit = true;
		while (resubmit)
		{
			SubmitWorker work = new SubmitWorker(claim);		
			new WaitDialog(work).doWork();
			
			if (work.success()) 
			{
				UIStep finalStep = null;
				// The parent of the current step is captured before any step change, so a new
				// allocation step or response preview attaches to it.
				UIStep currentStep = GaldaFen.getMainFrame().getUiStep().getParentStep();
				boolean waitForResponses = Practice.getInstance().waitForResponses();

				ClaimResponseDetails responseDetails = work.getResponseDetails();
				if (responseDetails != null)
				{
					// The anonymous listener below needs a final reference.
					final ClaimResponseDetails responseDetailsFinal = responseDetails;
					boolean allocateOk = true;
					int status = responseDetails.getStatus();
					
					List<BillItem> claimableItems = claim.getBill().getClaimableItems();
					
					// Only confirmed or rejected responses are considered for allocation. Any
					// other status leaves finalStep null, so the response preview is shown when
					// the practice waits for responses.
					if (status == ClaimResponseDetails.STATUS_CONFIRMED || status == ClaimResponseDetails.STATUS_REJECTED) 
					{
						boolean autoAllocate = false;
						
						// For versions above 11 the decision goes to ClaimAutoAllocate. Older
						// responses pass only when the bill's medical aid contribution exactly
						// equals the total benefit (e.g. 350.00 against 350.00), and they never
						// auto allocate.
						if (responseDetails.getVersion() > 11)
                        {
	                        autoAllocate = true;
	                        allocateOk = ClaimAutoAllocate.canAutoAllocate(responseDetails, claimableItems);                        
                        }
						else
						{
							//Old School version
                            if (claim.getBill().getTotalMedAidContribution() != responseDetails.getTotalBenefit())
                                allocateOk = false;                            
						}
						//No allocation necessary if status is Rejected
						if (status == ClaimResponseDetails.STATUS_REJECTED)
						{
							// A rejection zeroes contributions whatever allocateOk says.
							rejectedClaim(claim, claimableItems, responseDetails);
						}
						else if (allocateOk)
						{
							//Auto allocate claim as it's fully paid							
							if (autoAllocate)
								ClaimAutoAllocate.autoAllocate(claim , claimableItems, responseDetails);						
						}
						else 
						{
							if (waitForResponses)
							{							
								// A response that can't be allocated automatically gets an
								// allocation step when the practice waits for responses.
								// Discarding that step stores a notification so the response is
								// still recorded.
								final AllocateNotificationStep step = new AllocateNotificationStep(new SimpleTask("Allocate"), "Allocate Response", 
										currentStep, responseDetails, null);
								step.addStepListener(new UIStepListener()
								{
									@Override
									public void stepDiscarded(UIStepEvent evt)
									{
										//Notification
										createNotification(responseDetailsFinal);
									}
									
									@Override
									public void stepAccepted(UIStepEvent evt)
									{									
									}
								});
								finalStep = step;
							}
							else  
							{
								//Notification
								createNotification(responseDetailsFinal);
							}						
						}
					}					
				}			
								
				// Any successful submission ends the loop, whatever the response contained.
				resubmit = false;			
				if (finalStep == null && waitForResponses)				
					finalStep = ClaimResponseStep.createJasperPreview(new ClaimResponseReport(claim), new SimpleTask("View Response"), 
						currentStep,  claim);

				if (waitForResponses)
				{					
					GaldaFen.getMainFrame().setUiStep(finalStep);
					// Bill documents print here only when the preview step is shown; an allocation
					// step skips printing.
					if (finalStep instanceof ClaimResponseStep)
						printBillDocuments(claim);
				}
				else 
				{
					Application.showInformation("Claim sent successfully", "Claim Submission");
					printBillDocuments(claim);
					GaldaFen.getMainFrame().setUiStep(GaldaFen.getMainFrame().getUiStep().getParentStep());	
				}			
			}
			else //Failed Submission
			{
				MedicalAidClaim billContext = claim;
				// An unsupported recipient never loops back. Other failures offer resubmission.
				if (billContext.getStatus() == MedicalAidClaim.STATUS_RECIPIENT_NOT_SUPPORTED)
				{
					// Only options that allow patient liability offer a manual claim. Otherwise
					// the flow goes straight to printing and returning to the parent step.
					boolean patLiable = billContext.getBill().getMedicalAidOption().allowPatientLiable();
					if (patLiable)
					{
						String title = "Medical Aid Not Supported";
						String question = "Do you want to send the Claim manually?";
						int result = GaldaFen.showConfirmation(question, title);
						if (result == JOptionPane.OK_OPTION)
						{
							//Print an invoice for the manual claim
							if (!Practice.getInstance().isPrintInvoices() && billContext.getBill() != null)
							{
								if (billContext.getBill().getMedicalAidOption() != null && billContext.getBill().getMedicalAidOption().isWorkmansComp())                        
								{
									WCAInvoice invoice = new WCAInvoice(claim.getBill(), claim);
									new JasperDocumentBuilder(invoice).buildDocument();
									JasperDocumentPrinter.printDocument(invoice);
								}
								else							
								{
									Invoice invoice = new Invoice(claim.getBill(), claim);
									new JasperDocumentBuilder(invoice).buildDocument();
									JasperDocumentPrinter.printDocument(invoice);
								}
							}										
						}
						else
						{
							// Declining a manual claim zeroes the claim amount and writes it
							// through the shared cache connection, not a fresh one.
							billContext.setAmount(0.0);
							try
							{
								claim.write(CacheManager.getConnection());
							}
							catch (IOException e)
							{
								GaldaFen.showException(e);
							}
						}	
					}					
					
					resubmit = false;
					
					printBillDocuments(claim);
					GaldaFen.getMainFrame().setUiStep(GaldaFen.getMainFrame().getUiStep().getParentStep());
				}
				else
				{
					String message = "An error occurred while trying to submit the Bill";
					String title = "GaldaFen";
					String message1 = "Retry Now (Resubmit)";
					String messaage2 = "Try again later (Place in Batch)";
					Object[] options = {message1, messaage2};
					
					int result = JOptionPane.showOptionDialog(GaldaFen.getMainFrame(), message, title, 
					        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, null);					
					// The first option maps to OK_OPTION, which causes a retry. The batch option,
					// or closing the dialog, ends the loop.
					resubmit = (result == JOptionPane.OK_OPTION);
					
					if (!resubmit)
					{
						printBillDocuments(claim);
						GaldaFen.getMainFrame().setUiStep(GaldaFen.getMainFrame().getUiStep().getParentStep());
					}
				}
			}
		}		
	}
	
	/**
	 * Sets the medical aid contribution of every claimable item to 0, referenced to the claim
	 * number, and marks the response processed. Both happen in one transaction. A missing claim,
	 * account or bill shows an error and changes nothing.
	 */
	public static void rejectedClaim(MedicalAidClaim claim, List<BillItem> itemList, 
	        ClaimResponseDetails response)
	{
		if (claim == null)
		{
			Application.showError("Missing Claim on a Rejected Claim Response");
			return;
		}
		
		if (claim.getAccount() == null)
		{
			Application.showError("Missing Account on a Rejected Claim Response");
			return;
		}
		
		Bill bill = claim.getBill();
		if (bill == null)
		{
			Application.showError("Missing Bill on a Rejected Claim Response");
			return;
		}
		
		//Reject claim
		Connection con = null;
		try
		{
			con = CacheManager.createConnection();
			// With auto-commit off, the adjustments and the processed flag commit together or roll
			// back together.
			con.setAutoCommit(false);
			
			LiabilityAdjuster adjuster = new LiabilityAdjuster();
			for (BillItem billItem : bill.getClaimableItems())
			{
				adjuster.adjustMedicalAidContribution(con, billItem, 0.0, 
				        Allocation.AllocationRefType.TYPE_CLAIM, 
				        claim.getNumber(), -1L);
			}
			//Update Response as being Processed
			response.updateProcessed(con);
			
			con.commit();
		}
		catch (Exception ex)
		{
			// A failed rollback is only logged, so the original exception is still the one shown
			// to the user.
			if (con != null)
				try{con.rollback();}
			catch (SQLException sqlex)
			{
				LogUtils.logException(sqlex);
			}
			
			Application.showException(ex);
		}
		finally
        {
			if (con != null)
				try
				{
					con.close();
					con = null;
				}
			catch (SQLException e)
			{
				LogUtils.logException(e);
			}
        }
	}
	
	private static void createNotification(ClaimResponseDetails	responseDetails)
	{
		// Stores the response as an unread priority-1 notification in its own transaction, for
		// later handling.
		ClaimResponseNotification notification  = new ClaimResponseNotification();
		notification.setClaimResponseDetails(responseDetails);
		notification.setPriority(1);
		notification.setRead(false);
		
		Connection con = null;
		try
		{
			con = CacheManager.createConnection();
			con.setAutoCommit(false);
			
			notification.write(con);
			con.commit();
		}
		catch (Exception ex)
		{
			if (con != null)
				try
				{
					con.rollback();
				}
				catch (SQLException e)
				{
					LogUtils.logException(e);
				}
				
			Application.showException(ex);
		}
		finally
		{
			if (con != null)
				try
				{
					con.close();
					con = null;
				}
			catch (SQLException e)
			{
				LogUtils.logException(e);
			}
		}
	}
	
	/**
	 * The print dialog is shown before the claim's documents are printed. Labels print only when
	 * the practice's dispensing setting enables them.
	 */
	private static void printBillDocuments(MedicalAidClaim claim)
    {
	    BillPrinting printer = new BillPrinting(claim.getBill());
		printer.showPrintDocumentDialog();
		printer.printDocuments(claim);
		
		//Print Labels
		if (Practice.getInstance().isDispensingPrintLabels())
			LabelPrinter.printLabels(claim.getBill(), true);
    }	
}
