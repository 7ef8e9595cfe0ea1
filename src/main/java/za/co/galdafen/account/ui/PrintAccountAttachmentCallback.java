/*
 * Gathers the outcome of printing account attachments. Each call stores either the produced
 * document or the failure, keyed by account and then by attachment id. Callers read the two maps
 * afterwards to see which attachments succeeded and which failed.
 */
package za.co.galdafen.account.ui;

import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.account.Account;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.reports.printing.PrintCallback;

public class PrintAccountAttachmentCallback implements PrintCallback<Account>
{
	private Map<Account, Map<String, JasperDocument>> attachments;
	private Map<Account, Map<String, Throwable>> exceptions;

	public PrintAccountAttachmentCallback()
	{
		this.attachments = new HashMap<>();
		this.exceptions = new HashMap<>();
	}

	/**
	 * A non-null Throwable records a failure only, and the document is not stored. Per-account
	 * maps are created on first use. A repeated attachment id replaces the earlier entry. Account
	 * must behave as a HashMap key through its equals and hashCode.
	 */
	@Override
	public void call(Account account, String attachmentId, JasperDocument doc, Throwable t)
	{
		if (t != null)
		{
			Map<String, Throwable> accountExceptions = this.exceptions.get(account);
			if (accountExceptions == null)
			{
				accountExceptions = new HashMap<>(2);
				this.exceptions.put(account, accountExceptions);
			}

			// Add the error
			accountExceptions.put(attachmentId, t);
			return;
		}

		Map<String, JasperDocument> accountAttachments = this.attachments.get(account);
		if (accountAttachments == null)
		{
			accountAttachments = new HashMap<>(2);
			this.attachments.put(account, accountAttachments);
		}

		// Add the result
		accountAttachments.put(attachmentId, doc);
	}

	/**
	 * Returns the internal map itself, so callers see later calls and can change its contents.
	 */
	public Map<Account, Map<String, JasperDocument>> getAttachments()
	{
		return this.attachments;
	}

	public Map<Account, Map<String, Throwable>> getExceptions()
	{
		return this.exceptions;
	}
}
