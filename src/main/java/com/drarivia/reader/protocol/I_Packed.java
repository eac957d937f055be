package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class I_Packed {
   public I_Packed() {}

   public static void I_Build( 
		   int next,
		   int currentSn,
		   int more,
		   byte []data_in,
		   int data_in_len,
		   byte[] raw,
		   int[] raw_len){
        byte[] bytJamBuf = new byte[259];
        int offset =0;
		
        bytJamBuf[offset++] = (byte)(next & 0xFF);
        bytJamBuf[offset++] = (byte)((( currentSn % 2) << 6) | ((more & 0x1) << 5));
        bytJamBuf[offset++] = (byte)(data_in_len &0xFF);
		System.arraycopy(data_in, 0, bytJamBuf, offset, data_in_len);
		offset += data_in_len;
		
		byte lrc= Javacrc.csum_lrc_compute(bytJamBuf, offset);
		bytJamBuf[offset++] =lrc;
		System.arraycopy(bytJamBuf, 0, raw, 0, offset);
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
