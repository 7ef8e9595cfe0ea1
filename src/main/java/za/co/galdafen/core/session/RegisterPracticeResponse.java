/*
 * Parses the server's reply to a practice registration. processResponse reads the practice id the
 * server assigned, then a record count and that many records (id, number, name, active flag) into
 * PracticeData objects. It keeps them as an array and returns null as the next request. Callers
 * then read the id and a copy of the records through the getters.
 */
package za.co.galdafen.core.session;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Medical EDI Services")
public class RegisterPracticeResponse extends ServerResponse
{
	public static final class PracticeData
	{
		public long id;
		public String number;
		public String name;
		public boolean active;
	}

	private long practiceId;
	private PracticeData[] registeredPractices;

	@Override
	protected ClientRequest processResponse(ClientRequest request, DataInputStream inputStream)
		throws IOException
	{
		practiceId = inputStream.readLong();

		int count = inputStream.readInt();
		// A negative count is rejected before looping, while a count of 0 yields an empty array
		// rather than null.
		if (count < 0) {
			throw new IOException("Invalid practice count received from server: " + count);
		}

		List<PracticeData> practices = new ArrayList<PracticeData>();
		for (int i = 0; i < count; i++) {
			PracticeData data = new PracticeData();
			data.id = inputStream.readLong();
			data.number = inputStream.readUTF();
			data.name = inputStream.readUTF();
			data.active = inputStream.readBoolean();
			practices.add(data);
		}
		registeredPractices = practices.toArray(new PracticeData[practices.size()]);

		return null;
	}

	/**
	 * Returns null until processResponse has run.
	 */
	public PracticeData[] getRegisteredPractices()
	{
		// Return a copy of the array so callers can't change the stored one.
		if (registeredPractices == null) return null;

		// The copy is shallow: the array is new but its PracticeData elements are the stored
		// objects, whose public fields stay writable.
		PracticeData[] newList = new PracticeData[registeredPractices.length];
		System.arraycopy(registeredPractices, 0, newList, 0, newList.length);
		return newList;
	}

	/**
	 * @return The practice id returned by the server.
	 */
	public long getPracticeId()
	{
		return practiceId;
	}

	@Override
	public int getType()
	{
		return MSG_TYPE_REGISTER_PRACTICE;
	}
}
