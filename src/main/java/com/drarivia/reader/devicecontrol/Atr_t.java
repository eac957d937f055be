package com.drarivia.reader.devicecontrol;

public class Atr_t {
	static final private int ATR_MAX_PROTOCOLS = 7;
	static final private int ATR_MAX_IB = 4;
	static final private int ATR_MAX_HISTORICAL = 15;
	public byte TS;               /*! TS: Bit Convention */
	public byte T0;               /*! T0: Higher nibble. */

    public _ib[][] ib = new _ib[ATR_MAX_PROTOCOLS][];    // T(i)0 is ib[0][0]
    public byte[] hb;       /*! Historical bytes. */
    public byte[] TCK;    /*! TCK: Check character. */
    public int proto;      /*The protocol which the status word indicate */
    public int ifsc;       /*! Information Field Size Card ( T=1 only) */
    public int hbn;      /*! Number of historical bytes. */
    public int pn;      /*! The number of the protocols in the ATR */
    public byte[] atr;       /*! The atr value */
    public int length;      /*! The atr length */    
    
    /**
     * Fills all 7 by 4 ib slots, so no ib[i][j] in that range is ever null.
     */
    public Atr_t(){
		for(int i = 0; i < Atr_t.ATR_MAX_PROTOCOLS; i++)
		{
			ib[i] = new _ib[Atr_t.ATR_MAX_IB] ;
			for(int j = 0; j <Atr_t.ATR_MAX_IB; j++)
			{
				ib[i][j] = new _ib();
			}
		}
		// The largest size of historical bytes is 15
		hb = new byte[Atr_t.ATR_MAX_HISTORICAL];
	}
	
    /**
     * Not static, so each _ib belongs to the Atr_t that made it.
     */
    public class _ib
    {
      public byte value;
      public boolean present;
    }
}
