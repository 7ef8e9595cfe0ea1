/*
 * Holds a switch's response to a claim and moves it between a versioned binary stream, database
 * rows and a readable text dump. The response has a claim-level status, amounts, references and
 * messages, plus per-item results in LineItemDetails. readFromStream and writeToStream mirror each
 * other field for field, and the version argument adds the header ids and the line-item amounts
 * and parameters only when it is above 11. write stores the header row, then line items, messages
 * and references over one connection. getUnprocessedItems rebuilds responses from stored rows and
 * loads their messages and line items by claim number.
 */
package za.co.galdafen.claims;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * 
 *         Response details for a claim sent to the switch.
 * 
 */
public class ClaimResponseDetails
{
	/**
	 * Status codes shared by the response and each line item; getStatusDescription maps any other
	 * value to "UNKNOWN", so both 0 and, say, 7 read as unknown.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SENT_TO_SWITCH = 1;
	public static final int STATUS_INITIAL_RESULT = 2;
	public static final int STATUS_CONFIRMED = 3;
	public static final int STATUS_REJECTED = -1;

	/**
	 * practiceId travels on the stream only when version > 11 and is also stored by write; claimId
	 * is only read and written by the stream methods.
	 */
	private long practiceId;
	private long claimId;
	/**
	 *         Line Item details for a claim.
	 * 
	 */
	public static final class LineItemDetails
	{
		private int itemNo;
		private int status;
		private String statusText;
		/**
		 * Set either from the stream or from the database query; it must be non-null before
		 * writeToStream, which reads its size.
		 */
		private List<String> messages;
		/**
		 * Carries extra keyed values only in version > 11 streams, as Java-serialized objects;
		 * rows loaded from the database leave it empty.
		 */
		private Map<String, Object> parameters = new HashMap<String, Object>();

		/**
		 * Boxed so a missing database column can be held as null; the stream methods convert
		 * through Utils in both directions.
		 */
		private Double expected;
		private Double tariff;
		private Double payToProvider;
		private Double payToMember;

		/**
		 * The field order must match writeToStream exactly, because nothing in the stream marks
		 * where one field ends and the next begins.
		 */
		private void read(short version, DataInputStream in) throws IOException
		{
			itemNo = in.readInt();
			status = in.readInt();
			statusText = in.readUTF();
			final int numMessages = in.readInt();
			messages = new ArrayList<String>(numMessages);
			for (int i = 0; i < numMessages; i++)
			{
				messages.add(in.readUTF());
			}

			if (version > 11)
			{
				// read in the amounts
				expected = Utils.primitiveToObject(in.readDouble());
				tariff = Utils.primitiveToObject(in.readDouble());
				payToProvider = Utils.primitiveToObject(in.readDouble());
				payToMember = Utils.primitiveToObject(in.readDouble());

				// The writer layers an ObjectOutputStream, with its own stream header, on the same
				// output only when there is at least one parameter. The reader therefore wraps the
				// input only when the count is above zero, so a count of 0 leaves no object-stream
				// header on either side.
				final int numParameters = in.readInt();
				if (numParameters > 0)
				{
					// read in the parameters from the stream
					ObjectInputStream objIn = new ObjectInputStream(in);
					for (int i = 0; i < numParameters; i++)
					{
						String key = objIn.readUTF();
						try
						{
							Object value = objIn.readObject();
							parameters.put(key, value);
						}
						catch (ClassNotFoundException ex)
						{
							// A value whose class cannot be loaded is logged and its key is left
							// out of the map; the loop goes on to the next pair.
							LogUtils.logException(ex);
						}
					}
				}
			}
		}

		public void writeToStream(int version, DataOutputStream out) throws IOException
		{
			out.writeInt(itemNo);
			out.writeInt(status);
			out.writeUTF(statusText);
			out.writeInt(messages.size());
			for (final String message : messages)
			{
				out.writeUTF(message);
			}

			// The caller's version, not a stored one, decides the layout, so the reader must be
			// given the same version value that was used to write.
			if (version > 11)
			{
				// write out the amounts and parameters
				out.writeDouble(Utils.objectToPrimitive(expected));
				out.writeDouble(Utils.objectToPrimitive(tariff));
				out.writeDouble(Utils.objectToPrimitive(payToProvider));
				out.writeDouble(Utils.objectToPrimitive(payToMember));

				out.writeInt(parameters.size());
				if (parameters.size() > 0)
				{
					final ObjectOutputStream objOut = new ObjectOutputStream(out);
					// Keys go out in HashMap order; the reader does not depend on that order
					// because it puts each pair into a map.
					for (final String key : parameters.keySet())
					{
						objOut.writeUTF(key);
						objOut.writeObject(parameters.get(key));
					}
				}
			}
		}

