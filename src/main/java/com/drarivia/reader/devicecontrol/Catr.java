/*
 * Parses a smart-card answer-to-reset, laid out as in ISO/IEC 7816-3, into an Atr_t and derives
 * protocol settings from it. analysis_atr fills the holder with the ATR copy, TS, T0, the
 * interface-byte groups, protocol, IFSC, historical bytes and trailing check bytes. The getters
 * only read those fields, so analysis_atr must succeed on a holder before they are used.
 * getPpsParam turns the parsed groups into a parameter block for protocol 1 or 0, using the Fi and
 * Di tables to compare clock-rate codes.
 */
package com.drarivia.reader.devicecontrol;

public class Catr {
    /**
     * Count of set bits in a 4-bit indicator, which is how many interface bytes it announces; for
     * 0xB (binary 1011) the entry is 3.
     */
    public static byte atr_num_ib_table[] ={
    	0, 1, 1, 2, 1, 2, 2, 3, 1, 2,
    	2, 3, 2, 3, 3, 4
    };
	 /**
	  * Fi is indexed by the high nibble of a rate code and Di below by its low nibble; -1 marks
	  * unused codes.
	  */
	 public static int Fi[] = { 
	        372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1
	    };
    public static int Di[] = {
    	-1, 1, 2, 4, 8, 16, 32, 64, 12, 20, -1, -1, -1, -1, -1, -1
    };

    public Catr() {}

    /**
     * Returns 0 on success, or -1 when the array is missing, shorter than 2 bytes or than
     * dwAtrLen, announces more interface or historical bytes than remain, or has more groups than
     * pAtds_t.ib holds; on -1 the holder may already be partly filled.
     */
    public static int analysis_atr( byte []atr,int dwAtrLen, Atr_t pAtds_t ){
        byte t0, td ,theta;
        int index;
        t0 = 0;
        td = 0;
        theta = 0;
        if (atr == null || dwAtrLen < 2 || dwAtrLen > atr.length){
        	return -1;
        }
        byte[] atr_temp = new byte[dwAtrLen];
        System.arraycopy(atr, 0, atr_temp, 0, dwAtrLen);
        pAtds_t.atr = new byte[dwAtrLen];
        System.arraycopy(atr, 0, pAtds_t.atr, 0, dwAtrLen);
        pAtds_t.length = dwAtrLen;
        pAtds_t.TS = atr_temp[0];
        pAtds_t.T0 = t0 = atr_temp[1];
        pAtds_t.hbn = t0 & 0x0f;
        index = 1;
        int  numIb = 0;
        // Only the low four bits of theta are tested, so sign extension from the shift does no
        // harm; bits 0 to 3 announce TA, TB, TC and TD of the current group, stored in
        // ib[numIb][0..3].
        theta = (byte)( t0>>4 );
        
        // index points at the last byte consumed; the loop ends only through the break when a
        // group has no TD or through a -1 return, so numIb ends as the index of the last group.
        while ( index < (dwAtrLen) ){
        	// The announced bytes occupy index+1 through index+count and must all lie inside the
        	// ATR.
        	if (index+atr_num_ib_table[theta&0x0f] >= dwAtrLen){
        		return -1;
        	}
        	if (numIb >= pAtds_t.ib.length){
        		return -1;
        	}
        	
            if ( 0!=(theta & (0x01<<0)) ){
                index++;
                pAtds_t.ib[numIb][0].value = atr_temp[index];
                pAtds_t.ib[numIb][0].present = true;
            }else
                pAtds_t.ib[numIb][0].present = false;

            if ( 0!=(theta & (0x01<<1)) ){
                index++;
                pAtds_t.ib[numIb][1].value = atr_temp[index];
                pAtds_t.ib[numIb][1].present = true;
            }else
                pAtds_t.ib[numIb][1].present = false;
			
            if ( 0!=(theta & (0x01<<2)) ){
                index++;
                pAtds_t.ib[numIb][2].value = atr_temp[index];
                pAtds_t.ib[numIb][2].present = true;
            }else
                pAtds_t.ib[numIb][2].present = false;
			
            if ( 0!=(theta & (0x01<<3)) ){
                index++;
                td = atr_temp[index];
                pAtds_t.ib[numIb][3].value = td;
                pAtds_t.ib[numIb][3].present = true;
                theta = (byte)(td>>4);
            } else{
                pAtds_t.ib[numIb][3].present = false;
                break;
            }
            numIb += 1;
        }
        
        // Protocol is the low nibble of TD1, defaulting to 0 without TD1.
        if ( pAtds_t.ib[0][3].present ){
            pAtds_t.proto  = ( pAtds_t.ib[0][3].value& 0x0f)  ;
        }
        else
            pAtds_t.proto = 0;
        int Ti;
        // IFSC is the first TA present from the third group onward, else 0x20.
        for( Ti=2; Ti<= numIb && Ti < pAtds_t.ib.length; Ti++ ){
            if ( pAtds_t.ib[Ti][0].present ){
                pAtds_t.ifsc = pAtds_t.ib[Ti][0].value&0xff;
                break;
            }
        }
        if ( Ti > numIb || Ti >= pAtds_t.ib.length )
            pAtds_t.ifsc = 0x20;
        
        // Historical bytes follow the last interface byte; for 3B 02 14 50 there are no interface
        // bytes, index stays 1, hbn is 2, hb gets 14 50, inc reaches 4 and TCK stays null.
        int inc = index+1;
        if ( inc + pAtds_t.hbn > dwAtrLen )
            return -1;
        System.arraycopy(atr_temp, inc, pAtds_t.hb, 0, pAtds_t.hbn);
        inc += pAtds_t.hbn;
        if( inc < dwAtrLen ){
        	byte[] xrc_temp = new byte[dwAtrLen-inc];
        	pAtds_t.TCK = xrc_temp;
        	System.arraycopy(atr_temp, inc, xrc_temp, 0, xrc_temp.length);
        }else
            pAtds_t.TCK = null;

        return 0;
    }
    
