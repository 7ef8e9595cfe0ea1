/*
 * Reports whether any space-separated token of the input text exactly matches an abbreviation from
 * the first column of a cached query. The query result is static and loaded once for all
 * instances; a failed load is logged and retried on the next construction.
 */
package za.co.galdafen.dispensing.ui;

import java.util.StringTokenizer;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

public class RequiresDecode
{
	private String	                inputScript;
	private static Object	records[][];
	
	public RequiresDecode(String inputScript)
	{
		this.inputScript = inputScript;
		getAbbreviations();
	}
	
	private static void getAbbreviations()
	{
		try
		{
			if(records == null)
			{
				records = CacheManager.executeQuery(Strings.getString("RequiresDecode.getAbbreviations")); //$NON-NLS-1$
			}
		}
		catch(CacheException e)
		{
			LogUtils.logException(e);
		}
	}

	public boolean decode()
	{
		// Exact, case-sensitive matching: in "take 1 tab", the token "tab" matches, but "tab."
		// would not.
		for(int index = 0; index < records.length; index++)
		{
			String abbreviation = records[index][0].toString();
			CharSequence sequence = abbreviation.subSequence(0, abbreviation.length());
			StringTokenizer tokenizer = new StringTokenizer(inputScript, " "); //$NON-NLS-1$
			while(tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				if(token.contentEquals(sequence))
				{
					return true;
				}
			}
		}
		return false;
	}
}
