package za.co.galdafen.search;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Index builder for the diagnosis lookup. Its execution does nothing.
 */
@Deprecated
public final class DiagnosisIndexBuilder extends IndexBuilder
{
	/**
	 * The body is empty, so no index is rebuilt and no progress is reported.
	 */
	@Override
	public void execute(Connection connection)
		throws SQLException
	{

	}

	@Override
	public String getExtraInformation()
	{
		// This text is shown even though execute() does nothing.
		return "This may take several minutes";
	}

	@Override
	public String getDescription()
	{
		return "Rebuild Diagnosis Lookup";
	}
}
