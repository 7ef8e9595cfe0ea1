/*
 * Lets the user edit a patient's medical aid membership as a task step, with accept, discard,
 * copy-members, scheme-info and account-notes actions. The constructor takes a memento of the
 * patient and then swaps in `copy()` of the membership, so edits go to that object and
 * `discardChanges` can restore the memento. `accept` writes the panel's changes over one
 * connection with auto-commit off and runs the update actions. It may add dependants without an
 * account to the patient's account, then commits and moves to the account step or back to the
 * parent. `activate` and `deactivate` swap the application's current interaction node.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountNotesAction;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.medicalaids.ui.FullOptionInfoPanel;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangeMedicalAidDetailsStep extends PatientUIStep
{
	private MedicalAidDetailsPanel ui;
	/**
	 * Taken before the membership is replaced, so restoring it in `discardChanges` brings back the
	 * state from before this step.
	 */
	private Patient.Memento memento;
	private AccountNotesAction notesAction;

	private final InteractionNode node = Application.getInstance().getRootNode().getNode("patient/membership");
	/**
	 * Node that was current before the first activation, restored by `deactivate`.
	 */
	private InteractionNode prevNode = null;
	
	public ChangeMedicalAidDetailsStep(Task task, UIStep parent, Patient patient)
	{
		super(Strings.getString("MedicalAidDetails"),task,null,parent,patient);
		// The memento must be taken before the membership is replaced by its copy, or it would
		// capture the replacement instead.
		this.memento = patient.getMemento(Patient.MEMENTO_FLAG_MEDAIDDETAILS);
		if(patient.getMedicalAidMembership()!=null)
			patient.setMedicalAidMembership(patient.getMedicalAidMembership().copy());
		ActionGroup ag = new ActionGroup();
		ag.addAction(new AcceptStepAction(this));
		ag.addAction(new DiscardStepAction(this));
		addActionGroup(ag);
		
		ag = new ActionGroup();
		ag.addAction(new CopyMembersAction());
		addActionGroup(ag);
		
		ag = new ActionGroup();
		ag.addAction(new ViewSchemeInfoAction());
		addActionGroup(ag);
		
		// Kept in a field so `updateActions` can point it at the patient's account.
		addTool(notesAction = new AccountNotesAction());		
		
		loadCommitActions();

		updateActions();
	}
	
	public ChangeMedicalAidDetailsStep(String title, UIStep parent, Patient patient)
	{
		this(new SimpleTask(title),parent,patient);
	}

	/** {@inheritDoc} */
	@Override
	public JComponent getUI()
	{
		// Built lazily; `accept` and `activate` dereference `ui`, so they rely on `getUI` having
		// run first.
		if(ui==null)
		{
			ui = new MedicalAidDetailsPanel();
			ui.setPatient(patient);
		}		
		return ui;
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept() throws ValidationException
	{
		Connection c = null;
		try
		{
			c = CacheManager.createConnection();
			// Auto-commit is off so the panel's writes become visible only at the commit below,
			// and are rolled back if an exception is thrown.
			c.setAutoCommit(false);
			// update the data first
			if(ui.commitChanges(c)==false)
				return false;
						
			for(PatientUpdateAction pua : updateActions)
				pua.update(patient);
			
			// ask whether dependants without an account should join this account;
			// with one patient per account the dialog offers "No" first and the
			// answer is mapped back
			boolean moveToAccount = false;
			if(patient.getAccount()!=null)
			{
				Dependant[] deps = ui.getMembership().getDependants();
				boolean dependantsAccountFound = false;
				for(int i=0; i<deps.length; ++i)
				{
					Patient dep = deps[i].getPatient();
					if(dep.getAccount()!=null)
						continue;
					// The question is asked only for the first dependant without an account: a yes
					// adds it and every later one without asking, a no breaks out of the loop.
					if(dependantsAccountFound)
						patient.getAccount().addMember(dep);
					else
					{
						int result = JOptionPane.showOptionDialog(ui,
								Strings.getString("ChangeMedicalAidDetailsStep.AddDependantsToAccount"),
								"Missing Account Details",
								JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,
								null,
								Practice.getInstance().onePatientPerAccount() ? new String[] {"No","Yes"} : new String[] {"Yes","No"},
								null);
						dependantsAccountFound = true;
						// Example: with one patient per account the buttons are {"No","Yes"}, so
						// clicking "Yes" returns 1, which is mapped to 0 and sets `moveToAccount`.
						if(Practice.getInstance().onePatientPerAccount())
						{
							if(result==0)
								result = 1;
							else
								result = 0;							
						}
						if(result==0)
							moveToAccount = true;
						if(moveToAccount)
							patient.getAccount().addMember(dep);
						else
							break;
					}
				}
			}
			
			// Committed only after the dependant question, so the dialog's outcome happens before
			// the panel's writes are made permanent.
			c.commit();
			
			if(moveToAccount)
			{
				// Passes the same task and parent, so the account step continues this task and
				// returns to the same place.
				getMainFrame().setUiStep(new ChangeAccountDetailsStep(task, null, getParentStep(), patient));
				return true;
			}
			getMainFrame().setUiStep(getParentStep());
			return true;
		}
		catch(ValidationException e)
		{
			// A validation failure rolls back and shows its message; other exceptions are rolled
			// back and shown in full. Both return false.
			if(c!=null)
				try
				{
					c.rollback();
				}
				catch(SQLException e1)
				{
					LogUtils.logException(e1);
				}
			GaldaFen.showValidationError(e.getMessage());
			return false;
		}
		catch(Exception e2)
		{
			if(c!=null)
				try
				{
					c.rollback();
				}
				catch(SQLException e1)
				{
					LogUtils.logException(e1);
				}
			GaldaFen.showException(e2);
			return false;
		}
		finally
		{
			if(c!=null)
				try
				{
					c.close();
					c = null;
				}
				catch(SQLException e)
				{
					LogUtils.logException(e);
				}
		}		
	}
	
	private class ViewSchemeInfoAction extends AbstractAction
	{
		public ViewSchemeInfoAction()
		{
			putValue(NAME,"<html><body align=\"center\">View <b><u><br>S</u>cheme Details</b></body></html>");
			putValue(MNEMONIC_KEY,Integer.valueOf('S'));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(patient.getMedicalAidMembership()==null)
			{
				GaldaFen.showError("Patient has no Medical Aid Details");
				return;
			}
			Scheme s = patient.getMedicalAidMembership().getScheme();
			if(s==null)
			{
				GaldaFen.showError("No scheme has been chosen");
				return;
			}
			Option o = patient.getMedicalAidMembership().getOption();			
			FullOptionInfoPanel fp = new FullOptionInfoPanel();
			fp.setOption(o);
			// With no option chosen, the scheme is given to the panel so there is still something
			// to display.
			if(o==null)
				fp.setScheme(s);
			JOptionPane.showMessageDialog(getMainFrame(),
					fp,
					"Scheme Details",
					JOptionPane.PLAIN_MESSAGE);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean discardChanges()
	{
		patient.restoreFromMemento(memento);
		return true;
	}
	
	@Override
	public void activate()
	{
		// Only the first activation records the node; later activations would otherwise record
		// this step's own node and `deactivate` could never leave it.
		if(this.prevNode==null)
			this.prevNode = Application.getInstance().getCurrentNode();
		Application.getInstance().setCurrentNode(node);
		this.ui.activate();
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
		Application.getInstance().setCurrentNode(prevNode);
	}

	private class CopyMembersAction extends AbstractAction
	{
		public CopyMembersAction()
		{
			putValue(NAME,"<html><body align=\"center\"><b><u>C</u>opy</b><br>Account Members</body></html>");
			putValue(MNEMONIC_KEY,Integer.valueOf('C'));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			Account account = patient.getAccount();
			// Without an account nothing happens and no message is shown.
			if(account!=null)
				ui.setMembers(account.getMembers());
		}
	}
	
	@Override
	public void updateActions()
	{
		if(patient!=null)
		{
			// `notesAction` is assigned in the constructor before `updateActions` is called there,
			// so it is set here.
			notesAction.setAccount(patient.getAccount());			
		}
		else
			notesAction.setEnabled(false);
	}

	@Override
	public void refresh()
	{
		if(ui!=null)
		{
			// Reloads the panel from the node's "membership" attribute; does nothing before the UI
			// has been built.
			ui.refresh((MedicalAidMembership)node.getAttribute("membership"));
		}
	}

}
