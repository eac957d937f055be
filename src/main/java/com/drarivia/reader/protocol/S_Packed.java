package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class S_Packed {
	
	public static void S_Build( 
			int device_addr,
			int response,
			int type,
			byte[] send_buf,
			int send_len,
			byte[] buf,
			int[] out_len)
	{
//		  buf[0] is the device address.
//		  buf[1]
//		  bits 7-6 set to 0b11,
//		  bit 5 is bit 0 of response,
//		  bits 4-0 are the low bits of type.
//		  buf[2]
//		  is length of send_buf
//		  buf[3+send_len] is the LRC over all preceding bytes.
		
		buf[0] = (byte) (device_addr & 0xFF);
		// Example: response 1, type 33 gives 0xC0|0x20|0x01 = 0xE1; type keeps only five bits.
		buf[1] = (byte) (0xC0 | ( (0x01 & response) << 5 ) | (0x1F & type) << 0);
		// A send_len above 255 keeps only its low byte here; buf must hold send_len+4 bytes.
		buf[2] = (byte)send_len;
		if(0!=send_len)
			System.arraycopy(send_buf, 0, buf, 3, send_len);
		byte crc_lrc = Javacrc.csum_lrc_compute(buf, 3+send_len );
		buf[3+send_len] = crc_lrc;

		out_len[0] = 3+ send_len +1 ;
	}

	public static boolean isSpacked(byte[] pBuf ){
		
		byte rc =pBuf[1];
		
		return isSpacked(rc);
	}
	public static boolean isSpacked(byte rc ){
		
		// Both sides widen to the same negative int, so the test holds for 0xC0 through 0xFF.
		if( ( rc & (byte) 0xC0 )==(byte) 0xC0)
			return true;
		return false;
	}
}
