/*
 * Builds the practice-registration message. getType reports MSG_TYPE_REGISTER_PRACTICE, writeData
 * serialises the owning customer id, the practice id, the forceNew flag and four practice strings,
 * and readResponse hands a reply of that same type to a new RegisterPracticeResponse for parsing.
 */
package za.co.galdafen.core.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import za.co.galdafen.comms.client.AbstractClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.core.practice.Practice;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Medical EDI Services")
public class RegisterPracticeRequest extends AbstractClientRequest
{
	private Practice practice = null;
	private boolean forceNew = false;
	private static final short VERSION = 1;

	public RegisterPracticeRequest(Practice practice, boolean forceNew)
	{
		this.practice = practice;
		this.forceNew = forceNew;
	}

	@Override
	public int getType()
	{
		return MSG_TYPE_REGISTER_PRACTICE;
	}

	@Override
	public ServerResponse readResponse(int type, DataInputStream stream)
	{
		// The registration answer (type 12) is read by RegisterPracticeResponse, which
		// Practice.register looks for.
		return type == MSG_TYPE_REGISTER_PRACTICE ? new RegisterPracticeResponse() : null;
	}

	public short getVersion()
	{
		return VERSION;
	}

	@Override
	protected void writeData(DataOutputStream stream)
		throws IOException
	{
		try {
			// getCustomerId can raise SQLException, which writeData may not throw, so it is
			// wrapped in an IOException.
			stream.writeLong(practice.getOrganisation().getCustomerId());
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
		// Fields follow in this fixed order (long, long, boolean, four UTF strings), and the
		// server reads them in that order, so reordering or inserting fields breaks parsing.
		stream.writeLong(practice.getId());
		stream.writeBoolean(forceNew);
		// writeUTF throws NullPointerException for a null string and UTFDataFormatException if the
		// encoded string exceeds 65535 bytes.
		stream.writeUTF(practice.getBhfNumber());
		stream.writeUTF(practice.getName());
		stream.writeUTF(practice.getType().getTypeCode());
		stream.writeUTF(practice.getVatNumber());
	}
}
