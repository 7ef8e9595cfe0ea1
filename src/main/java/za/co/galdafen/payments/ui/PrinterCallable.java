/*
 * Declares the contract of a print job: a Callable with no result that carries a description, a
 * target print service and an interaction node.
 */
package za.co.galdafen.payments.ui;

import java.util.concurrent.Callable;

import javax.print.PrintService;

import za.co.galdafen.oaf.usecase.InteractionNode;

interface PrinterCallable extends Callable<Void> {
	
	public String getDescription();
	public Void call() throws Exception;
	public PrintService getPrintService();
	public void setPrintService(PrintService printService);
	public InteractionNode getInteractionNode();
	public void setInteractionNode(InteractionNode interactionNode);
	
}
