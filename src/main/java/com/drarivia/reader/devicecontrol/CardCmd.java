package com.drarivia.reader.devicecontrol;

import com.drarivia.reader.protocol.IProto;
import com.drarivia.reader.protocol.ProtocolExtended;
import com.drarivia.reader.protocol.ProtocolT1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * CCID messages to a reader over a byte stream, slot 0: each PC_to_RDR message and RDR_to_PC reply
 * is a 10-byte header (type, dwLength little-endian at 1..4, slot, sequence, three message bytes)
 * followed by dwLength data bytes. The card's APDUs go through the IProto chosen from its ATR.
 */
public class CardCmd {
	/** No reply, a short reply or a broken link: the error byte of the reply is not meaningful. */
	public static final int LINK_ERROR = 612;
	/** The reader reports the command failed (bStatus bit 6); the error byte is at [8]. */
	public static final int CMD_FAILED = 613;
	/** The card does not answer (bError ICC_MUTE), as ProtocolExtended reports it. */
	public static final int ICC_MUTE = 0xF005;

	private final InputStream in;
	private final OutputStream out;
	private final byte[] msg = new byte[10 + ProtocolExtended.CMD_BUF_SIZE];
	private int msgLen;
	private int seq;
	private final Atr_t atr = new Atr_t();
	public IProto proto;

	public CardCmd(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	private void build(int type, byte[] data, int len, int b7, int b8, int b9) {
		msg[0] = (byte) type;
		for (int i = 0; i < 4; i++)
			msg[1 + i] = (byte) (len >> (8 * i));
		msg[5] = 0;
		msg[6] = (byte) seq;
		seq = (seq + 1) & 0xff;
		msg[7] = (byte) b7;
		msg[8] = (byte) b8;
		msg[9] = (byte) b9;
		if (len > 0)
			System.arraycopy(data, 0, msg, 10, len);
		msgLen = 10 + len;
	}

	/**
	 * Builds a PC_to_RDR_XfrBlock carrying len bytes of data (data may be null when len is 0).
	 */
	public int BuildApdu(byte[] data, int len, int wLevelParameter, int bBWI) {
		build(0x6F, data, len, bBWI, wLevelParameter, wLevelParameter >> 8);
		return 0;
	}

	/** Sends the message built last. */
	public int CmdSend() {
		try {
			out.write(msg, 0, msgLen);
			out.flush();
			return 0;
		} catch (IOException e) {
			return LINK_ERROR;
		}
	}

	/**
	 * Reads one RDR_to_PC reply into buf; len[0] counts the header. Time extension replies
	 * (bStatus 0x80) are skipped.
	 */
	public int CmdRecv(byte[] buf, int[] len) {
		len[0] = 0;
		try {
			do {
				readFully(buf, 0, 10);
				int n = (buf[1] & 0xff) | (buf[2] & 0xff) << 8 | (buf[3] & 0xff) << 16 | (buf[4] & 0xff) << 24;
				if (n < 0 || n > buf.length - 10)
					return LINK_ERROR;
				readFully(buf, 10, n);
				len[0] = 10 + n;
			} while ((buf[7] & 0xC0) == 0x80);
		} catch (IOException e) {
			return LINK_ERROR;
		}
		return (buf[7] & 0x40) != 0 ? CMD_FAILED : 0;
	}

	private void readFully(byte[] buf, int off, int n) throws IOException {
		while (n > 0) {
			int r = in.read(buf, off, n);
			if (r < 0)
				throw new EOFException();
			off += r;
			n -= r;
		}
	}

	/** Sends the message BuildApdu made of send and reads the reply. */
	public int Transmit(byte[] send, int sendLen, byte[] recv, int[] recvLen) {
		int ret = CmdSend();
		return ret != 0 ? ret : CmdRecv(recv, recvLen);
	}

	private int exchange(int type, byte[] data, int len, int b7, byte[] reply, int[] replyLen) {
		build(type, data, len, b7, 0, 0);
		return Transmit(data, len, reply, replyLen);
	}

	/**
	 * Powers the card on and reads its ATR, sets the reader's parameters from it and picks the
	 * protocol: T=1 blocks through ProtocolT1 with the card's IFSC, otherwise APDUs as they are.
	 */
	public int PowerOn(byte[] atrOut, int[] atrLen) {
		byte[] r = new byte[10 + 64];
		int[] n = new int[1];
		proto = null;
		int ret = exchange(0x62, null, 0, 0, r, n);
		if (ret == CMD_FAILED && (r[8] & 0xff) == 0xfe)
			return ICC_MUTE;
		if (ret != 0)
			return ret;
		if (Catr.analysis_atr(Arrays.copyOfRange(r, 10, n[0]), n[0] - 10, atr) != 0)
			return -1;
		atrLen[0] = atr.length;
		System.arraycopy(atr.atr, 0, atrOut, 0, atr.length);
		byte[] param = Catr.getPpsParam(atr);
		if (param != null && (ret = exchange(0x61, param, param.length, Catr.getProtocol(atr), r, n)) != 0)
			return ret;
		if (Catr.getProtocol(atr) == 1) {
			proto = new ProtocolT1(this);
			proto.protoIctl("IFSC", String.valueOf(Catr.getIfsc(atr)));
		} else
			proto = new ProtocolExtended(this);
		return 0;
	}

	public int PowerOff() {
		proto = null;
		return exchange(0x63, null, 0, 0, new byte[10 + 64], new int[1]);
	}

	/** bmICCStatus: 0 card active, 1 card present and off, 2 no card; negative on failure. */
	public int SlotStatus() {
		byte[] r = new byte[10 + 64];
		int ret = exchange(0x65, null, 0, 0, r, new int[1]);
		return ret != 0 ? -ret : r[7] & 0x03;
	}

	/** PC_to_RDR_Abort. */
	public int Abort() {
		return exchange(0x72, null, 0, 0, new byte[10 + 64], new int[1]);
	}

	/** PC_to_RDR_Escape: a vendor command to the reader; the reply's data goes to reply. */
	public int Escape(byte[] data, byte[] reply, int[] replyLen) {
		byte[] r = new byte[10 + ProtocolExtended.CMD_BUF_SIZE];
		int[] n = new int[1];
		int ret = exchange(0x6B, data, data.length, 0, r, n);
		replyLen[0] = ret != 0 ? 0 : Math.min(n[0] - 10, reply.length);
		System.arraycopy(r, 10, reply, 0, replyLen[0]);
		return ret;
	}

	/** One command APDU to the powered card; -1 when the card is off. */
	public int TransmitApdu(byte[] apdu, int len, byte[] resp, int[] respLen) {
		if (proto == null)
			return -1;
		return proto.protoTransmit(apdu, len, resp, respLen);
	}
}
