/*
 * Holds one parsed custom-message response; its code constants drive
 * CustomMessageProcessor.completed().
 */
package za.co.galdafen.comms.client.custom;

public class CustomMessageResponse {

	/**
	 * Compared against the signed result byte read from the stream; 1 and 2 are the only codes
	 * that can end the read loop.
	 */
	public final static byte RESULT_CODE_SUCCESS = 0x01;
	public final static byte RESULT_CODE_FAIL = (byte) 0x02;

	/**
	 * Subcodes sent with success. COMPLETED_SUB_TASK keeps the processor reading further
	 * responses; the others end the exchange.
	 */
	public final static int COMPLETED = 0x01;
	public final static int COMPLETED_WITH_WARNINGS = 0x02;
	public final static int COMPLETED_WITH_ERRORS = 0x03;
	public final static int COMPLETED_SUB_TASK = 0x04;

	/**
	 * Subcodes sent with failure. FAIL_CONTINUING keeps the processor reading; FAIL_FATAL and
	 * FAIL_COMPLETE end it.
	 */
	public final static int FAIL_CONTINUING = 0x0A;
	public final static int FAIL_FATAL = 0x0B;
	public final static int FAIL_COMPLETE = 0x0C;

	private String type;
	/**
	 * readCustomResponse does not set this, so it stays null on responses parsed there.
	 */
	private String version;
	private int length;
	private byte resultCode;
	private String resultText;
	private int subCode;

	/**
	 * Protected, but CustomMessageProcessor can still reach it because it is in the same package.
	 */
	protected String getResultText() {
		return resultText;
	}

	protected void setResultText(String resultText) {
		this.resultText = resultText;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public byte getResultCode() {
		return resultCode;
	}

	public void setResultCode(byte resultCode) {
		this.resultCode = resultCode;
	}

	public int getSubCode() {
		return subCode;
	}

	public void setSubCode(int subCode) {
		this.subCode = subCode;
	}
}
