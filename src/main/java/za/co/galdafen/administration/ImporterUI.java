/*
 * Lets the user pick a CSV file in a Swing file chooser and passes it, wrapped in a buffered
 * reader, to an ImportManager together with the Importer given at construction. Cancelling, making
 * no selection or choosing an unreadable file ends without importing. A completion message appears
 * only when importData returns true, and a reader that was opened is closed on every path out of
 * the import.
 */
package za.co.galdafen.administration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

//==========================================================================================
public class ImporterUI
{
	private Importer importer;


	//----------------------------------------------------------------------------------
	public ImporterUI(Importer importer)
	{
		this.importer = importer;
	}


	//----------------------------------------------------------------------------------
	public void choose()
	{
		BufferedReader reader;
		// This one array drives both the filter test and the description text, so adding an
		// extension here updates both.
		final String[] formatNames = {".csv"};

		JFileChooser fileChooser = new JFileChooser();
		// Removing the "All Files" choice leaves the CSV filter as the only one the user can pick.
		fileChooser.setAcceptAllFileFilterUsed(false);

		fileChooser.setFileFilter(
			new FileFilter()
			{

				public boolean accept(File file)
				{
					// Directories must pass the filter or the user could not browse into folders.
					if(file.isDirectory())
						return true;

					// Names are lower-cased first, so "DATA.CSV" matches as well as "data.csv".
					for(int i = 0; i < formatNames.length; ++i)
						if(file.getName().toLowerCase().endsWith(formatNames[i]))
							return true;

					return false;
				}

				public String getDescription()
				{
					String formatString = "";

					// Each extension gets a leading space, so the single entry gives the
					// description " .csv".
					for(int i = 0; i < formatNames.length; ++i)
						formatString += " " + formatNames[i];

					return formatString;
				}
			}
		);

		int rc = fileChooser.showDialog(GaldaFen.getMainFrame(), "Import");

		if((rc == JFileChooser.CANCEL_OPTION) || (fileChooser.getSelectedFile() == null))
		{
			return;
		}
		else
		{
			File file = new File(fileChooser.getSelectedFile().getAbsolutePath());

			// Readability is checked before any reader is opened, so this case shows a validation
			// error rather than reaching the catch below.
			if(!file.canRead())
			{
				Application.showValidationError("Cannot read file " + file.getAbsolutePath() + "\n\n Please check that you have loaded the correct file");

				return;
			}

			reader = null;

			try
			{
				reader = new BufferedReader(new FileReader(file));

				boolean ok = new ImportManager(reader, importer).importData();

				// A false result from importData produces no message here.
				if(ok)
					Application.showInformation("Finished importing", "Import Complete");
			}
			catch (FileNotFoundException e)
			{
				LogUtils.logException(e);

				return;
			}
			finally
			{
				if(reader != null)
				{
					try
					{
						// A failure while closing is ignored because the import has already run by
						// this point.
						reader.close();
					}
					catch (IOException e)
					{
					}

					reader = null;
				}
			}
		}
	}
}
