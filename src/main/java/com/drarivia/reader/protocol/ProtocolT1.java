/*
 * Runs a block exchange for protocol T=1 as a state machine in protoTransmit, with Cs the next
 * state and Ls the state that built the last block. The command is queued in a FIFO and sent as
 * blocks of at most ifsc data bytes through I_Packed; each TRANSMIT step sends the built block and
 * parses the reply by Ls. Card data is gathered in a second FIFO until a block without the more
 * bit arrives. mSn, mCn and ifsc live on the instance, so they carry over between calls.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.readerdk.Tool.Fifobytebuff;
import com.drarivia.readerdk.Tool.Javacrc;

public class ProtocolT1 implements IProto {

	public final static int MAX_RECEIVE_BUFFER = 4096;
	public final static int MAX_SEND_BUFFER = 1024;
	public CardCmd mCmd;

	/**
	 * Largest data length per sent block; changed by a card request or by protoIctl.
	 */
	private int ifsc=32;


	/**
	 * mSn is the sequence bit of the next block sent and mCn the bit expected on the card's next
	 * information block; only a resync request resets both.
	 */
	public int mSn ;
	public int mCn ;
	public static final int MORE = 1;
	public static final int NOMORE = 0;

	public final int iIpack = 0x00;
	public final int iRpack = 0x80;
	public final int iSpack_Q = 0xC0;
	public final int iSpack_R = 0xE0;
	
	public final int TRANSMIT = 0;
	
	public final int BD_I = 1;
	public final int BD_R = 2;
	public final int BD_S_Q = 3;
	public final int BD_S_R = 4;
	public final int R_BD_I = 5;
	public final int R_BD_R = 6;
	public final int R_BD_S_Q = 7;
	public final int R_BD_S_R = 8;
	
	public final int BEGIN = 9;
	public final int END = 10;
	public final int ERROR = 11;
	public final int OUT = 12;
	
	public final byte S_PACK_CMD_RSYNC = 0x00;
    public final byte S_PACK_CMD_IFSC = 0x01;
    public final byte S_PACK_CMD_CANCELREQUEST = 0x02;
    public final byte S_PACK_CMD_BWT = 0x03;
	
	
	public int Cs;
	public int Ls;
	private int getPackType( byte[] pData ){
	    return getPackType( pData[1] );
	}
	
	/**
	 * Bit 7 clear gives iIpack; top bits 10 give iRpack; top bits 111 give iSpack_R; the rest,
	 * 110, give iSpack_Q.
	 */
	private int getPackType( byte pcb ){
	    if ( (pcb & 0x80) == iIpack){
	    	return iIpack;
	    }else if ( (pcb & 0xC0) == iRpack){
	    	return iRpack;
	    }else if ( (pcb & 0xE0) == iSpack_R){
	    	return iSpack_R;
	    }
	    return iSpack_Q;
	}
	
	

	
	/**
	 * Blocks with bit 7 clear carry their sequence in bit 6, others in bit 4; it must equal the
	 * parity of epa_sn, so pcb 0x40 with epa_sn 1 passes.
	 */
	private boolean checkDataSq(byte pcb, int epa_sn){
	    boolean bRet;
	    int sn = 0;
	    if ( (pcb & 0x80) == 0){
	    	sn = (pcb & 0x40) >> 6;
	    }else if ((pcb &0x80) == 0x80){
	    	sn = (pcb & 0x10) >> 4;
	    }else
	        return false;
	    bRet = (sn == (epa_sn % 2));
	    return bRet;
	}

	private boolean moreIData(byte pcb){
		return (pcb & 0x20)!=0?true:false;
	}

	
	/**
	 * Needs at least prologue plus check byte, 4 bytes, and compares the last byte with Javacrc
	 * over the bytes before it.
	 */
	private boolean checkDataCrc(byte[] pData, int dwDataLen){
		byte lrc;
		if ( dwDataLen < 4 || dwDataLen > pData.length )
			return false;
		lrc = Javacrc.csum_lrc_compute( pData, dwDataLen-1 );
		return pData[dwDataLen-1] == lrc;
	}

	@Override
	public int protoSend(byte[] sendData, int len) {
		return 0;
	}

	
	@Override
	public int protoRecv(byte[] recvBuffer, int[] recvLen) {
		return 0;
	}
	
	public ProtocolT1(CardCmd cmd){
		mCmd = cmd;
	}
	/**
	 * The low nibble of the PCB selects the action: 0 resets both sequence bits, 1 sets ifsc from
	 * byte 3 read unsigned; other values change nothing.
	 */
	private byte ICC_SpackWork(byte[] rapdu){
		int cmd = rapdu[1] & 0x0f;
		switch (cmd)
		{
		case S_PACK_CMD_RSYNC:
	        mSn = 0;
	        mCn = 0;
	        break;
	    case S_PACK_CMD_IFSC:
	        ifsc = rapdu[3]&0x000000FF;
	        break;
	    case S_PACK_CMD_CANCELREQUEST:
	    	break ;
	    case S_PACK_CMD_BWT:
	        break;
	    default:
	        break;
		}

		return	(byte)(rapdu[1] & 0x0f);
	}

	@Override
	public int protoTransmit(byte[] sendCmd, int sendCmdLen, byte[] recvRapdu,int[] RapduLen) {
		// fifoIN holds the command to be split; fifoOUT collects data taken from the card's
		// blocks.
		Fifobytebuff fifoIN = new Fifobytebuff( sendCmdLen + 1 ), fifoOUT = new Fifobytebuff( 1024 );
		int[] oBdLen = new int[1];
		int[] iBdLen = new int [1];
		byte[] recvData = new byte[260];
		byte[] sendData = new byte[260];

		fifoIN.addData( sendCmd, sendCmdLen );
		
		Cs = BEGIN;
		Ls = Cs;
		

		while( Cs != OUT )
		{
			switch( Cs) {
			case TRANSMIT:
			{
				mCmd.BuildApdu( sendData, oBdLen[0], 0, 0);
				// Replies of 10 bytes or fewer carry no block and end in ERROR.
				if( mCmd.Transmit( sendData, oBdLen[0], recvData, iBdLen ) != 0 || iBdLen[0]<=10 ){
					Cs = ERROR;
					Ls = TRANSMIT;
					break;
				}
				iBdLen[0] -= 10;
				System.arraycopy(recvData, 0+10, recvData, 0, iBdLen[0]);

				// the reply is parsed according to the state that built the sent block
				int prevState = Ls;
				Ls = TRANSMIT;
				// Cs defaults to ERROR, so any reply case that breaks without setting it, such as
				// a bad check byte, ends with -1.
				Cs = ERROR;
				switch( prevState ){
				case BD_I:
					switch( getPackType(recvData)){
					case iIpack:
						if( !checkDataCrc( recvData, iBdLen[0]) )
							break;
						if( !checkDataSq( recvData[1], mCn ) ){
							Cs = R_BD_R;
							break;
						}
						mCn ^= 1;
						if(moreIData(recvData[1])){
							// Drops the 3 prologue bytes and the check byte; a 9-byte block yields
							// its 5 data bytes.
							iBdLen[0] -= 4;
							System.arraycopy(recvData, 3, recvData, 0, iBdLen[0]);
							fifoOUT.addData( recvData, iBdLen[0] );
							Cs = BD_R;
						}else{
							iBdLen[0] -= 4;
							System.arraycopy(recvData, 3, recvData, 0, iBdLen[0]);
							fifoOUT.addData( recvData, iBdLen[0] );
							Cs = END;
						}
						break;
					case iRpack:
						if( !checkDataCrc( recvData, iBdLen[0] ) )
							break;
						// mSn was already toggled when the block was built, so a match
						// acknowledges it and a mismatch resends.
						if( !checkDataSq( recvData[1], mSn ) ){
							Cs = R_BD_I;
						}else if( fifoIN.getDataLen() != 0 ){
							Cs = BD_I;
						}else{
							Cs = END;
						}
						break;
					case iSpack_Q:
					{
						if( !checkDataCrc( recvData, iBdLen[0] ) )
							break;
						byte[] request = new byte[iBdLen[0]];
						System.arraycopy(recvData, 0, request, 0, iBdLen[0]);
						ICC_SpackWork( request );
						Cs = BD_S_R;
						break;
					}
					case iSpack_R:
						break;
					default:
						return -1;
					}
					break;
				case BD_R:
					switch( getPackType(recvData)){
					case iIpack:
						if( !checkDataCrc( recvData, iBdLen[0]) )
							break;
						if ( !checkDataSq( recvData[1], mCn)){
							Cs = R_BD_R;
							break;
						}
						mCn ^= 1;
						if( moreIData( recvData[1] ) ){
							iBdLen[0] -= 4;
							System.arraycopy(recvData, 3, recvData, 0, iBdLen[0]);
							fifoOUT.addData( recvData, iBdLen[0] );
							Cs = BD_R;
						}else{
							iBdLen[0] -= 4;
							System.arraycopy(recvData, 3, recvData, 0, iBdLen[0]);
							fifoOUT.addData( recvData, iBdLen[0] );
							Cs = END;
						}
						break;
					case iRpack:
						if( !checkDataCrc( recvData, iBdLen[0] ) )
							break;
						// An R reply while acknowledging the card's data returns -1 once its check
						// byte passes.
						return -1;
					case iSpack_Q:
						if( !checkDataCrc( recvData, iBdLen[0]) )
							break;
						ICC_SpackWork( recvData );
						Cs = BD_S_R;
						break;
					case iSpack_R:
						break;
					default:
						return -1;
					}
					break;
				case BD_S_Q:
					if( getPackType(recvData) != iSpack_R )
						return -1;
					Ls = BD_S_Q;
					if( fifoIN.getDataLen() != 0 )
						Cs = BD_I;
					else
						Cs = END;
					break;
				case BD_S_R:
					switch( getPackType(recvData)){
					case iIpack:
						if( !checkDataCrc( recvData, iBdLen[0]) )
							break;
						if ( !checkDataSq( recvData[1], mCn)){
							Cs = R_BD_R;
							break;
						}
						mCn ^= 1;
						if( moreIData( recvData[1] ) ){
							iBdLen[0] -= 4;
							System.arraycopy(recvData, 3, recvData, 0, iBdLen[0]);
							fifoOUT.addData( recvData, iBdLen[0] );
							Cs = BD_R;
						}else{
							iBdLen[0] -= 4;
							System.arraycopy(recvData, 3, recvData, 0, iBdLen[0]);
							fifoOUT.addData( recvData, iBdLen[0] );
							Cs = END;
						}
						break;
					case iSpack_R:
						Ls = BD_S_Q;
						if( fifoIN.getDataLen() != 0 )
							Cs = BD_I;
						else
							Cs = END;
						break;
					default:
						return -1;
					}
					break;
				default:
					return -1;
				}
				break;
			}
			case BEGIN:
				Cs = BD_I;
				Ls = BEGIN;
				break;
			case BD_I:
				// With ifsc 32, a 70-byte command goes out as 32 and 32 bytes with the more bit,
				// then 6 without.
				if( fifoIN.getDataLen() > ifsc ){
					fifoIN.getData(sendData, ifsc);
					I_Packed.I_Build( 0x00, mSn, MORE, sendData, ifsc, sendData, oBdLen );
				}else{
					oBdLen[0] = fifoIN.getDataLen();
					fifoIN.getData( sendData, fifoIN.getDataLen()  );
					I_Packed.I_Build( 0x00, mSn, NOMORE, sendData, oBdLen[0], sendData, oBdLen );
				}
				mSn ^= 1;	
				Cs = TRANSMIT;
				Ls =BD_I;
				break;
			case BD_R:
				R_Packed.R_Build( 0, mCn, sendData, oBdLen );
				Cs = TRANSMIT;
				Ls = BD_R;
				break;
			case BD_S_Q:
				break;
			case BD_S_R:
			{
				byte[] response = new byte[iBdLen[0]];
				// iBdLen still holds the stored request's length, so this copies its data bytes
				// between the prologue and check byte.
				System.arraycopy(recvData, 3, response, 0, iBdLen[0] - 3 - 1);
				S_Packed.S_Build( 0, 1, recvData[1], response, iBdLen[0] - 4, sendData, oBdLen );
				Cs = TRANSMIT;
				Ls = BD_S_R;
				break;
			}
			// Resends the block left in sendData and oBdLen.
			case R_BD_I:
				Cs = TRANSMIT;
				Ls = BD_I;
				break;
			case R_BD_R:
				R_Packed.R_Build( 0, mCn, sendData, oBdLen );
				Cs = TRANSMIT;
				Ls = BD_R;
				break;
			case R_BD_S_Q:
			case R_BD_S_R:
				Cs = ERROR;
				Ls = R_BD_S_R;
				break;
			case ERROR:
				recvRapdu[0] = 0x00;
				RapduLen[0] = 0;
				return -1;
			// recvRapdu must be large enough for everything queued in fifoOUT.
			case END:
				 RapduLen[0] = fifoOUT.getDataLen();
				 fifoOUT.getData( recvRapdu, RapduLen[0] );
				Cs = OUT;
				break;
			default:
				return -1;
			}
		}

		return 0;
	}


	
	@Override
	public int protoIctl(String dwControlCode, String lpInBuffer) {
		// The name matches without case; parseInt throws on a non-numeric value, and other codes
		// are ignored.
		if (dwControlCode.equalsIgnoreCase("IFSC")) {
			ifsc = Integer.parseInt(lpInBuffer);
		}
		return 0;
	}
	
	
}