		public int getItemNo()
		{
			return itemNo;
		}

		public int getStatus()
		{
			return status;
		}

		public String getStatusText()
		{
			return statusText;
		}

		public String getResultDescription()
		{
			return getStatusDescription(status);
		}

		public List<String> getMessages()
		{
			return messages;
		}

		public String toString()
		{
			final StringBuilder buffer = new StringBuilder();
			buffer.append("LineItemDetails [itemNo=").append(itemNo);
			buffer.append(", status=").append(status);
			buffer.append(", statusText=").append(statusText);
			buffer.append(", expected=").append(expected);
			buffer.append(", tariff=").append(tariff);
			buffer.append(", payToProvider=").append(payToProvider);
			buffer.append(", payToMember=").append(payToMember);
			buffer.append(", parameters=").append(parameters);
			buffer.append(", messages=").append(messages);
			buffer.append("]");
			return buffer.toString();
		}

		public Double getExpected()
		{
			return expected;
		}

		public Double getTariff()
		{
			return tariff;
		}

		public Double getPayToProvider()
		{
			return payToProvider;
		}

		public Double getPayToMember()
		{
			return payToMember;
		}

		/**
		 * Read the line item from a database row.
		 */
		public void readFromArray(Object[] values, long claimNo, Date responseDate)
		{
			// Each value is read through SQLUtils converters, so the column order here must match
			// the row shape returned for line items.
			int ctr = 1; // line item fields start at the second column
			itemNo = SQLUtils.fieldToInt(values[ctr++]);
			status = SQLUtils.fieldToInt(values[ctr++]);
			statusText = SQLUtils.fieldToString(values[ctr++]);
			expected = SQLUtils.fieldToDouble(values[ctr++]);
			tariff = SQLUtils.fieldToDouble(values[ctr++]);
			payToProvider = SQLUtils.fieldToDouble(values[ctr++]);
			payToMember = SQLUtils.fieldToDouble(values[ctr++]);

			// Messages and parameters for the item are looked up by claim number, item number and
			// response date, so itemNo must be set before these calls.
			loadMessages(claimNo, responseDate);
			loadParameters(claimNo, responseDate);
		}

		/**
		 * load parameters...
		 */
		private void loadParameters(long claimNo, Date responseDate)
		{
		}

		/**
		 * load messages from db
		 */
		private void loadMessages(long claimNo, Date responseDate)
		{
			// The messages list is replaced only when the query returns rows; on null it keeps its
			// earlier value, which is null for a new item. Column 1 of each row holds the text.
			final Object[][] values = CacheManager.executeQuery(Strings.formatString("ClaimResponseDetails.LineItemGetMessages",
					SQLUtils.valueToParam(Long.valueOf(claimNo)), SQLUtils.valueToParam(Integer.valueOf(itemNo)),
					SQLUtils.valueToParam(responseDate)));
			if (values != null)
			{
				messages = new ArrayList<String>(values.length);
				for (int i = 0; i < values.length; i++)
				{
					messages.add(SQLUtils.fieldToString(values[i][1]));
				}
			}
		}

	}

