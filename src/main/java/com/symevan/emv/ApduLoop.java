/*
 * Runs as a worker that takes queued APDU commands from the shared EMVHandler, sends each one to
 * the card slot through handler.settings.getDataWithAPDU, and hands the parsed reply back with
 * setApduResult. It keeps looping while handler.whileFlag is set, cancelFlag is clear and
 * isPowerOn() holds. When nothing is queued it sleeps 4 ms and polls again. If a reply fails
 * checkResponse, even after one resend of a null reply, it sets EMV_TIME_OUT, calls finishProcess
 * and stops. sendFlag is true only while each send call is in progress.
 */
package com.symevan.emv;

import android.util.Log;

import com.symevan.utils.StringUtils;

class ApduLoop implements Runnable {
	public final EMVHandler handler;

	public ApduLoop(EMVHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {

		while (handler.whileFlag && !handler.cancelFlag && this.handler.isPowerOn()) {

			//取出需要执行的指令
			Apdu_Send apdu = this.handler.getApduCommand();

			if( apdu == null ) {

				try {
					Thread.sleep(4);
				} catch (Exception e) {
				}

				continue;
			}

			short lc = apdu.getLC();

			byte[] commands = apdu.getCommand();

			// A command whose four header bytes are all zero is not sent, and no result is set for
			// it.
			if (!(commands[0] == 0 && commands[1] == 0 && commands[2] == 0 && commands[3] == 0)) {
				StringBuffer sb = new StringBuffer();
				sb.append(StringUtils.convertBytesToHex(commands));
                // An Lc byte and body are added only for a positive lc. Above 255 the Lc byte is
                // written as FF, but all lc data bytes are still copied. For example, lc=3 gives
                // "03" plus 3 bytes, and lc=300 gives "FF" plus 300 bytes.
                if (lc > 0) {
					if (lc <= 0xFF)
						sb.append(StringUtils.convertBytesToHex(new byte[]{(byte) lc}));
                    else
						sb.append(StringUtils.convertBytesToHex(new byte[]{(byte) 0xFF}));

					byte[] commandBody = new byte[lc];
					// getDataIn() must hold at least lc bytes, or arraycopy throws.
					System.arraycopy(apdu.getDataIn(), 0, commandBody, 0, lc);
                    sb.append(StringUtils.convertBytesToHex(commandBody));
                }
                //verfityFlag 置位时，002000 开头的指令不追加 Le
                if ((!handler.verfityFlag) || !sb.toString().startsWith("002000")) {
                    sb.append("00");
				}

                if (this.handler.isShowAPDU()) {
                    Log.d("EMVHandler", "Send => " + sb.toString());
                }

                //read
                this.handler.sendFlag = true;
                // The hex string is sent with a space after every pair, so "00A4" goes out as "00
                // A4 ", trailing space included.
                String apduresult = this.handler.settings.getDataWithAPDU(handler.slot, sb.toString().replaceAll("..", "$0 "));
                this.handler.sendFlag = false;

				//对通信超时进行补发
				if (apduresult == null) {

                    if (this.handler.isShowAPDU()) {
                        Log.d("EMVHandler", "Response <= [null] (Timeout)");
                    }
                    // Only one resend is made. Its reply goes straight to checkResponse, and a
                    // failing second reply ends the whole loop with return rather than break.
                    apduresult = this.handler.settings.getDataWithAPDU(handler.slot, sb.toString().replaceAll("..", "$0 "));
                    if (!handler.checkResponse(apduresult)) {
                        //超时
                        if (this.handler.isShowAPDU()) {
                            Log.d("EMVHandler", "Response <= [null] (Timeout) 2 times");
                        }
                        handler.status = EMVConstants.EMV_TIME_OUT;
                        handler.finishProcess();
                        return;
					}

				}

				// Spaces are removed so the reply can be cut by character offsets and converted to
				// bytes.
				apduresult = apduresult.replaceAll(" ", "");

                if (this.handler.isShowAPDU()) {
                    Log.d("EMVHandler", "Response <= " + apduresult);
                }

                if (handler.checkResponse(apduresult)) {
					if (!this.handler.isBlueTooth && !this.handler.isUsbOTG) {
                        // For transports other than Bluetooth and USB OTG, the last 16 hex
                        // characters (8 bytes) are dropped before parsing.
                        apduresult = apduresult.substring(0, apduresult.length() - 16);
                    }

					byte[] cmds = StringUtils.convertHexToBytes(apduresult);
					Apdu_Resp output = new Apdu_Resp();
					output.setDataOut(new byte[512]);
                    // An "ff" prefix means the length is the second byte plus 255. For example, FF
                    // 02 gives 257. The data then runs from byte 2 up to, but not including, the
                    // last two bytes.
                    if (apduresult.toLowerCase().startsWith("ff")) {
                        output.setLenOut((short) ((cmds[1] & 0xFF) + 255));

                        byte[] temp = output.getDataOut();

						for (int i = 0; i < cmds.length - 2 - 2; i++) {
							temp[i] = cmds[i + 2];
						}

					} else if (apduresult.toLowerCase().startsWith("00")) {

					} else {
						// Otherwise the first byte is the length and the data runs from byte 1 to
						// before the last two. For example, "02AABB9000" gives length 2, data AA
						// BB, and SW 90 00.
						output.setLenOut((short) (cmds[0] & 0xFF));
						byte[] temp = output.getDataOut();
						for (int i = 0; i < cmds.length - 2 - 1; i++) {
							temp[i] = cmds[i + 1];
						}
					}

					// The last two bytes are always taken as SW1 and SW2, so the reply must hold
					// at least two bytes.
					output.setSWA(cmds[cmds.length - 2]);
					output.setSWB(cmds[cmds.length - 1]);

					this.handler.setApduResult(output);
				} else {
					// A non-null reply that fails checkResponse also ends as EMV_TIME_OUT, leaving
					// through break.
					handler.status = EMVConstants.EMV_TIME_OUT;
					handler.finishProcess();
					break;
				}
			}
		}
	}
}
