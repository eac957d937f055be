package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class R_Packed {
	public static void R_Build(
			int device_addr,
			int nr,
			byte[]buf,
			int[]send_len)
	{
//		buf[0] - device address byte
//		buf[1] - bit 7 set, bit 4 taken from bit 0 of nr
//		buf[2] - data length (always 0)
//		buf[3] - LRC over buf[0..2]

		
		buf[0]	=	(byte) (device_addr & 0xFF);
		// Shift binds before OR, so N(R) 1 gives 0x90 and N(R) 0 gives 0x80.
		buf[1]	=	(byte) (0x80 | (0x01 & nr) << 4);
		buf[2]	=	0x00;
		// XOR of the first three bytes; buf needs at least four bytes.
		buf[3]	=	Javacrc.csum_lrc_compute(buf, 3);
		send_len[0] = 4;
	}
	
	public static boolean isRpacked(byte[] pBuf ){
		
		byte rc =pBuf[1];
		
		return isRpacked(rc);
	}
	public static boolean isRpacked(byte rc ){
		
		// Only bit 7 is tested, so S frames (0xC0) also match.
		if( ( rc & 0x80 )==0x80)
			return true;
		return false;
	}


}
