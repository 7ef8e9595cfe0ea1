/*
 * Builds MIME body parts for outgoing messages in three ways: by wrapping a multipart, by wrapping
 * arbitrary content under a given type, or by rendering a Jasper report to a temporary PDF file
 * and attaching that file. Every javax.mail or export failure reaches the caller as this package's
 * MessagingException.
 */
package za.co.galdafen.services.messaging;

import java.io.File;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

import za.co.galdafen.reports.JasperDocument;

public class AttachmentHelper {

	public static final String PDF_MIME_TYPE = "application/pdf";

	public static final String CONTENT_TYPE_HEADER = "Content-Type";

	public MimeBodyPart createAttachment(String name, Multipart multiPart) throws MessagingException {

		try {
			MimeBodyPart attachment = new MimeBodyPart();

			attachment.setContent(multiPart);
			// The Content-Type header is copied from the multipart, which carries its own boundary
			// parameter.
			attachment.setHeader(CONTENT_TYPE_HEADER, multiPart.getContentType());
			// A null name leaves the part without a file name.
			if (name != null) {
				attachment.setFileName(name);
			}

			return attachment;
		} catch (javax.mail.MessagingException ex) {
			throw new MessagingException(ex);
		}
	}

	public MimeBodyPart createAttachment(String name, String type, Object content) throws MessagingException {

		try {
			MimeBodyPart attachment = new MimeBodyPart();

			attachment.setContent(content, type);

			attachment.setHeader(CONTENT_TYPE_HEADER, type);
			if (name != null) {
				attachment.setFileName(name);
			}
			return attachment;
		} catch (javax.mail.MessagingException ex) {
			throw new MessagingException(ex);
		}

	}

	public MimeBodyPart createPdfAttachment(String name, JasperDocument document)
			throws MessagingException {

		if (name == null) {
			// Without a name, the document name plus ".pdf" is used as the file name and the print
			// job name.
			name = document.getDocumentName() + ".pdf";
		}

		try {
			// createTempFile rejects prefixes shorter than three characters, so a name such as
			// "ab" fails here and is reported as a MessagingException.
			File tempFile = File.createTempFile(name.replaceAll("\\.PdDdFf$", ""), "pdf");
			// The file is kept until the JVM exits, because the attachment reads it only when the
			// message is written. Deleting it earlier would break sending.
			tempFile.deleteOnExit();

			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setParameter(JRExporterParameter.OUTPUT_FILE, tempFile);

			PrintRequestAttributeSet printSet = new HashPrintRequestAttributeSet();

			// The report is built on first use so that getJasperPrint has something to export.
			if (!document.isBuilt()) {
				document.buildReport();
			}

			// The copy count and job name are passed to the exporter as print request attributes.
			printSet.add(new Copies(document.getCopies()));
			printSet.add(new JobName(name, null));
			exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printSet);

			exporter.setParameter(JRExporterParameter.JASPER_PRINT, document.getJasperPrint());
			exporter.exportReport();

			// TODO: Is this right thing to do?
			MimeBodyPart attachment = new MimeBodyPart();
			// The data source reads the exported file on demand rather than loading it into memory
			// here.
			FileDataSource source = new FileDataSource(tempFile);
			attachment.setDataHandler(new DataHandler(source));
			attachment.setFileName(name);
			attachment.setHeader(CONTENT_TYPE_HEADER, PDF_MIME_TYPE);
			return attachment;

		} catch (Exception e) {
			throw new MessagingException(e);
		}
	}

}
