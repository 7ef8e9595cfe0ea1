/*
 * Modal dialog that writes one day's stock transactions to a CSV file. The user picks a date,
 * which defaults to yesterday, and a file in an embedded save chooser whose approve and cancel
 * actions act as Ok and Cancel. On approve, the Ok handler confirms any overwrite, checks the date
 * again and calls exportTransactions. That method adds the date to the file name, queries twice
 * using the chosen day and the next, and writes the first query's rows tagged S, then the second's
 * tagged T. The folder used is remembered per practice in user Preferences and offered the next
 * time.
 */
package za.co.galdafen.stock.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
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
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ExportStockDialog extends JDialog
{
	private JPanel datePanel;
	private JFileChooser chooser;
	private DateChooser dateChooser;
	private FileFilter csvFilter = null;
	/**
	 * Set by the Ok handler and changed by exportTransactions when the date suffix is added, so
	 * exportTransactions must run after the Ok handler has set it.
	 */
	private String fileName;

	private static final String CSV_FILE_TYPE = ".csv";
	private static final String COMMER = ",";


	private final SimpleDateFormat filedf = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Type codes read from column 5 of the second query's rows; they are used only to choose a
	 * code when column 13 holds none.
	 */
	public static final int TYPE_ADJUSTMENT = 0;
	public static final int TYPE_GOODS_RECEIVED = 1;
	public static final int TYPE_GOODS_SOLD = 2;
	public static final int TYPE_STOCKTAKE = 3;
	public static final int TYPE_REVERSAL = 4;


	/**
	 * Creates the modal export dialog
	 */
	public ExportStockDialog(JFrame owner)
	{
		super(owner, true);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
		setLayout(new VerticalLayout(1));
		setTitle("Export Stock");

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		mainPanel.setLayout(new VerticalLayout());
		mainPanel.add(getDatePanel());
		chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setAcceptAllFileFilterUsed(false);
		// The filter is kept in csvFilter so exportTransactions can tell whether it was active,
		// which decides whether the date suffix is added. Directories are accepted so the user can
		// move between folders, and files match on a case-insensitive .csv ending.
		chooser.setFileFilter(csvFilter = new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				if (f.isDirectory()){
					return true;
				}else{
					return f.getName().toLowerCase().endsWith(CSV_FILE_TYPE);
				}
			}

			@Override
			public String getDescription()
			{
				return "Comma Separated Text File (*" + CSV_FILE_TYPE + ")";
			}
		});
		chooser.setCurrentDirectory(getDefaultDir());
		// The embedded chooser's approve and cancel commands are sent to the Ok and Cancel
		// handlers.
		chooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (e.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)){
					cancelButtonActionPerformed(e);
				}
				if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)){
					okButtonActionPerformed(e);
				}
			}
		});
		mainPanel.add(chooser);
		add(mainPanel);
		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}


	/**
	 * This method initializes datePanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getDatePanel()
	{
		if (datePanel == null){
			datePanel = new JPanel();
			datePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			datePanel.add(new FieldLabel("Stock Transactions for "));
			datePanel.add(getDateChooser());
		}
		return datePanel;
	}

	/**
	 * This method initializes dateChooser
	 *
	 * @return the date chooser
	 */
	private DateChooser getDateChooser()
	{
		if (dateChooser == null){
			dateChooser = new DateChooser("dd/MM/yyyy");
			dateChooser.setFont(new FontUIResource("Ariel", Font.PLAIN, 14));
			Calendar cal = Calendar.getInstance();
			// One day is subtracted from the current date, so the date field starts on yesterday.
			cal.add(Calendar.DATE, -1);
			dateChooser.setDate(cal.getTime());
			dateChooser.setPreferredSize(new Dimension(120, 20));
			// Because an InputVerifier that returns false keeps focus in its component, the user
			// cannot leave the date field while validateDate rejects the entry.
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
	 * Shows a message and returns false for text that does not parse, a date before the year 1900
	 * or a date later than now. It runs both from the field's verifier and again before an export.
	 */
	private boolean validateDate(){
		if (!dateChooser.isEditValid()){
			Application.showValidationError(GaldaFen.getMainFrame(), za.co.galdafen.stock.Strings.getString("InvalidDate"));
			return false;
		}
		Date date = dateChooser.getDate();
		Date oldDate = new GregorianCalendar(1900, 0, 1).getTime();
		if (date.before(oldDate)){
			Application.showValidationError(
					GaldaFen.getMainFrame(),
					"The selected date is too old i.e. before the year 1900");
			return false;
		}

		Date currentDate = new Date();
		if (date.after(currentDate)){
			Application.showValidationError(this, "The chosen date is in the future.");
			return false;
		}

		return true;
	}

	/**
	 * Fired when the Ok button fired
	 *
	 * @param e
	 */
	private void okButtonActionPerformed(ActionEvent e)
	{
		// Declining the overwrite question returns at once and leaves the dialog open. The dialog
		// is disposed only when exportTransactions reports success, so after a failure the user
		// can pick again.
		fileName = chooser.getSelectedFile().getAbsoluteFile().getPath();
		if (new File(fileName).exists()){
			if (Application.showConfirmation("<b>" + fileName + " </b> Already Exists<br> Do you want to overwrite this file?", "File Exists") != JOptionPane.OK_OPTION){
				return;
			}
		}

		if (!validateDate()){
			return;
		}
		if (exportTransactions()){
			dispose();
		}
	}

	/**
	 * Fired when the Calcel button fired
	 *
	 * @param e
	 */
	private void cancelButtonActionPerformed(ActionEvent e)
	{
		dispose();
	}

	/**
	 * Sets the directory displayed in the 'Save as' dialog
	 *
	 * @param def - the directory
	 */
	private void setDefaultDir(File def)
	{
		Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		// The key starts with the current practice id, so each practice keeps its own export
		// folder.
		prefs.put(SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())) + "/ExportDirName", def.getAbsolutePath());
	}

	/**
	 * Returns the directory to be displayed in the 'Save as' dialog
	 *
	 * @return File path
	 */
	private File getDefaultDir()
	{
		Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		// Falls back to the application folder when no folder has been saved for this practice.
		String def = prefs.get(SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())) + "/ExportDirName", Utils.getApplicationFolderName());
		return new File(def);
	}

	/**
	 * Quotes a value only when it contains a comma, a double quote or a line break, and doubles
	 * any quotes inside it: a"b,c is written as "a""b,c", while abc is written as it is.
	 */
	private static String csvField(Object value)
	{
		String s = value.toString();
		if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0){
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}

	public boolean exportTransactions()
	{
		// With the CSV filter active, a chosen name stock.csv becomes "stock <date>.csv", where
		// the date is in dd-MM-yyyy form. The four characters of .csv are cut off and the space,
		// date and .csv are appended. A name that already ends with that suffix is left unchanged.
		String extn = " " + filedf.format(dateChooser.getDate().getTime()) + CSV_FILE_TYPE;
		if (chooser.getFileFilter() == csvFilter){
			if (!fileName.toLowerCase().endsWith(extn)){
				if (fileName.endsWith(CSV_FILE_TYPE)){
					fileName = fileName.substring(0, fileName.length() - 4);
				}
				fileName = fileName + extn;
			}
		}
		File file = new File(fileName);
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateChooser.getDate());
		// The second query parameter is the day after the chosen date, so both queries receive the
		// chosen day and the following day.
		cal.add(Calendar.DATE, 1);
		Object[] params = { SQLUtils.valueToParam(dateChooser.getDate()), SQLUtils.valueToParam(cal.getTime()) };

		Object[][] data = null; // Data to be written into the file

		try
		{
			// If this query fails, nothing has been written yet; the error is shown and false
			// keeps the dialog open.
			data = CacheManager.executeQuery(za.co.galdafen.stock.Strings.formatString("ExportStockDialog.exportTransactions", params));
		}
		catch(CacheException e)
		{
			LogUtils.logException(e);
			Application.showError("Export Failed! Unable to retrieve stock transactions.");
			return false;
		}

		int x,y; // Used in for loops
		BufferedWriter bw = null;

		try
		{
			// Open the file for writing
			bw = new BufferedWriter(new FileWriter(file));

			// Make sure there is no nulls in the data structure
			for (x = 0; x < data.length; x++){
				for (y = 0; y < data[x].length; y++){
					if (data[x][y] == null){
						data[x][y] = "null";
					}
				}
			}

			// Write the obtained data to the fiel in comma separated fromat
			for (x = 0; x < data.length; x++){
				// Each row of the first query gives five fields and then S.
				bw.write(csvField(data[x][0]));
				bw.write(COMMER);
				bw.write(csvField(data[x][1]));
				bw.write(COMMER);
				bw.write(csvField(data[x][2]));
				bw.write(COMMER);
				bw.write(csvField(data[x][3]));
				bw.write(COMMER);
				bw.write(csvField(data[x][4]));
				bw.write(COMMER);

				// Add S for Stock
				bw.write("S");
				bw.newLine();
			}

			try
			{
				// If this query fails, the method returns after the S rows are already written,
				// and the finally block still closes the writer.
				data = CacheManager.executeQuery(za.co.galdafen.stock.Strings.formatString("ExportStockDialog.exportTransactions2", params));
			}
			catch(CacheException e)
			{
				LogUtils.logException(e);
				Application.showError("Export Failed! Unable to retrieve stock transactions.");
				return false;
			}

			for (x = 0; x < data.length; x++){
				for (y = 0; y < data[x].length; y++){
					if (data[x][y] == null){
						data[x][y] = "null";
					}
				}
			}

			// Write the obtained data to the file in comma separated fromat
			for (x = 0; x < data.length; x++){
				// Rows of the second query give fourteen columns and then T. Only columns 9 and 11
				// pass through csvField; the others are written with toString as they are.
				bw.write(data[x][0].toString());
				bw.write(COMMER);
				bw.write(data[x][1].toString());
				bw.write(COMMER);
				bw.write(data[x][2].toString());
				bw.write(COMMER);
				bw.write(data[x][3].toString());
				bw.write(COMMER);
				bw.write(data[x][4].toString());
				bw.write(COMMER);
				bw.write(data[x][5].toString());
				bw.write(COMMER);
				bw.write(data[x][6].toString());
				bw.write(COMMER);
				bw.write(data[x][7].toString());
				bw.write(COMMER);
				bw.write(data[x][8].toString());
				bw.write(COMMER);
				bw.write(csvField(data[x][9]));
				bw.write(COMMER);
				bw.write(data[x][10].toString());
				bw.write(COMMER);
				bw.write(csvField(data[x][11]));
				bw.write(COMMER);
				bw.write(data[x][12].toString());
				bw.write(COMMER);
				// When column 13 is not blank, it is rewritten. A number of zero or more gets 100
				// added, so 5 becomes 105. The text "null" or a negative number is replaced by a
				// code chosen from the type in column 5: TYPE_GOODS_SOLD (2) gives 202, and a type
				// outside 0 to 4 leaves -1. A blank value is written unchanged.
				if (data[x][13].toString().trim().length() > 0){
					int icdCode = -1;

					// Missing values were replaced with the string "null" above
					if (!data[x][13].equals("null")){

						icdCode = SQLUtils.fieldToInt(data[x][13]);
					}
					if (icdCode < 0){

						int type = SQLUtils.fieldToInt(data[x][5]);
						if (type == TYPE_ADJUSTMENT){
							icdCode = 200;
						}
						if (type == TYPE_GOODS_RECEIVED){
							icdCode = 201;
						}
						if (type == TYPE_GOODS_SOLD){
							icdCode = 202;
						}
						if (type == TYPE_STOCKTAKE){
							icdCode = 203;
						}
						if (type == TYPE_REVERSAL){
							icdCode = 204;
						}
					}
					else{
						icdCode = icdCode + 100;
					}

					bw.write(icdCode + "");
					bw.write(COMMER);
				}
				else{
					bw.write(data[x][13].toString());
					bw.write(COMMER);
				}

				// Add T for transaction
				bw.write("T");
				bw.newLine();
			}

			// Record this directory as default
			setDefaultDir(file.getParentFile());

			// A file that cannot be read back is reported as a failure, which keeps the dialog
			// open.
			if (!file.canRead()){
				Application.showValidationError("Unable to open " + file.getAbsolutePath());
				return false;
			}
			else{
				GaldaFen.showInformation("Finished. Created Export File " + file.getAbsolutePath(), "Export Complete");
			}
		}
		catch(FileNotFoundException fnfe)
		{
			LogUtils.logException(fnfe);
			return false;
		}
		catch(IOException ioe)
		{
			LogUtils.logException(ioe);
			return false;
		}
		finally
		{
			// Closing here flushes the buffered rows and releases the file on every path,
			// including the early returns inside the try.
			if (bw != null){
				try
				{
					bw.close();
				}
				catch(IOException e)
				{
					LogUtils.logException(e);
				}
			}
		}
		return true;
	}
}
