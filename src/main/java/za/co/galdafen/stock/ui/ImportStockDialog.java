/*
 * Shows a modal dialog where the user picks a day and then a CSV export for that day, and loads
 * that file into the database through CacheManager. The embedded file chooser lists only folders
 * and files named for the chosen day, and its Open and Cancel buttons drive the dialog. Lines
 * marked "T" in column 14 become stock transactions unless an identical one exists. Lines marked
 * "S" in column 5 add stock items whose code is not yet in STOCK. A successful run stores the
 * file's folder in user preferences, keyed by the current practice id, so the next dialog opens
 * there.
 */
package za.co.galdafen.stock.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateChooser;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.Strings;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.DelimitedStringTokenizer;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ImportStockDialog extends JDialog
{
	private File file;
	
	private static final String CSV_FILE_TYPE = ".csv";
	
	private long practiceId;
	
	private JPanel datePanel;
	private JFileChooser chooser;
	private DateChooser dateChooser;
	/**
	 * Formats the chosen day into the part of the name that export files must end with, before
	 * ".csv".
	 */
	private final SimpleDateFormat filedf = new SimpleDateFormat("dd-MM-yyyy");
	
	public ImportStockDialog(JFrame parent)
	{
		// Passing true makes the dialog modal, so the caller waits until it is disposed.
		super(parent, true);
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setLayout(new VerticalLayout(1));
		this.setTitle("Import Stock");
		
		JPanel panel = new JPanel();
		this.setLayout(new VerticalLayout(1));
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		panel.setLayout(new VerticalLayout());
		add(panel);
		
		panel.add(getDatePanel());
		
		chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		// Only the filter below is offered; otherwise the chooser would also list an all-files
		// option showing exports for other days.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileFilter()
		{		
			@Override
			public boolean accept(File f)
			{
				if(f.isDirectory()) return true;
				String filename = f.getName().toLowerCase();
				// The suffix is rebuilt on each call, so a new date changes which files are listed
				// once the chooser refreshes.
				return filename.endsWith(getPostFix());
			}

			@Override
			public String getDescription()
			{
				return "Comma Separated Text File (*.csv)";
			}
		});
		
		// Starts in the folder saved after this practice's last successful import, or in the
		// application folder when none is saved.
		chooser.setCurrentDirectory(getDefaultDir());
		chooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The chooser's own Approve and Cancel buttons serve as the dialog's OK and
				// Cancel.
				if(e.getActionCommand().equals(JFileChooser.CANCEL_SELECTION))
				{
					cancelButtonActionPerformed(e);
				}
				if(e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION))
				{
					okButtonActionPerformed(e);
				}				
			}
		});
		
		panel.add(chooser);
		
		add(panel);
		pack();
		
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}
	
	private String getPostFix()
	{
		// Joins the chosen day, written as dd-MM-yyyy, with ".csv"; the file filter needs names to
		// end with exactly this text.
		return filedf.format(dateChooser.getDate().getTime()) + CSV_FILE_TYPE;
	}
	
	private JPanel getDatePanel()
	{
		if(datePanel == null)
		{
			datePanel = new JPanel();
			datePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			datePanel.add(new FieldLabel("Stock Transactions for "));
			datePanel.add(getDateChooser());
		}
		return datePanel;
	}
	
	private DateChooser getDateChooser()
	{
		if(dateChooser == null)
		{
			dateChooser = new DateChooser("dd/MM/yyyy");
			dateChooser.setVerifyInputWhenFocusTarget(true);
			dateChooser.setFont(new FontUIResource("Ariel", Font.PLAIN, 14));
			// Defaults to one day before today, keeping the current time of day.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -1);
			dateChooser.setDate(calendar.getTime());
			dateChooser.setPreferredSize(new Dimension(120, 20));
			// Each date change re-runs the checks, which also refresh the file list when the date
			// passes.
			dateChooser.addPropertyChangeListener(new PropertyChangeListener()
			{
				
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					validateDate();
				}
			});
			// Keeps focus in the field while its text is not a valid date in range.
			dateChooser.setInputVerifier(new InputVerifier()
			{
				
				@Override
				public boolean verify(JComponent input)
				{
					return validateDate();
				}
			});
		}
		return dateChooser;
	}
	
	/**
	 * Accepts dates from the start of 1900 up to now. Each failure shows a message and returns
	 * false, and through the input verifier that false holds focus in the field.
	 */
	private boolean validateDate()
	{
		if(!dateChooser.isEditValid())
		{
			Application.showValidationError(GaldaFen.getMainFrame(), Strings.getString("InvalidDate"));
			return false;
		}
		
		Date date = dateChooser.getDate();
		
		if(date.before(new GregorianCalendar(1900, 0, 1).getTime()))
		{
			Application.showValidationError(GaldaFen.getMainFrame(), "The selected date is too old i.e. before the year 1900");
			return false;
		}
		
		if(date.after(new Date()))
		{
			Application.showValidationError(this, "The chosen date is in the future.");
			return false;
		}
		
		// updateUI makes the chooser re-read the folder so the filter applies the new date. The
		// chooser is created after the date panel, so it can still be null here.
		if(chooser != null) chooser.updateUI();
		
		return true;
	}
	
	private void okButtonActionPerformed(ActionEvent e)
	{
		// The dialog closes only when the import reports success; on false it stays open so
		// another file or date can be tried.
		if(updateStock())
		{
			this.dispose();
		}
	}
	
	private void cancelButtonActionPerformed(ActionEvent e)
	{
		this.dispose();
	}
	
	private void setDefaultDir(File defaultDir)
	{
		// The key is prefixed with the current practice id, so each practice keeps its own import
		// folder.
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		prefs.put(SQLUtils.valueToParam(Practice.getInstance().getId()) + "/ImportDir", defaultDir.getAbsolutePath());
	}
	
	private File getDefaultDir()
	{
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		return new File(prefs.get(SQLUtils.valueToParam(Practice.getInstance().getId()) + "/ImportDir", Utils.getApplicationFolderName()));
	}
	
	private void setDefaultPractice(long practiceId)
	{
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		prefs.putLong(SQLUtils.valueToParam(Practice.getInstance().getId()) + "/ImportPractice", practiceId);
	}

	/**
	 * Reads the chosen file line by line. Returns false only when the file cannot be read, a
	 * database error occurs, or every transaction is already present.
	 */
	public boolean updateStock()
	{
		file = chooser.getSelectedFile();
		
		// A file that does not exist also fails canRead, so this one check covers both an absent
		// and an unreadable export.
		if(!file.canRead())
		{
			Application.showValidationError("Cannot read file " + file.getAbsolutePath() + "\n\n Please check an export has been done for the practice and the date entered\n and that it was put in the correct directory");
			return false;
		}
		
		BufferedReader bf = null;
		
		try
		{
			bf = new BufferedReader(new FileReader(file));
			
			int records = 0;
			int duplicates = 0;		
			
			boolean finished = false;
			
			while(!finished)
			{
				String line = bf.readLine();
				if(line == null)
				{
					finished = true;
					break;
				}		
				
				// Quoted fields, as the export writes values that hold commas, are read as one column.
				DelimitedStringTokenizer tokenizer = new DelimitedStringTokenizer(line, ',');
				List<String> fields = new ArrayList<String>();
				// Collects columns until getNextToken returns null.
				for (String field = tokenizer.getNextToken(); field != null; field = tokenizer.getNextToken())
				{
					fields.add(field);
				}
				String[] parts = fields.toArray(new String[fields.size()]);
				
				// The length check comes first so short lines never index past the array; a
				// transaction line needs at least 15 columns.
				if(parts.length > 14 && parts[14].equals("T"))
				{
					Date rowDate = SQLUtils.fieldToDate(parts[2]);
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(rowDate);			

					// The literal text "null" in a column becomes an SQL null rather than a quoted
					// string. Column 2 fills the date field, column 13 follows the practice and
					// current user ids, and column 1 is not used.
					Object[] params = {
							SQLUtils.valueToParam(0),
							SQLUtils.valueToParam(parts[0]),
							parts[5].equals("null") ? null : SQLUtils.valueToParam(parts[5]),
							parts[4].equals("null") ? null : SQLUtils.valueToParam(parts[4]),
							parts[3].equals("null") ? null : SQLUtils.valueToParam(parts[3]),
							parts[8].equals("null") ? null : SQLUtils.valueToParam(parts[8]),
							parts[6].equals("null") ? null : SQLUtils.valueToParam(parts[6]),
							parts[7].equals("null") ? null : SQLUtils.valueToParam(parts[7]),
							parts[9].equals("null") ? null : SQLUtils.valueToParam(parts[9]),
							parts[10].equals("null") ? null : SQLUtils.valueToParam(parts[10]),
							parts[11].equals("null") ? null : SQLUtils.valueToParam(parts[11]),
							parts[12].equals("null") ? null : SQLUtils.valueToParam(parts[12]),
							parts[2].equals("null") ? null : SQLUtils.valueToParam(parts[2]),
							SQLUtils.valueToParam(Practice.getInstance().getId()),
							SQLUtils.valueToParam(User.getCurrentUser().getId()),
							SQLUtils.valueToParam(parts[13])
					};			
	
					// The same params go to both the existence query and the insert. Any returned
					// row marks this line as a duplicate, and it is counted and not inserted.
					Object[] old = CacheManager.executeQuery(Strings.formatString("ImportStock.Exists", params));
				
					if(old.length > 0)
					{
						// Exact identical record already exists							
						duplicates++;
						continue;
					}
					CacheManager.executeCommand(Strings.formatString("StockTransaction.Insert", params));				
					records++;
					
				}
				else 
				{
					// Only item rows with "S" in column 5 are used; rows shorter than six columns
					// are skipped.
					if(parts.length > 5 && parts[5].equals("S"))
					{

						Object[] itemParms = {
								SQLUtils.valueToParam(parts[0]),
								SQLUtils.valueToParam(parts[1]),
								parts[2].equals("null") ? null : SQLUtils.valueToParam(parts[2]),
								parts[3].equals("null") ? null : SQLUtils.valueToParam(parts[3]),
								parts[4].equals("null") ? null : SQLUtils.valueToParam(parts[4])};

						// The STOCK lookup by code stops a second "S" line with the same code, or
						// an item already on file, from being inserted again.
						if(!CacheManager.exists("STOCK", "STOCKCODE", SQLUtils.valueToParam(parts[0]))) CacheManager.executeCommand(Strings.formatString("StockItem.Insert", itemParms));
					}
				}
			}
			
			// Some but not all transactions were duplicates: the user is warned and the import
			// still counts as a success. For example, 10 transaction lines with 3 already present
			// leave records at 7 and report "Failed to import 3 of the 10".
			if(duplicates > 0 && duplicates != records + duplicates) Application.showValidationError("Failed to import " + duplicates + " of the " + (records + duplicates) + " Transactions in the Import File \n Because Identical records already exist on the database");
			
			// Every transaction line was already present, so records is 0, false is returned and
			// the folder is not saved. A file with no transaction lines has duplicates at 0 and
			// ends as a success importing 0.
			if(duplicates > 0 && duplicates == records + duplicates)
			{
				Application.showValidationError("All of the " + duplicates + " records in the Import File already exist in the Database \n The import has probably been done before.");
				return false;
			}
			
			GaldaFen.showInformation("Finished importing " + records + " Stock Transactions", "Import Complete");
			
			// Saving the folder here means only completed imports change where the next dialog
			// opens.
			setDefaultDir(file.getParentFile());
			setDefaultPractice(practiceId);			
		}
		catch (FileNotFoundException fnfe)
		{
			LogUtils.logException(fnfe);
		}
		catch (CacheException e)
		{
			// Lines inserted before the failing line stay in the database; the loop stops at the
			// failure.
			LogUtils.logException(e);
			Application.showValidationError("The import did not complete because of a database error.\n Some rows may not have been imported.");
			return false;
		}
		catch (IOException ioe)
		{
			LogUtils.logException(ioe);
			Application.showValidationError("The import did not complete because the file could not be read.\n Some rows may not have been imported.");
			return false;
		}
		finally
		{
			// Runs on every exit, including the early returns; an error from close itself is
			// ignored.
			if(bf != null)
			{
				try
				{
					bf.close();
				}
				catch (IOException e){}
				bf = null;
			}
		}
		
		return true;
	}
}
