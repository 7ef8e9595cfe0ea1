/*
 * Swing action that builds a final notice letter with no account data and the last flag set, then
 * sends it to the printer. Build or print failures are only printed as stack traces.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;

import javax.swing.AbstractAction;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.oaf.printing.JasperDocumentPrinter;

public class PrintBlankFinalNoticeAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	public PrintBlankFinalNoticeAction()
	{
		// HTML in the name renders the button label centred over two lines.
		putValue(NAME, "<html><body align=\"center\">Print Blank <br><b>Final Notices</b></body></html>");
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		FinalNoticeLetter fnl = new FinalNoticeLetter(null, null, null, true);
		try
		{
			fnl.buildReport();
			JasperDocumentPrinter.printDocument(fnl);
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch (JRException e1)
		{
			e1.printStackTrace();
		}
	}

}
