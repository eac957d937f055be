package com.drarivia.readerdk.Tool;

/**
 * Ring buffer of bytes.
 */
public class Fifobytebuff {
	/**
	 * Write index; tail is the read index.
	 */
	public int head;
	public int tail;
	/**
	 * true:add data is the same side with tail
	 */
	public boolean istheSameSide;
	public byte[] mBuff;
	
	public Fifobytebuff(int len){
		mBuff=new byte[len];
		head=0;
		tail=0;
		// Flag false means head has wrapped behind tail, which tells full from empty when head
		// equals tail.
		istheSameSide=true;
	}
	
	public boolean isEmpty() {
		if(istheSameSide==true && head==tail)
			return true;
		
		return false;
	}
	
	public boolean isFull() {
		if(istheSameSide==false && head==tail)
			return true;
		
		return false;
	}
	
	public void clear() {
	}
	
	/**
	 * add data to buff
	 * @param in_data
	 * @param pos start index in in_data
	 * @param end end index in in_data
	 * @return the length of in_data.
	 */
	public int addData(byte[] in_data,int pos,int end){
		int len=end-pos;
		// Input past the free space is dropped silently.
		if (len > getFreeLength()) {
			len=getFreeLength();
        }
		
		if(head+len>mBuff.length){
			int k=mBuff.length-head;
			System.arraycopy(in_data, pos, mBuff, head, k);
			System.arraycopy(in_data, pos+k, mBuff, 0, len-k);
			head=len-k;
			istheSameSide=false;
		}else if(head+len<mBuff.length) {
			System.arraycopy(in_data, pos, mBuff, head, len);
			head+=len;
		}else {
			System.arraycopy(in_data, pos, mBuff, head, len);
			head=0;
			istheSameSide=false;
		}
		
		return in_data.length;
		
	} 
	
	/**
	 * add data to buff
	 * @param in_data
	 * @param len
	 * @return the length of in_data.
	 */
	public int addData(byte[] in_data,int len) {
		return addData(in_data, 0, len);
	}
	
	/**
	 * @param in_data
	 * @return the length of in_data.
	 */
	public int addData(byte[] in_data){
		return addData(in_data, 0, in_data.length);
	}
	
	/**
	 * add one data
	 * @param in_data one data
	 * @return 1, or -1 if the buff is full
	 */
	public int addData(byte in_data) {
		
		if (isFull()) {
			return -1;
		}
		
		// Post-increment writes first, then wraps head to 0 at the array end.
		mBuff[head++]=in_data;
		if(head==mBuff.length){
			head=0;
			istheSameSide=false;
		}
		
		return 1;
	}
	
	/**
	 * get current used length
	 * @return
	 */
	public int getDataLen(){
		if(istheSameSide)
			return head-tail;
		else {
			// Example: length 8, head 2, tail 6, wrapped gives 2-6+8 = 4 bytes.
			return head-tail+mBuff.length;
		}
	}
	
	/**
	 * get free length
	 * @return
	 */
	public int getFreeLength(){
		return mBuff.length-getDataLen();
	}
	
	/**
	 * get data from buff; when isOnlyRead is true the read position is left unchanged
	 * @param out_data
	 * @param pos
	 * @param len
	 * @return
	 */
	private int interGetData(byte[] out_data,int pos,int len ,boolean isOnlyRead){
		//backup
		int savedTail=tail;
		boolean savedSameSide=istheSameSide;
		
		if (len > getDataLen()) {
			len = getDataLen();
		}
		
		// A read that crosses the array end is split into two copies and unwraps the flag.
		if(tail+len>mBuff.length){
			int k=mBuff.length-tail;
			System.arraycopy(mBuff, tail, out_data, pos, k);
			System.arraycopy(mBuff, 0, out_data, pos+k, len-k);
			tail=len-k;
			istheSameSide=true;
		}else if(tail+len<mBuff.length) {
			System.arraycopy(mBuff, tail, out_data, pos, len);
			tail+=len;
		}else{
			System.arraycopy(mBuff, tail, out_data, pos, len);
			tail=0;
			istheSameSide=true;
		}
		
		// Restoring tail and flag makes this a peek that leaves the stored data in place.
		if (isOnlyRead) {
			//restore
			tail=savedTail;
			istheSameSide=savedSameSide;
		}
		
		return len;
	} 
	
	/**
	 * get data from buff
	 * @param out_data
	 * @param pos
	 * @param len
	 * @return
	 */
	public int getData(byte[]out_data,int pos,int len){
		return interGetData(out_data, pos, len,false);
	}
	
	/**
	 * get data from buff
	 * @param out_data
	 * @param len
	 * @return
	 */
	public int getData(byte[]out_data,int len){
		return interGetData(out_data, 0, len,false);
	}
	
	/**
	 * @param len to get length
	 * @return data
	 */
	public byte[] getData(int len) {
		if (len > getDataLen()) {
			len = getDataLen();
		}
		byte[] bytes=new byte[len];
		getData(bytes,0, len);
		return bytes;
	}
	
	/**
	 * dump the entire buff
	 */
	public byte[] dump(){
		byte[] data=new byte[mBuff.length];
		// Only the stored bytes are copied, since len is clamped; the rest of the array stays
		// zero.
		interGetData(data, 0, mBuff.length, true);
		return data;
	}
}
