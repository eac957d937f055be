/*
 * Sends hex commands through a BluetoothLeClass write characteristic. Commands longer than 20
 * bytes are split into 20-byte writes, with a 15 ms pause before the first write and after each
 * full packet. The running flag is only set and read by start, stop and isRunning, and send never
 * checks it.
 */
package com.symevan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.symevan.utils.StringUtils;

public class SerialWriter {
	 
	private BluetoothLeClass ble;
	private BluetoothGattCharacteristic writeCharacteristic;
	private int packetSize = 20;
	private int delay = 15;
	private boolean running = false;
	
	public SerialWriter(BluetoothLeClass ble, BluetoothGattCharacteristic writeCharacteristic) {
		this.ble = ble;
		this.writeCharacteristic = writeCharacteristic;	
	}
	
	public void start() {
		this.running = true;
	}
	
	public void stop() {
		this.running = false;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	@SuppressLint("NewApi")
	public void send(String hexCommand){
		if(hexCommand != null) {
			try {		
				Thread.sleep(delay);
				
				byte[] sendCmdBytes = StringUtils.convertHexToBytes(hexCommand);
				
		        // A command of up to packetSize bytes goes out in one write after the initial
		        // delay.
		        if(sendCmdBytes.length <= packetSize) {
					writeCharacteristic.setValue(sendCmdBytes);
					ble.writeCharacteristic(writeCharacteristic);	
					return;
				}else{
					// Split the command into packets of at most "packetSize" bytes
					int cmdLen = sendCmdBytes.length;
					int len = packetSize;
					byte[] buf = new byte[len];
					// Example: a 45-byte command gives cnt = 2 full packets, bytes 0-19 and 20-39,
					// then a 5-byte tail written from offset 40.
					int cnt = cmdLen/len;
					
					for(int i=0; i<cnt; i++){
						System.arraycopy(sendCmdBytes, i*len, buf, 0, len);
						writeCharacteristic.setValue(buf);
						ble.writeCharacteristic(writeCharacteristic);	
						
						Thread.sleep(delay);
					}
					
					// An exact multiple, such as 40 bytes, ends after the full packets with no
					// tail write.
					if(cmdLen % len == 0){
						return;
					}
					
					byte[] bufEnd = new byte[cmdLen % len];							
					System.arraycopy(sendCmdBytes, cnt*len, bufEnd, 0, cmdLen % len);
					writeCharacteristic.setValue(bufEnd);
					ble.writeCharacteristic(writeCharacteristic);	
					return;
				}		         
			} catch (Exception e) {
				System.out.println("Write data fail! " + e.getMessage());
			}
		}
	}
}
