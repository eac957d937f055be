/*
 * Builds an outgoing block of NAD, PCB, length byte, data and a trailing check byte from Javacrc,
 * and tests whether a PCB byte has bit 7 clear.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class I_Packed {
   public I_Packed() {}

   public static void I_Build( 
		   int nad,
		   int currentSn,
		   int more,
		   byte []data_in,
		   int data_in_len,
		   byte[] raw,
		   int[] raw_len){
        // Holds 3 prologue bytes, up to 255 data bytes and the check byte, so data_in_len must not
        // exceed 255.
        byte[] block = new byte[259];
        int offset =0;
		
        block[offset++] = (byte)(nad & 0xFF);
        // currentSn 3 with more 1 gives (1<<6)|(1<<5) = 0x60.
        block[offset++] = (byte)((( currentSn % 2) << 6) | ((more & 0x1) << 5));
        block[offset++] = (byte)(data_in_len &0xFF);
		System.arraycopy(data_in, 0, block, offset, data_in_len);
		offset += data_in_len;
		
		byte lrc= Javacrc.csum_lrc_compute(block, offset);
		block[offset++] =lrc;
		// Staging through block lets callers pass the same array as data_in and raw.
		System.arraycopy(block, 0, raw, 0, offset);
        raw_len[0] = offset;
        return;
    }
   
   
    public static boolean isIpacked(byte[]pTData ){

        int  bPCB = pTData[1];
        if( (bPCB & 0x80) == 0x00 )
            return true;
        else
            return false;
    } 
    
    public static boolean isIpacked(byte ipacket){
        if( (ipacket & 0x80) == 0x00 )
            return true;
        else
            return false;
    } 
}