    public static int getProtocol( Atr_t pAtds_t){
        return pAtds_t.proto;
    }
    
   
    /**
     * Protocol 1 gives 7 bytes with defaults overridden by TA1 through decide_baud_rate, TC1 into
     * index 2, TB3 into index 3 and TA3 into index 5; protocol 0 gives 5 bytes with only index 0
     * taken from TA1; any other protocol gives null.
     */
    public static byte[] getPpsParam( Atr_t pAtds_t ){

        if ( 1==getProtocol(pAtds_t) ){
            byte[] param=new byte[7];

            param[0] =  (byte)0x11;
            param[1] =  0x10;

            param[3] = (byte)0x4D;
            param[5] = 0x20;

            if ( pAtds_t.ib[0][0].present )
                param[0] = decide_baud_rate(param[0], pAtds_t.ib[0][0].value);
                        
            if ( pAtds_t.ib[2][0].present )
                param[5] = pAtds_t.ib[2][0].value;
            if ( pAtds_t.ib[2][1].present )
                param[3] = pAtds_t.ib[2][1].value;
            if ( pAtds_t.ib[0][2].present )
                param[2] = pAtds_t.ib[0][2].value;

            // Compared unsigned, so 0x97 and above become 0x96.
            if ( (param[0]&0xff) > 0x96)   
                param[0] = (byte)0x96;
            return param;

        } else if (getProtocol(pAtds_t) == 0 ) {
            byte [] param = new byte[5];
           
            param[0] =  0x11;
            param[1] =  0x00;
            param[3] =  0x0A;
            
            if ( pAtds_t.ib[0][0].present )
                param[0] = decide_baud_rate (param[0] , pAtds_t.ib[0][0].value);
            return param;
        }
      
        return null;
    }
    
    /**
     * Returns whichever code has the smaller Di/Fi ratio, keeping dsr on ties; dsr 0x11 gives
     * 1/372 and proposed 0x96 gives 32/512, so 0x11 is kept.
     */
    private static byte decide_baud_rate( byte dsr, byte proposed_dsr ) {
        byte new_dsr;
       
        if ( (proposed_dsr&0x0f) >= Di.length || (dsr&0x0f) >= Di.length )
            return dsr;
        float  proposed = ((float)Di[proposed_dsr&0x0f]) /Fi[(proposed_dsr>>4)&0x0f];
        
        float  current = ((float)Di[dsr&0x0f] /Fi[(dsr>>4)&0x0f]);
        
        if( current > proposed )
            new_dsr = proposed_dsr;
        else
            new_dsr = dsr;

        return( new_dsr );
    }
    
    
    public static byte[] getAtr(Atr_t pAtds_t) {
        return pAtds_t.atr;
    }
    
    public static byte[] getXrc( Atr_t pAtds_t){
        return pAtds_t.TCK;
    }
    
   
    public static byte[] getHistory( Atr_t pAtds_t){
    	byte[] history = new byte[pAtds_t.hbn];
    	System.arraycopy(pAtds_t.hb, 0, history, 0, history.length);
        return history;
    }
    
    public static int getIfsc(Atr_t pAtds_t){
        return pAtds_t.ifsc;
    }
}
