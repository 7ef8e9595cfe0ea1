/*
 * Extends the JasperReports viewer so that it opens in fit-to-width mode and can be tied to a
 * JasperDocument. When a document is attached, through either the JasperDocument constructor or
 * setDocument, saving goes to ReportExporter instead of the stock save dialog. Only the
 * JasperDocument constructor also removes the reload button and sends reference and remote-page
 * hyperlinks to the application's browser, deferring that call onto the Swing event queue.
 */
package net.sf.jasperreports.view;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlink;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.ReportExporter;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.logging.LogUtils;

public class GaldafenViewer extends JRViewer
{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until a JasperDocument is supplied, and whether it is set decides which save path
	 * is taken.
	 */
	private JasperDocument doc;

	public GaldafenViewer(String fileName, boolean isXml) throws JRException
	{
		super(fileName, isXml);
		btnFitWidth.setSelected(true);
	}
	
	/**
	 * Loads the print first, then keeps the document so later saves export it, then refreshes the
	 * page to show the new report.
	 */
	public void setDocument(JasperDocument doc){
		super.loadReport(doc.getJasperPrint());
		this.doc = doc;
		refreshPage();
	}

	public GaldafenViewer(InputStream stream, boolean isXml) throws JRException
	{
		super(stream, isXml);
		btnFitWidth.setSelected(true);
	}
	
	void btnSaveActionPerformed(ActionEvent evt) {
		// Saves whatever document was last supplied; with the file or stream constructors and no
		// setDocument call the default save dialog is used.
		if (doc == null) {
			super.btnSaveActionPerformed(evt);
			return;
		}
		ReportExporter.printToFile(doc);
	}
	
	public GaldafenViewer(JasperDocument pDoc) {
		super(pDoc.getJasperPrint());
		doc = pDoc;
		btnFitWidth.setSelected(true);
		tlbToolBar.remove(btnReload);
		addHyperlinkListener(new JRHyperlinkListener() {
			
			/** Overrides default behaviour of hyperlinks - opens the target through the application's browser **/
			public void gotoHyperlink(final JRPrintHyperlink hyperlink) throws JRException {
				// A null reference or one of a single character is ignored, and other hyperlink
				// types do nothing here.
				if ((hyperlink.getHyperlinkType() == JRHyperlink.HYPERLINK_TYPE_REFERENCE ||
						hyperlink.getHyperlinkType() == JRHyperlink.HYPERLINK_TYPE_REMOTE_PAGE) &&
				((hyperlink.getHyperlinkReference() != null) && 
				hyperlink.getHyperlinkReference().length() > 1)){
					getParent().getFocusCycleRootAncestor().transferFocus();
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							try {
								Application.getInstance().browseTo(hyperlink.getHyperlinkReference().toString());
							} catch (MalformedURLException e) {
								LogUtils.logException(e);
							} catch (IOException e) {
								LogUtils.logException(e);
							} catch (URISyntaxException e) {
								LogUtils.logException(e);
							}
						}
					});
				}
				
			} 
		});

	}
}