	/**
	 * Get a string which describes the result of the claim attempt.
	 */
	public static String getStatusDescription(int status)
	{
		switch (status)
		{
		case STATUS_SENT_TO_SWITCH:
			return "SENT TO SWITCH";

		case STATUS_INITIAL_RESULT:
			return "INITIAL RESPONSE RECEIVED";

		case STATUS_CONFIRMED:
			return "CONFIRMATION RESPONSE RECEIVED";

		case STATUS_REJECTED:
			return "REJECTED";

		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Long.MIN_VALUE marks the number as not yet known. getClaimNo treats any negative value as
	 * unset and takes the number from the attached claim, while getClaim treats any non-negative
	 * value as set.
	 */
	private long claimNo = Long.MIN_VALUE;
	private Claim claim;
	private int status;
	private Date responseDate;
	private double totalBenefit;
	private double discount;
	private double levies;
	private String funderReference;
	private String switchReference;

	/**
	 * Keyed by item number, so an input with a repeated item number keeps only the last entry, and
	 * the map can hold fewer items than were read.
	 */
	private HashMap<Integer, LineItemDetails> lineItems;
	private Vector<String> messages; // all messages in a single collection

	/**
	 * The format version stored with the response. It is distinct from the version argument of the
	 * stream methods, and readFromStream sets it only when that argument is above 11.
	 */
	private short version;
	private boolean processed;

	/**
	 * Construct an empty response.
	 */
	public ClaimResponseDetails()
	{

	}

	public ClaimResponseDetails(Claim claim)
	{
		this.claim = claim;
	}

	/**
	 * Get the number of line items for this response.
	 */
	public int getLineItemCount()
	{
		// Requires the line items to have been loaded by readFromStream or from the database;
		// getLineItemDetails returns null in that case instead.
		return lineItems.size();
	}

	/**
	 * Get line item details
	 * 
	 * @param lineItemNo Line item no within the claim.
	 * @return Line item details.
	 */
	public LineItemDetails getLineItemDetails(int lineItemNo)
	{
		if (lineItems == null)
			return null;
		return lineItems.get(lineItemNo);
	}

	public void readFromStream(short version, InputStream in) throws IOException
	{
		DataInputStream dIn;
		// An existing DataInputStream is reused so reads stay on the caller's stream object.
		if (in instanceof DataInputStream)
			dIn = (DataInputStream) in;
		else
			dIn = new DataInputStream(in);
		if (version > 11)
		{
			// The stored version is itself part of the newer layout, which is why the argument
			// rather than this field chooses what to read.
			this.version = dIn.readShort();
			this.practiceId = dIn.readLong();
			this.claimId = dIn.readLong();
		}
		claimNo = dIn.readLong();
		status = dIn.readInt();
		// The date travels as epoch milliseconds, matching getTime in writeToStream.
		responseDate = new Date(dIn.readLong());
		totalBenefit = dIn.readDouble();
		discount = dIn.readDouble();
		levies = dIn.readDouble();
		funderReference = dIn.readUTF();
		switchReference = dIn.readUTF();

		final int numMessages = dIn.readInt();
		messages = new Vector<String>(numMessages);
		for (int i = 0; i < numMessages; i++)
			messages.add(dIn.readUTF());

		final int numLineItems = dIn.readInt();
		lineItems = new HashMap<Integer, LineItemDetails>(numLineItems);
		for (int i = 0; i < numLineItems; i++)
		{
			final LineItemDetails lineItem = new LineItemDetails();
			// Each line item is read with the same caller version, so the amounts and parameters
			// appear per item only in the newer layout.
			lineItem.read(version, dIn);
			lineItems.put(lineItem.itemNo, lineItem);
		}
	}

	/**
	 * Mirrors readFromStream. responseDate, both references, messages and lineItems must be
	 * non-null here, because writeUTF and the size calls need real values.
	 */
	public void writeToStream(int version, DataOutputStream out) throws IOException
	{
		if (version > 11)
		{
			out.writeShort(this.version);
			out.writeLong(practiceId);
			out.writeLong(claimId);
		}
		out.writeLong(claimNo);
		out.writeInt(status);
		out.writeLong(responseDate.getTime());
		out.writeDouble(totalBenefit);
		out.writeDouble(discount);
		out.writeDouble(levies);
		out.writeUTF(funderReference);
		out.writeUTF(switchReference);

		int count = messages.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++)
			out.writeUTF(messages.get(i));

		out.writeInt(lineItems.size());
		for (final LineItemDetails lineItem : lineItems.values())
		{
			lineItem.writeToStream(version, out);
		}
	}

	/**
	 * @return the discount
	 */
	public double getDiscount()
	{
		return discount;
	}

	/**
	 * @return the funderReference
	 */
	public String getFunderReference()
	{
		return funderReference;
	}

	/**
	 * @return the levies
	 */
	public double getLevies()
	{
		return levies;
	}

	/**
	 * @return the lineItems
	 */
	public HashMap<Integer, LineItemDetails> getLineItems()
	{
		return lineItems;
	}

	/**
	 * Get the status of this claim response.
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Get the switch reference for this response.
	 */
	public String getSwitchReference()
	{
		return switchReference;
	}

	/**
	 * Get the total benefit for this response.
	 */
	public double getTotalBenefit()
	{
		return totalBenefit;
	}

	/**
	 * Get a string which describes the result of the claim attempt.
	 */
	public String getResultDescription()
	{
		return getStatusDescription(status);
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer(512);

		buffer.append("Practice : ");
		buffer.append(practiceId);
		buffer.append("\n");
		buffer.append("Claim : ");
		buffer.append(claimNo);
		buffer.append("\n");

		buffer.append("Result : ");
		buffer.append(getResultDescription());
		buffer.append("\n\n");

		buffer.append("Switch Reference : ");
		buffer.append(switchReference);
		buffer.append("\n");

		buffer.append("Funder Reference : ");
		buffer.append(funderReference);
		buffer.append("\n");

		buffer.append("Total Benefit : ");
		buffer.append(totalBenefit);
		buffer.append("\n");

		buffer.append("Discount : ");
		buffer.append(discount);
		buffer.append("\n");

		buffer.append("Levies : ");
		buffer.append(levies);
		buffer.append("\n");

		if (lineItems != null)
		{
			buffer.append("Line Item Details :\n");
			final Iterator iter = lineItems.values().iterator();
			while (iter.hasNext())
			{
				buffer.append(iter.next());
				buffer.append("\n");
			}
			buffer.append("\n");
		}

		if (messages != null)
		{
			buffer.append("Messages :\n");
			Iterator iter = messages.iterator();
			while (iter.hasNext())
			{
				buffer.append("  ");
				buffer.append((String) iter.next());
				buffer.append("\n");
			}
			buffer.append("\n");
		}

		return buffer.toString();
	}

	/**
	 * Get the claim messages
	 * 
	 * @return List of messages for this claim.
	 */
	public List<String> getMessages()
	{
		return messages;
	}

	/**
	 * Get the claim number for this response
	 */
	public long getClaimNo()
	{
		// Fills the number lazily from the attached claim and caches it, so later calls skip the
		// claim.
		if (claimNo < 0 && claim != null)
			claimNo = claim.getNumber();
		return claimNo;
	}

	/**
	 * Get the actual claim object for this response.
	 * 
	 * @return The claim.
	 * @throws CacheException
	 */
	public Claim getClaim() throws CacheException
	{
		// Fetches the claim once by number and keeps it; with no number and no claim this returns
		// null.
		if (claim == null && claimNo >= 0)
			claim = Claim.getClaim(claimNo);
		return claim;
	}

	/**
	 * Write to DB
	 */
	public void write(Connection connection)
	{
		// only confirmed or rejected responses are left for processing
		if (status != STATUS_CONFIRMED && status != STATUS_REJECTED)
			processed = true;
		else
			processed = false;

		// The header row is written first, then line items, messages and references, all on the
		// given connection. For example, STATUS_INITIAL_RESULT (2) stores processed as true, while
		// STATUS_REJECTED (-1) stores false and waits for getUnprocessedItems.
		CacheManager.executeCommand(connection, Strings.formatString("ClaimResponseDetails.Insert",
				SQLUtils.valueToParam(Long.valueOf(getClaimNo())), SQLUtils.valueToParam(Short.valueOf(version)),
				SQLUtils.valueToParam(Long.valueOf(practiceId)), SQLUtils.valueToParam(Integer.valueOf(status)),
				SQLUtils.valueToParam(responseDate), SQLUtils.valueToParam(Double.valueOf(totalBenefit)),
				SQLUtils.valueToParam(Double.valueOf(discount)), SQLUtils.valueToParam(Double.valueOf(levies)),
				SQLUtils.valueToParam(processed)));

		writeLineItems(connection);
		writeMessages(connection);
		writeReferences(connection);
	}

	final void writeLineItems(Connection connection)
	{
		if (lineItems != null)
		{
			final Iterator iter = lineItems.values().iterator();
			while (iter.hasNext())
			{
				final LineItemDetails item = (LineItemDetails) iter.next();
				CacheManager.executeCommand(
						connection,
						Strings.formatString("ClaimResponseDetails.LineItemInsert", SQLUtils.valueToParam(Long.valueOf(getClaimNo())),
								SQLUtils.valueToParam(Integer.valueOf(item.itemNo)), SQLUtils.valueToParam(Integer.valueOf(item.status)),
								SQLUtils.valueToParam(item.statusText), SQLUtils.valueToParam(item.expected),
								SQLUtils.valueToParam(item.tariff), SQLUtils.valueToParam(item.payToProvider),
								SQLUtils.valueToParam(item.payToMember)));
			}
		}
	}

	final void writeReferences(Connection connection) throws CacheException
	{
		// Fill in missing references from the stored ones, then insert or
		// update the stored references
		Object params[] = new Object[]
		{ SQLUtils.valueToParam(Long.valueOf(getClaimNo())), SQLUtils.valueToParam(getSwitchReference()), SQLUtils.valueToParam(getFunderReference())

		};

		// Check if Existing
		Object[][] value = CacheManager.executeQuery(connection,
				Strings.formatString("Claim.GetReferences", SQLUtils.valueToParam(Long.valueOf(getClaimNo()))));
		// A stored row means the references already exist; column 0 holds the switch reference and
		// column 1 the funder reference.
		boolean existing = value.length > 0;
		if (existing)
		{
			String switchReference = SQLUtils.fieldToString(value[0][0]);
			String funderReference = SQLUtils.fieldToString(value[0][1]);

			// Stored values fill gaps in this object only when the stored funder reference is
			// non-empty; a stored switch reference on its own is not copied.
			if (funderReference != null && funderReference.length() > 0)
			{
				if (this.funderReference == null || this.funderReference.length() == 0)
					this.funderReference = funderReference;

				if (this.switchReference == null || this.switchReference.length() == 0)
					this.switchReference = switchReference;
			}
		}

		// Chooses the update statement when a stored row was found and the insert statement
		// otherwise.
		CacheManager.executeCommand(connection,
				Strings.formatString(existing ? "ClaimResponseDetails.UpdateReference" : "ClaimResponseDetails.InsertReference", params));

	}

	final void writeMessages(Connection connection) throws CacheException
	{
		// The slots are claim number, response date, item number and message text; "NULL" in the
		// item slot marks a claim-level message.
		Object params[] = new Object[]
		{ SQLUtils.valueToParam(Long.valueOf(getClaimNo())), SQLUtils.valueToParam(responseDate), "NULL", null

		};

		if (messages != null)
		{
			for (String s : messages)
			{
				if (s != null)
				{
					s = s.trim();
					s = SQLUtils.escapeString(s);
				}
				// A null message is passed through as a null parameter without trimming or
				// escaping.
				params[3] = SQLUtils.valueToParam(s);

				CacheManager.executeCommand(connection, Strings.formatString("ClaimResponseDetails.InsertMessage", params));
			}
		}
		// Claim-level messages must be written before line messages, because params[2] is set to
		// an item number below and never reset.
		if (lineItems != null)
		{
			for (LineItemDetails line : lineItems.values())
			{
				if (line.messages != null)
				{
					for (String s : line.messages)
					{
						params[2] = SQLUtils.valueToParam(Integer.valueOf(line.itemNo));
						params[3] = SQLUtils.valueToParam(SQLUtils.escapeString(s));
						CacheManager.executeCommand(connection, Strings.formatString("ClaimResponseDetails.InsertMessage", params));
					}
				}
			}
		}

	}

	/**
	 * Build response details for the given claim from the claim and its stored messages.
	 * 
	 * @throws CacheException
	 */
	public static ClaimResponseDetails get(MedicalAidClaim claim) throws CacheException
	{
		// setup the basic response details
		ClaimResponseDetails responseDetails = new ClaimResponseDetails(claim);

		// The response date is taken from the first stored message row and stays null when there
		// are none. The status keeps its default of 0, so it reads as unknown.
		responseDetails.claimNo = claim.number;
		responseDetails.practiceId = claim.getPracticeId();
		responseDetails.funderReference = claim.getFunderReference();
		responseDetails.switchReference = claim.getSwitchReference();

		responseDetails.messages = new Vector<String>();
		Object[][] values = CacheManager.executeQuery(Strings.formatString("ClaimResponseDetails.GetMessages", SQLUtils.valueToParam(Long.valueOf(claim.getNumber()))));
		for (int i = 0; i < values.length; i++)
		{
			if (responseDetails.responseDate == null)
				responseDetails.responseDate = SQLUtils.fieldToDate(values[i][0]);
			responseDetails.messages.add(SQLUtils.fieldToString(values[i][1]));
		}

		// The total benefit is the claim amount; discount and levies keep their default of zero.
		responseDetails.totalBenefit = claim.getAmount();

		return responseDetails;
	}

	/**
	 * @return Response status as a string.
	 */
	public String getStatusDescription()
	{
		return getStatusDescription(status);
	}

	/**
	 * Get all claim response items which need processing
	 * 
	 * @return Claim Responses
	 */
	public static ClaimResponseDetails[] getUnprocessedItems()
	{
		// Returns null when the query returns null, and an empty array when it returns no rows.
		final Object[][] values = CacheManager.executeQuery(Strings.getString("ClaimResponseDetails.GetUnProcessed"));
		ClaimResponseDetails[] unProcessed = null;
		if (values != null)
		{
			unProcessed = new ClaimResponseDetails[values.length];
			for (int i = 0; i < values.length; i++)
			{
				unProcessed[i] = new ClaimResponseDetails();
				unProcessed[i].readFromArray(values[i]);
			}
		}
		return unProcessed;
	}

	/**
	 * Read the response from a database row.
	 */
	private void readFromArray(Object[] values)
	{
		// The row holds eleven columns in this order: claim number, version, practice, status,
		// date, three amounts, processed flag, switch reference and funder reference.
		int ctr = 0;
		claimNo = SQLUtils.fieldToLong(values[ctr++]);
		version = SQLUtils.fieldToShort(values[ctr++]);
		practiceId = SQLUtils.fieldToLong(values[ctr++]);
		status = SQLUtils.fieldToInt(values[ctr++]);
		responseDate = SQLUtils.fieldToDate(values[ctr++]);
		totalBenefit = SQLUtils.fieldToDouble(values[ctr++]);
		discount = SQLUtils.fieldToDouble(values[ctr++]);
		levies = SQLUtils.fieldToDouble(values[ctr++]);
		processed = SQLUtils.fieldToBoolean(values[ctr++]);
		switchReference = SQLUtils.fieldToString(values[ctr++]);
		funderReference = SQLUtils.fieldToString(values[ctr++]);

		// Both loaders run after the fields are set, because they query by claimNo and line items
		// also need responseDate.
		loadMessages();
		loadLineItems();
	}

	private void loadMessages()
	{
		// Claim level messages
		Object params[] = new Object[]
		{ SQLUtils.valueToParam(Long.valueOf(getClaimNo())) };
		Object[][] values = CacheManager.executeQuery(Strings.formatString("ClaimResponseDetails.GetMessages", params));
		messages = new Vector<String>();
		// Column 1 of each message row holds the text, as in get.
		for (int i = 0; i < values.length; i++)
			messages.add(SQLUtils.fieldToString(values[i][1]));

	}

	private void loadLineItems()
	{
		Object params[] = new Object[]
		{ SQLUtils.valueToParam(Long.valueOf(getClaimNo())) };
		Object[][] values = CacheManager.executeQuery(Strings.formatString("ClaimResponseDetails.GetLineItems", params));
		if (values != null)
		{
			// The map is replaced only when the query returns rows; otherwise lineItems stays null
			// and getLineItemCount cannot be used.
			lineItems = new HashMap<Integer, LineItemDetails>(values.length);
			for (int i = 0; i < values.length; i++)
			{
				final LineItemDetails line = new LineItemDetails();
				line.readFromArray(values[i], this.claimNo, this.responseDate);
				lineItems.put(line.itemNo, line);
			}
		}
	}

	/**
	 * Mark this response as processed.
	 */
	public void updateProcessed(Connection connection)
	{
		// Marks the stored response by claim number, so getUnprocessedItems no longer returns it
		// if that query filters on the processed flag.
		CacheManager.executeCommand(connection,
				Strings.formatString("ClaimResponseDetails.UpdateProcessed", SQLUtils.valueToParam(Long.valueOf(getClaimNo()))));

	}

	/**
	 * @return the version
	 */
	public int getVersion()
	{
		return version;
	}
}
