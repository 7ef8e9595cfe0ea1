/*
 * Frames a response message the way the reader expects and checks that SubmitServiceResponse reads
 * the service name, status code and status text from XML that has no version attribute.
 */
package za.co.galdafen.service;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import za.co.galdafen.practice.Practice;

/**
 * The server's reply to a submitted service request, read from its frame: a length, then the XML.
 */
public class SubmitServiceResponseTest {

	@Test
	public void responseWithoutVersionIsRead() throws Exception {
		// The current practice supplies the practiceid written into the message.
		Practice.setInstance(Practice.createNewPractice());
		String xml = "<message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ResponseMessage\""
				+ " type=\"Eligibility\" requestno=\"7\" practiceid=\"" + Practice.getInstance().getId()
				+ "\" statuscode=\"3\"><status>Confirmed</status><responses/></message>";
		ByteArrayOutputStream utf = new ByteArrayOutputStream();
		// writeUTF puts a two-byte length in front of the string and encodes it in modified UTF-8.
		new DataOutputStream(utf).writeUTF(xml);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		// The frame's int length counts the whole writeUTF output, including its two-byte prefix;
		// for example, a 200-byte string gives 202.
		out.writeInt(utf.size());
		out.write(utf.toByteArray());

		ServiceRequestImpl request = new ServiceRequestImpl();
		// The id 7 is the same as the requestno in the XML.
		request.setId(7);
		SubmitServiceResponse response = new SubmitServiceResponse();
		response.processResponse(new SubmitServiceRequest(request),
				new DataInputStream(new ByteArrayInputStream(frame.toByteArray())));

		assertEquals("Eligibility", response.getServiceName());
		// The statuscode attribute "3" is read as the number 3.
		assertEquals(3, response.getStatus());
		assertEquals("Confirmed", response.getStatusText());
	}
}
