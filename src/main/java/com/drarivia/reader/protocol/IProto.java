package com.drarivia.reader.protocol;

/**
 * A card protocol on top of the reader's CCID messages (CardCmd). Every method returns 0 on
 * success.
 */
public interface IProto {
	int protoSend(byte[] data, int len);

	int protoRecv(byte[] buf, int[] len);

	/**
	 * Sets a protocol parameter by name, e.g. ("IFSC", "32").
	 */
	int protoIctl(String controlCode, String inBuffer);

	/**
	 * Sends one command APDU and collects the whole response APDU (data and status word).
	 */
	int protoTransmit(byte[] cmd, int len, byte[] rapdu, int[] rapduLen);
}
