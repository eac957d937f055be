/*
 * Sends a command through CardCmd in chunks of at most 261 bytes, reading a reply after each
 * non-final chunk, then gathers the response from reply frames whose first 10 bytes are a header.
 * Byte 9 of each frame decides whether another piece is requested. The other IProto methods return
 * 0 without acting.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;

public class ProtocolExtended implements IProto{
    public static final int MAX_CCID_MESSAGE_LEN = 271; 
    public CardCmd mCmd; 
    public static final int CMD_BUF_SIZE = 4096;
    
    public ProtocolExtended(CardCmd cmd){
    	mCmd = cmd;
    }
    
	@Override
	public int protoSend(byte[] sendData, int len) {
		return 0;
	}

	
	@Override
	public int protoRecv(byte[] recvBuffer, int[] recvLen) {
		return 0;
	}

	@Override
	public int protoIctl(String dwControlCode, String lpInBuffer) {
		return 0;
	}

	@Override
	public int protoTransmit(byte[] sendCmd, int length, byte[] recvRapdu,
			int[] RapduLen) {
		int ret = 0;
		int dataLen = length, sendLen, remainLen;
		int  offset = 0;
		int  nOutLen = 0;
		byte []cmd = new byte[CMD_BUF_SIZE];
		byte []p = new byte[CMD_BUF_SIZE];
		int[] p_len = new int[1];
		
		if(dataLen > CMD_BUF_SIZE)
		{
			dataLen = CMD_BUF_SIZE;
		}

		// level 0: single block, 1: first, 3: middle, 2: last block of a chain
		int dwLevel = 0x00;
		// For 600 bytes: 261 at level 1, 261 at level 3, then 78 at level 2.
		sendLen = length - offset;
		if (sendLen > MAX_CCID_MESSAGE_LEN - 10)
		{
			dwLevel = 0x01;
			sendLen = MAX_CCID_MESSAGE_LEN - 10;
		}

		while (true)
		{
			System.arraycopy(sendCmd, offset, cmd, 0, sendLen);
			mCmd.BuildApdu(cmd,sendLen,dwLevel,0);
			ret = mCmd.CmdSend();
			if (ret != 0) return ret;

			offset += sendLen;
			remainLen = dataLen - sendLen;
			if (dwLevel == 0x02 || dwLevel == 0x00) break;

			// Only the status of this intermediate reply is checked; its contents are dropped.
			ret = mCmd.CmdRecv(p, p_len);
			if (ret != 0)
				return ret;

			dataLen = remainLen;
			if (remainLen > MAX_CCID_MESSAGE_LEN - 10)
			{
				dwLevel = 0x03;
				sendLen = MAX_CCID_MESSAGE_LEN - 10;
			}
			else
			{
				dwLevel = 0x02;
				sendLen = remainLen;
			}
		}

		offset = 0;
		while(true)
		{
			
			// A failure other than LINK_ERROR whose byte 8 is 0xFE is reported as ICC_MUTE.
			ret = mCmd.CmdRecv(p, p_len);
			if(ret != 0 )
			{
				if(ret != CardCmd.LINK_ERROR && (p[8] & 0xff) == 0xfe)
				{
					return CardCmd.ICC_MUTE;
				}
				return ret;
			}
			if (p_len[0] < 10) 
			{
				return 0xF001;
			}
			if (p_len[0] > 10)
			{
				// recvRapdu must hold every piece appended at offset.
				System.arraycopy(p, 10, recvRapdu, offset, p_len[0] - 10);
				offset += p_len[0] - 10;
			}

			// Values 0x01, 0x03 and 0x10 make the loop request another piece; any other value ends
			// it.
			if (!((p[9] == 0x01) || (p[9] == 0x03) || (p[9] == 0x10)))
			{
				nOutLen = offset;
				break;
			}
			
			// ask the reader for the next part of the response
			mCmd.BuildApdu(null, 0, 0x10, 0);
			ret = mCmd.CmdSend();
			if (ret != 0)
				return ret;
		}
		
		RapduLen[0] = nOutLen;
		return 0;
	}
}
