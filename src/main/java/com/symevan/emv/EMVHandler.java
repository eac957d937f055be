/*
 * Runs an EMV chip-card transaction by pairing a native kernel, loaded from the JNIEMV library,
 * with Java code that relays card commands and asks registered listeners for decisions. The
 * expected order of calls is kernelInit(EMVParam), then icReset(), then process(), then icOff().
 * process() walks the kernel steps in turn: application selection, final selection, processing
 * options, reading card data, CAPK and revocation loading, card authentication, transaction
 * processing, PIN entry, action analysis and online processing. After each step it reads the
 * shared status field and cancelFlag to decide whether to go on. While it runs, a thread started
 * by exchangeAPDU() carries command traffic, and the volatile flags let that thread and callers on
 * other threads see run, send and cancel state.
 */
package com.symevan.emv;

import android.content.Context;
import android.util.Log;

import com.symevan.Settings;
import com.symevan.SwipeHandler;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.RandomUtils;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * EMV Handler
 */
public class EMVHandler extends SwipeHandler {

    private final static String TAG = "EMVHandler";

    /**
     * Listeners are consulted in the order they were added. For choices such as the app index, PIN
     * or online response, the first listener that gives a usable answer wins.
     */
    private List<EMVListener> _listeners = new ArrayList<>();

    /**
     * Transaction counter. icReset() loads it from the reader as a four-byte little-endian value,
     * or increments it when that read fails. process() sends only its last four decimal digits to
     * the kernel.
     */
    private long counter = 0;

    /**
     * True from the start of process() until finishProcess() or the early KSN failure exit clears
     * it. process(), cancel() and icOff() busy-wait on it, so it is volatile.
     */
    volatile boolean whileFlag = false;
    /**
     * cancel() and icOff() spin until this reads false before they go on, so it must be visible
     * across threads.
     */
    volatile boolean sendFlag = false;
    /**
     * Set by cancel() from another thread. It is reset to false by kernelInit, icReset and
     * process. process() checks it after each kernel step and returns EMV_USER_CANCEL when it is
     * set.
     */
    volatile boolean cancelFlag = false;
    private boolean showFlag = false;
    /**
     * True only while pinEntryProcess runs inside process().
     */
    boolean verfityFlag = false;
    /**
     * When true, process() fetches a KSN first, and getTLVData sends each value through the
     * reader's cipher command instead of returning it plainly.
     */
    private boolean encrypt = false;
    /**
     * Chooses the 7001 or 7002 prefix that getTLVData puts in front of a value before the cipher
     * command.
     */
    private int emvType = Settings.EMV_DATA_ENCRYPT;
    /**
     * First 14 hex characters of the KSN read at the start of an encrypted process(); null until
     * then.
     */
    private String curKSN = null;
    boolean isBlueTooth = false;
    boolean isUsbOTG = false;
    //choose slot of ic card
    int slot = 0;

    /**
     * Result code of the latest kernel step, compared against EMVConstants codes. It starts at 255
     * and is read after each native call. pinEntryProcess also rewrites it when an empty PIN
     * leaves the same CVM code in place.
     */
    volatile int status = 255;
    /**
     * Outcome text set by process(). getMessage() returns it and icOff() logs it.
     */
    private String msg = "";
    /**
     * Assigned only by kernelInit. process(), addCapk and addRevoc dereference it, so kernelInit
     * must run before process().
     */
    private EMVParam param;

    /**
     * Built in the constructor around this handler; used for the card reset, the power-off and the
     * KSN request.
     */
    Settings settings;

    static {
        // Runs once at class load. If the library cannot be loaded, loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("JNIEMV");
    }

    private native void kernelInit(EMV_Param param, EMV_TransData tpTransData);

    private native void addApp(EMVApp app);

    private native void addCapk(EMVCapk capk);

    private native void addRevoc(EMVRevoc revoc);

    /**
     * Package-private, unlike the other kernel steps, so code elsewhere in this package can move
     * commands and responses between the kernel and the reader.
     */
    final native Apdu_Send getApduCommand();

    final native void setApduResult(Apdu_Resp resp);

    /**
     * Returns the candidate applications as JSON strings. process() parses them with JSONObject
     * and Gson, and finalSelect later takes an index into this same list.
     */
    private native List<String> appSelect(int slotId);

    private native void finalSelect(int appSeq);

    private native void getFinalApp();

    private native void getProcessOption();

    private native void readAppData();

    private native void cardAuth();

    /**
     * Returns a PIN try count, which process() hands on to pinEntryProcess.
     */
    private native int transProcess();

    private native void pinVerify(int pinType, String pinString);

    /**
     * Returns the cryptogram type compared with EMV_AC_TC; the outcome of the step itself is left
     * in status.
     */
    private native int actionAnalyse();

    /**
     * Takes the host script (or ""), the cryptogram type returned by actionAnalyse, and an
     * ONLINE_APPROVE, ONLINE_DENIAL or ONLINE_FAILED flag.
     */
    private native void onlineDataProcess(String arpc, int arc, int status);

    /**
     * Set TLV Data
     * @param tag BER TAG
     * @param data TLV Data
     */
    public native void setTLVData(int tag, String data);

    /**
     * Get TLV Data By BER TAG
     * @param tag BER TAG
     * @return BER Data
     */
    private native String getTLVDataByTag(int tag);

    /**
     * Get Script... Result
     * @return Script Data
     */
    public native String getScriptResult();

    /**
     * Called by cancel() and finishProcess() to stop the command exchange.
     */
    private native void finishExchangeAPDU();

    /**
     * Get CAPK CheckSum
     * @param capk CAPK object
     * @return checksum string
     */
    public native String getCapkCheckSum(EMVCapk capk);

    /**
     * Constructor
     * @param context Context
     */
    public EMVHandler(Context context) {
        super(context);
        // Settings receives this handler, so its reset, off and KSN calls go through this reader
        // connection.
        settings = new Settings(this);
    }

    /**
     * Add EMV Listener
     * @param listener EMV Listener
     */
    public void addEMVListener(EMVListener listener) {
        // Uses equals, so adding the same listener twice has no effect.
        if ( _listeners.contains(listener) )
            return;
        _listeners.add(listener);
    }

    /**
     * Remove EMV Listener
     * @param listener EMV Listener
     */
    public void removeEMVListener(EMVListener listener) {
        // List.remove leaves the list unchanged when the listener was never added.
        _listeners.remove(listener);
    }

    /**
     * Set Show APDU Info or not
     */
    public void setShowAPDU(boolean flag) {
        this.showFlag = flag;
    }

    /**
     * is encrypt
     */
    public boolean isEncrypt() {
        return encrypt;
    }

    /**
     * set encrypt
     * @param encrypt true=encrypt, false=no encrypt
     */
    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * connect via bluetooth or not
     * @return true=bluetooth, false=else
     */
    public boolean isBlueTooth() {
        return isBlueTooth;
    }

    /**
     * set connect flag of bluetooth
     * @param isBlueTooth true=bluetooth, false=else
     */
    public void setBlueTooth(boolean isBlueTooth) {
        this.isBlueTooth = isBlueTooth;
    }

    /**
     * connect via USB(OTG) or not
     * @return true=USB, false=else
     */
    public boolean isUsbOTG() {
        return isUsbOTG;
    }

    /**
     * set connect flag of USB Serial
     * @param isUsbOTG true=USB, false=else
     */
    public void setUsbOTG(boolean isUsbOTG) {
        this.isUsbOTG = isUsbOTG;
    }

    /**
     * Get Show APDU Flag
     */
    public boolean isShowAPDU() {
        return showFlag;
    }

    /**
     * EMV is running
     * @return true=running, false=else
     */
    public boolean isRunning() {
        // Reflects whileFlag, so it also reads false after the early exit for a failed KSN.
        return whileFlag;
    }

    /**
     * Cancel EMV Process
     * <br>You can call this method when you want to terminate the process in the other thread
     */
    public void cancel() {
        // The flag is set first, so process() stops after its current kernel step. The exchange is
        // then stopped so a kernel call waiting on card data can return. After that the method
        // spins until sendFlag and whileFlag clear. Calling it on the thread that runs process()
        // would spin forever, because only that thread clears whileFlag.
        cancelFlag = true;
        finishExchangeAPDU();
        while (sendFlag);
        while (whileFlag);
    }

    private boolean checkSignature() {
        // The random challenge is split into space-separated byte pairs, so "a1b2" becomes "a1 b2
        // "; trim() removes the trailing space when it is sent.
        String rand = RandomUtils.generateHexString(16).replaceAll("..", "$0 ");

        String s = getDataWithCipherCode("09 01 " + rand.trim());
        // A null reply, or one starting with 32 3f or ff 3f followed by zero bytes, means failure.
        // A reply starting with 33 3f is accepted at once without any decryption.
        if (s == null || s.startsWith("32 3f 00 00 00 00 00 00")
                || s.startsWith("ff 3f 00 00 00 00 00 00")) {
            return false;
        } else if (s.startsWith("33 3f 00 00 00 00 00 00")) {
            return true;
        }
        s = s.replaceAll(" ", "");
        // With the spaces removed, the last 18 hex characters (9 bytes) are dropped. The rest is
        // the ciphertext.
        String hex = s.substring(0, s.length() - 18);
        boolean result;
        try {
            // The decrypted text must match the challenge ignoring case. Any exception from the
            // decryption counts as a mismatch.
            String rresult = MessageDigestUtils.decodeTripleDES(
                    hex, "REPLACE_WITH_3DES_KEY_HEX");
            result = rand.replaceAll(" ", "").equalsIgnoreCase(rresult);
        } catch (Exception e) {
            result = false;
        }

        if (result) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call starts a new relay thread. process() calls this before appSelect, because the
     * kernel steps need a live exchange to reach the card.
     */
    private void exchangeAPDU() {
        // start
        new Thread(new ApduLoop(this)).start();
    }

    /**
     * Rejects null and any reply whose first byte is ff, 32 or 33 followed by 3f, in either
     * compact or spaced form. For example, "33 3f 00" returns false here, while checkSignature
     * treats that same prefix as success.
     */
    final boolean checkResponse(String rapdu) {
        if (rapdu == null)
            return false;

        if (rapdu.startsWith("ff3f") || rapdu.startsWith("ff 3f")) {
            return false;
        } else if (rapdu.startsWith("323f") || rapdu.startsWith("32 3f")) {
            return false;
        } else if (rapdu.startsWith("333f") || rapdu.startsWith("33 3f")) {
            return false;
        }
        return true;
    }

    private boolean display() {
        // Returns true as soon as one listener accepts the read data. With no listeners it returns
        // false, which process() treats as a cancel.
        for (EMVListener l : _listeners) {
            if (l.onReadData()) {
                return true;
            }
        }
        return false;
    }

    private void addCapk(String keyIDString, String rid) {
        // KeyID
        byte keyID = (byte) Integer.parseInt(keyIDString.trim(), 16);

        List<EMVCapk> capkList = param.getCapks();
        EMVCapk capk;
        // Only the first CAPK in the parameter list with the same key index and an RID that is a
        // case-insensitive prefix of the card's RID is sent to the kernel. If none matches,
        // nothing is added and status stays as it was.
        for (int i = 0; i < capkList.size(); i++) {
            capk = capkList.get(i);
            if (keyID != capk.getKeyID())
                continue;

            if ( !rid.toLowerCase().startsWith(capk.getRID().toLowerCase()) )
                continue;

            // A missing or empty checksum is replaced by forty '0' characters before the key is
            // handed to the kernel.
            if ( capk.getCheckSum() == null ||
                    "".equals(capk.getCheckSum()) ) {
                capk.setCheckSum("0000000000000000000000000000000000000000");
            }

            if (isShowAPDU())
                Log.d(TAG, "Add CAPK["+ capk.getKeyID() + "," + capk.getRID() + ","
                        + capk.getExponent() + "," + capk.getModul() + ","
                        + capk.getCheckSum() + "]");
            addCapk(capk);
            break;
        }
    }

    private void addRevoc(String keyIDString, String rid) {
        // KeyID
        byte keyID = (byte) Integer.parseInt(keyIDString.trim(), 16);

        List<EMVRevoc> revocList = param.getRevocs();
        EMVRevoc revoc;
        for (int i = 0; i < revocList.size(); i++) {
            revoc = revocList.get(i);

            if ( keyID != revoc.getUCIndex() )
                continue;

            if ( !rid.toLowerCase().startsWith(revoc.getUCRID().toLowerCase()) )
                continue;

            if (isShowAPDU())
                Log.d(TAG, "Add Revoc[" + revoc.getUCIndex() + "," + revoc.getUCRID() + ","
                        + revoc.getUCCertSn() + "]");
            addRevoc(revoc);
            break;
        }
    }

    private void pinEntryProcess(int pinTryCount) {
        String pin = null;
        int pinType = status;
        if (isShowAPDU())
            Log.d(TAG, "Start Pin Verfity Pin Type=" + pinType + " Try Cnt=" + pinTryCount);
        int tries = pinTryCount;
        // Offline PIN types need tries > 0. The online PIN type tests the original pinTryCount >=
        // 0, so a count of 0 still gets one prompt: after it, tries drops to -1 and the loop
        // breaks. Any other status ends the loop at once.
        while (pinType != EMVConstants.STATUS_OK
                && ((pinType == EMVConstants.EMV_CVM_OFF_PLAIN_PIN
                || pinType == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN) && tries > 0
                || pinType == EMVConstants.EMV_CVM_ONLINE_PIN && pinTryCount >= 0)) {
            if (isShowAPDU())
                Log.d(TAG, "Pin Verfity Pin Type=" + pinType + " Try Cnt=" + tries);
            if (pinType == EMVConstants.EMV_CVM_ONLINE_PIN) {
                // Get Pin String
                pin = readPin(EMVConstants.EMV_CVM_ONLINE_PIN, tries);
                // A null PIN or one shorter than four characters is sent to the kernel as an empty
                // PIN. If the kernel then leaves status at the same PIN type, status is forced to
                // STATUS_OK so the flow can continue without that PIN.
                if (pin != null && pin.length() >= 4) {
                    pinVerify(EMVConstants.EMV_CVM_ONLINE_PIN, pin);
                } else {
                    pinVerify(EMVConstants.EMV_CVM_ONLINE_PIN, "");
                    if (status == EMVConstants.EMV_CVM_ONLINE_PIN)
                        status = EMVConstants.STATUS_OK;
                }
                // tries counts down once per prompt. With an offline plain PIN and pinTryCount 3,
                // listeners are asked with tryCount 3, 2 and 1 at most.
                tries--;
                if (isShowAPDU())
                    Log.d(TAG, "EMV_CVM_ONLINE_PIN Pin Len=" + ((pin != null) ? pin.length() : 0) +
                            " Status=" + status);
            } else if (pinType == EMVConstants.EMV_CVM_OFF_PLAIN_PIN) {
                pin = readPin(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, tries);
                if (pin != null && pin.length() >= 4) {
                    pinVerify(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, pin);
                } else {
                    pinVerify(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, "");
                    if (status == EMVConstants.EMV_CVM_OFF_PLAIN_PIN)
                        status = EMVConstants.STATUS_OK;
                }
                tries--;
                if (isShowAPDU())
                    Log.d(TAG, "EMV_CVM_OFF_PLAIN_PIN Pin Len=" + ((pin != null) ? pin.length() : 0)
                            + " Status=" + status);
            } else if (pinType == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN) {
                pin = readPin(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, tries);
                if (pin != null && pin.length() >= 4) {
                    pinVerify(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, pin);
                } else {
                    pinVerify(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, "");
                    if (status == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN)
                        status = EMVConstants.STATUS_OK;
                }
                tries--;
                if (isShowAPDU())
                    Log.d(TAG, "EMV_CVM_OFF_ENCRYPT_PIN Pin Len=" + ((pin != null) ? pin.length() : 0)
                            + " Status=" + status);
            } else {
                if (isShowAPDU())
                    Log.d(TAG, "EMV_CVM_CMD_CANCEL");
                break;
            }

            // Each prompt ends with the status left by pinVerify. STATUS_OK or EMV_USER_CANCEL
            // stops the loop. Another PIN code runs the next pass with that type while tries
            // remain.
            pinType = status;
            if (pinType == EMVConstants.STATUS_OK || pinType == EMVConstants.EMV_USER_CANCEL)
                break;
            if (tries <= 0)
                break;
        }
    }

    private String readPin(int pinType, int tryCount) {
        // Returns the first non-null PIN from the listeners, or null when none supplies one.
        for (EMVListener l : _listeners) {
            String pinv = l.onReadPin(pinType, tryCount);
            if (pinv != null)
                return pinv;
        }
        return null;
    }

    private EMVResponse onlineMsgProcess() {
        // Returns the first non-null host response. null means no response, which process()
        // handles as a reversal case.
        for (EMVListener l : _listeners) {
            EMVResponse rsp = l.onSubmitData();
            if (rsp != null)
                return rsp;
        }
        return null;
    }

    private void confirmMsgProcess() {
        // Every listener is notified; there is no early exit.
        for (EMVListener l : _listeners) {
            l.onConfirmData();
        }
    }

    private void reversalMsgProcess() {
        // Every listener is notified, as in confirmMsgProcess.
        for (EMVListener l : _listeners) {
            l.onReversalData();
        }
    }

    final void finishProcess() {
        // Stops the exchange before clearing whileFlag, so waiters in cancel(), icOff() or a later
        // process() resume only after the exchange has been told to end. Every return from
        // process() after exchangeAPDU() passes through here.
        this.finishExchangeAPDU();
        this.whileFlag = false;
        return;
    }

    /**
     * Get EMV Result information by status
     * @return EMV Result
     */
    public int getStatus() {
        return status;
    }

    /**
     * Get Message
     * @return message
     */
    public String getMessage() {
        return msg;
    }

    /**
     * get emv data type
     * @return emv_data_encrypt, emv_data_decrypt
     */
    public int getEmvType() {
        return emvType;
    }

    /**
     * set emv data type
     * @param emvType EMV_DATA_ENCRYPT or EMV_DATA_DECRYPT
     */
    public void setEmvType(int emvType) {
        this.emvType = emvType;
    }

    /**
     * get current KSN
     * @return current KSN string
     */
    public String getKSN() {
        return curKSN;
    }

    /**
     * set ICSeat Slot For Reader
     * @param slot icseat slot
     */
    public void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Get TLV Data
     * @param tag BER Data
     * @return TLV Data
     */
    public String getTLVData(int tag) {
        // Without encryption, returns the kernel's hex value unchanged, which may be null.
        if (!isEncrypt()) {
            return getTLVDataByTag(tag);
        } else {
            String value = getTLVDataByTag(tag);
            // In encrypted mode an empty or missing value becomes null, and no cipher command is
            // sent.
            if (value == "" || value == null || "".equals(value)) {
                return null;
            }

            StringBuffer sb = new StringBuffer();
            // The length counts the value bytes plus 2 for the 70 01 / 70 02 prefix. A 2-byte
            // value "1234" gives getHexString(4) followed by "7001" and "1234". If emvType matches
            // neither constant, no prefix is added but the length still includes the 2.
            sb.append(Settings.getHexString(value.length() / 2 + 2));
            if (emvType == Settings.EMV_DATA_ENCRYPT) {
                sb.append("7001");
            } else if (emvType == Settings.EMV_DATA_DECRYPT) {
                sb.append("7002");
            }

            sb.append(value);

            // The frame is split into spaced byte pairs for the cipher command. The reply is
            // returned after the original value length in bytes, not after the length of the
            // encrypted data.
            String result = getDataWithCipherCode(sb.toString().replaceAll("..", "$0 "));
            return Settings.getHexString(value.length() / 2) + " " + result;
        }
    }

    /**
     * Get All TLV Data
     * @return All BER Data
     */
    public String getAllTagValues() {
        // A fixed set of tags in decimal form. It is read through getIcTAGs, so the values come
        // straight from the kernel even when encryption is on.
        int[] tags = {79, 80, 87, 90, 130, 132, 137, 138, 142, 149, 154, 155, 156, 24352, 24356, 24357,
                24362, 24368, 24372, 40705, 40706, 40707, 40710, 40711, 40713, 40717, 40718, 40719, 40720, 40722, 40726,
                40730, 40732, 40734, 40737, 40742, 40743, 40755, 40756, 40757, 40758, 40759, 40761, 40768, 40769, 40782
        };
        return getIcTAGs(tags);
    }

    /**
     * Get Keyed of TLV Data
     * @param tags int values of TAGs
     * @return TAG Values
     */
    public String getTagValues(int[] tags) {
        return getIcTAGs(tags);
    }

    /**
     * Get Keyed of TLV Data
     * @param tags int values of TAGs
     * @return TAG Values
     */
    public String getIcTAGs(int tags[]) {
        int tag = 0;
        StringBuffer buffer = new StringBuffer();
        // Each tag is written as getHexString(tag) + getHexString(byte length) + value, where byte
        // length is hex characters / 2. A 16-hex-character value therefore has a length of 8. An
        // absent tag is written with length "00", so every requested tag appears in the output.
        for (int i = 0; i < tags.length; i++) {
            tag = tags[i];
            String value = getTLVDataByTag(tag);
            if (value != null) {
                buffer.append(Settings.getHexString(tag));
                buffer.append(Settings.getHexString(value.length() / 2));
                buffer.append(value);
            } else {
                buffer.append(Settings.getHexString(tag));
                buffer.append("00");
            }
        }
        return buffer.toString();
    }

    /**
     * Load params, include aid,param,capk...
     * @param param EMV Params
     */
    public void kernelInit(EMVParam param) {
        // Stores param for later use by process(), addCapk and addRevoc, sets up the kernel, and
        // registers each application in list order. CAPKs and revocation entries are not loaded
        // here; process() adds only the one matching the card.
        this.param = param;
        kernelInit(param.getParam(), param.getTransData());
        List<EMVApp> list = param.getApps();
        EMVApp app;
        for (int i = 0; i < list.size(); i++) {
            app = list.get(i);
            addApp(app);
        }
        msg = "";
        cancelFlag = false;
    }

    /**
     * get ICCard ATR
     * @return ATR String
     */
    public String icReset() {
        // Returns null when there is no connection or when any reset step fails; otherwise it
        // returns the reset response.
        if ( !isConnected() ) {
            return null;
        }
        msg = "";
        cancelFlag = false;

        if ( isShowAPDU() )
            Log.d(TAG, "SET EMV");
        // The first command must get a reply before the card reset is tried.
        String result = getDataWithCipherCode("03 07 0b 00");
        if ( isShowAPDU() ) {
            Log.d(TAG, "Response <= " + result);
        }

        if ( result == null ) {
            return null;
        }

        if ( isShowAPDU() )
            Log.d(TAG, "IC RESET");
        result = settings.reset(slot);
        if ( isShowAPDU() ) {
            Log.d(TAG, "Response <= " + result);
        }

        // A null reset reply, or one starting with ff 3f or 32 3f followed by zero bytes, means
        // the reset failed.
        if ( result == null ||
                result.startsWith("ff 3f 00 00 00 00 00")
                || result.startsWith("32 3f 00 00 00 00 00")) {
            if ( isShowAPDU() ) {
                Log.d(TAG, "Reset fail!");
            }
            return null;
        }

        if ( isShowAPDU() )
            Log.d(TAG, "GET COUNT");
        String counterReply = getDataWithCipherCode("03 07 0d 00");
        if ( isShowAPDU() ) {
            Log.d(TAG, "Response <= " + counterReply);
        }

        // The reply must start with "38 " and run past 14 characters. Bytes one to four are read
        // little-endian: "38 10 27 00 00 ..." gives 0x10 + 0x27*256 = 16 + 9984 = 10000. The last
        // factor is a long, so a top byte of ff does not overflow.
        if ( counterReply != null && counterReply.startsWith("38 ") && counterReply.length() > 14 ) {
            String[] s = counterReply.split(" ");
            counter = Integer.parseInt(s[1], 16) + Integer.parseInt(s[2], 16) * 256
                    + Integer.parseInt(s[3], 16) * 65536
                    + Integer.parseInt(s[4], 16) * 16777216L;
        } else {
            // When the reader gives no usable count, the value kept from before is simply advanced
            // by one.
            counter++;
        }

        return result;
    }

    /**
     * Start EMV Process
     * @return EMV Result Code
     */
    public int process() {
        while (whileFlag);
        int aResult = EMVConstants.EMV_ERROR;
        List<String> appList = null;

        // whileFlag is set before anything else, after the wait for any earlier run. isRunning()
        // and waiters in other threads see the run from here on.
        whileFlag = true;
        msg = "";
        cancelFlag = false;

        List<String> sortedAppList = null;
        AppBean tmpApp;
        this.verfityFlag = false;

        if (isEncrypt()) {
            if (isShowAPDU())
                Log.d(TAG, "Get current KSN...");
            curKSN = settings.getEncryptKSN();
            if (isShowAPDU())
                Log.d(TAG, "Current KSN:" + curKSN);
            // checkResponse takes null and spaced or compact failure prefixes. On success only
            // the first 14 hex characters (7 bytes) are kept.
            if (!checkResponse(curKSN)) {
                if (isShowAPDU())
                    Log.d(TAG, "get KSN error...");
                // whileFlag is cleared directly rather than through finishProcess(), because no
                // exchange thread has been started yet.
                whileFlag = false;
                aResult = EMVConstants.EMV_ERROR;
                return aResult;
            } else {
                // Keeps the first 7 bytes, for example "ff ff 98 76 54 32 10 e0 ..." becomes
                // "ffff9876543210". A reply shorter than 14 hex characters throws
                // StringIndexOutOfBoundsException.
                curKSN = curKSN.replaceAll(" ", "").substring(0, 14);
            }
        }

        exchangeAPDU();

        if (isShowAPDU())
            Log.d(TAG, "App Slt...");
        // Uses the slot from the parameters, not the slot field, which is used only for the reset
        // and power-off.
        appList = appSelect(param.getSlot());
        if (cancelFlag) {
            if (isShowAPDU())
                Log.d(TAG, "Cancel the process");
            finishProcess();
            aResult = EMVConstants.EMV_USER_CANCEL;
            msg = "Trans Terminated!";
            return aResult;
        }

        // A null or empty list also ends the run here, and the current status is returned as the
        // result.
        if (status != EMVConstants.STATUS_OK || appList == null || appList.isEmpty()) {
            if (isShowAPDU())
                Log.d(TAG, "App Slt Fail!");
            finishProcess();
            msg = "Trans Terminated!";
            return status;
        } else if (isShowAPDU())
            Log.d(TAG, "App Slt Ok!");

        if (isShowAPDU())
            Log.d(TAG, "Final Slt...");
        // Loops so that an app which asks for reselection, or fails processing options with
        // ICC_RSP_6985 or EMV_RSP_ERR, is removed and selection runs again with the remaining
        // apps.
        while (true) {
            int i = -1;
            if (appList.size() == 1) {
                // a single app is selected automatically unless its priority asks for confirmation
                try {
                    if (isShowAPDU())
                        Log.d(TAG, "App: " + appList.get(0));
                    JSONObject jobj = new JSONObject(appList.get(0));
                    if (jobj.getInt("priorityExistFlg") != 0) {
                        int priority = jobj.getInt("priority");
                        // Bit 0x80 of the priority keeps the app from being auto-selected.
                        // Priority 0x01 selects it, while 0x81 leaves i at -1 and the listeners
                        // decide. A JSON parse error also leaves i at -1.
                        if ((priority & 0x80) == 0) {
                            i = 0;
                        }
                    } else {
                        i = 0;
                    }
                } catch (Exception e) {
                    if (isShowAPDU()) {
                        Log.d(TAG, "Final Slt Fail[" + e.getLocalizedMessage() + "]");
                    }
                }
            }

            if (i < 0 && appList.size() > 0) {
                // The sorted list is built once in AppBean's natural order and reused on later
                // passes. Each bean keeps its original JSON string, so the sorted order can be
                // mapped back to the kernel's list.
                if (sortedAppList == null) {
                    Gson decoder = new Gson();
                    List<AppBean> list = new ArrayList<>();
                    for (String item : appList) {
                        if (isShowAPDU())
                            Log.d(TAG, "App: " + item);
                        tmpApp = decoder.fromJson(item, AppBean.class);
                        tmpApp.content = item;
                        list.add(tmpApp);
                    }
                    Collections.sort(list);
                    sortedAppList = new ArrayList<>();
                    for (AppBean app : list) {
                        sortedAppList.add(app.content);
                    }
                    list.clear();
                }
                // select application
                for (EMVListener l : _listeners) {
                    // The first listener that returns an in-range index wins; negative or
                    // out-of-range answers pass to the next listener.
                    int idx = l.onSelectApp(sortedAppList);
                    if (idx >= 0 && idx < sortedAppList.size()) {
                        i = idx;
                        break;
                    }
                }
                // Listeners index the sorted list, but finalSelect needs the position in the
                // kernel's order, so the index is mapped back by the JSON string. If the listener
                // picks 0 and that string is appList[2], then finalSelect(2) is called.
                if (i >= 0 && i < sortedAppList.size())
                    i = appList.indexOf(sortedAppList.get(i));
                else
                    i = -1;
                if (isShowAPDU())
                    Log.d(TAG, "Sel Idx " + i);
            }

            if (cancelFlag) {
                if (isShowAPDU())
                    Log.d(TAG, "Cancel the process");
                finishProcess();
                aResult = EMVConstants.EMV_USER_CANCEL;
                msg = "Trans Terminated!";
                return aResult;
            }

            // When no index was chosen, the run ends as a user cancel. This also covers the case
            // where reselection has emptied appList.
            if (i >= 0 && i < appList.size()) {
                finalSelect(i);
            } else {
                if (isShowAPDU())
                    Log.d(TAG, "Final Slt Cancel");
                finishProcess();
                aResult = EMVConstants.EMV_USER_CANCEL;
                msg = "Trans Terminated!";
                return aResult;
            }

            if (cancelFlag) {
                if (isShowAPDU())
                    Log.d(TAG, "Cancel the process");
                finishProcess();
                aResult = EMVConstants.EMV_USER_CANCEL;
                msg = "Trans Terminated!";
                return aResult;
            }

            if (status == EMVConstants.EMV_RESELECT_APP) {
                if (isShowAPDU())
                    Log.d(TAG, "ReSel App");
                // The app is removed from both lists so it is never offered again. A list left
                // with one entry is then checked again for automatic selection.
                String aid = appList.remove(i);
                if (sortedAppList != null)
                    sortedAppList.remove(aid);
                continue;
            } else if (status != EMVConstants.STATUS_OK) {
                if (isShowAPDU())
                    Log.d(TAG, "Final Slt Fail");
                finishProcess();
                aResult = status;
                msg = "Trans Terminated!";
                return aResult;
            } else {
                if (isShowAPDU())
                    Log.d(TAG, "Get Final Slt");
            }

            getFinalApp();
            if (cancelFlag) {
                if (isShowAPDU())
                    Log.d(TAG, "Cancel the process");
                finishProcess();
                aResult = EMVConstants.EMV_USER_CANCEL;
                msg = "Trans Terminated!";
                return aResult;
            }
            if (status != EMVConstants.STATUS_OK) {
                if (isShowAPDU())
                    Log.d(TAG, "GetFinalApp Fail!");
                finishProcess();
                aResult = status;
                msg = "Trans Terminated!";
                return aResult;
            }

            if (isShowAPDU())
                Log.d(TAG, "Account Slt...");

            // for counter
            if (isShowAPDU())
                Log.d(TAG, "GPO Proccess...");
            StringBuffer sb = new StringBuffer();
            // Takes the last four decimal digits of the counter, zero-padded: 123 becomes "0123"
            // and 10000 becomes "0000". The value is set before getProcessOption so the kernel can
            // use it.
            sb.append(Long.toString(counter % 10000));
            int flag_count = 4 - sb.length();
            for (int j = 0; j < flag_count; j++) {
                sb.insert(0, "0");
            }
            setTLVData(40769, sb.toString());
            setTLVData(40761, "05");
            getProcessOption();
            if (cancelFlag) {
                if (isShowAPDU())
                    Log.d(TAG, "Cancel the process");
                finishProcess();
                aResult = EMVConstants.EMV_USER_CANCEL;
                msg = "Trans Terminated!";
                return aResult;
            }
            if (status == EMVConstants.STATUS_OK) {
                // Once processing options succeed, the choice is final, so the sorted candidates
                // are dropped.
                if (sortedAppList != null) {
                    sortedAppList.clear();
                }
                if (isShowAPDU())
                    Log.d(TAG, "Read Data...");
                readAppData();
                if (cancelFlag) {
                    if (isShowAPDU())
                        Log.d(TAG, "Cancel the process");
                    finishProcess();
                    aResult = EMVConstants.EMV_USER_CANCEL;
                    msg = "Trans Terminated!";
                    return aResult;
                }
                if (status != EMVConstants.STATUS_OK) {
                    if (isShowAPDU())
                        Log.d(TAG, "Read Data Fail!");
                    finishProcess();
                    aResult = status;
                    msg = "Trans Terminated!";
                    return aResult;
                } else {
                    // Card data is logged only when encryption is off.
                    if (isShowAPDU() && !isEncrypt()) {
                        Log.d(TAG, "Read Data OK!");
                        Log.d(TAG, "Terminal Capabilities: "
                                + getTLVDataByTag(40755));
                        Log.d(TAG,
                                "Additional Terminal Capabilities: "
                                        + getTLVDataByTag(40768));
                        Log.d(TAG, "Card No: " + getTLVDataByTag(90));
                        String v = getTLVDataByTag(24352);
                        if (v == null || "".equals(v)) {
                            Log.d(TAG, "Card Holder: ");
                        } else {
                            Log.d(TAG,
                                    "Card Holder: "
                                            + new String(
                                            StringUtils.convertHexToBytes(v)));
                        }
                        Log.d(TAG, "Expiration Date: "
                                + getTLVDataByTag(24356));
                        Log.d(TAG, "Service Code: "
                                + getTLVDataByTag(24368));
                    }

                    // A read-only parameter set stops after reading the card data with STATUS_OK,
                    // and skips display, authentication and analysis.
                    if (param.isReadOnly()) {
                        finishProcess();
                        aResult = EMVConstants.STATUS_OK;
                        return aResult;
                    }

                    if (!display()) {
                        if (isShowAPDU())
                            Log.d(TAG, "Cancel the process");
                        finishProcess();
                        aResult = EMVConstants.EMV_USER_CANCEL;
                        msg = "Trans Terminated!";
                        return aResult;
                    }

                    // add capk
                    if (isShowAPDU())
                        Log.d(TAG, "Add CAPK...");
                    // If tag 143 or 40710 is missing, CAPK and revocation loading is skipped and
                    // the run goes on to card authentication.
                    String keyID = getTLVDataByTag(143);
                    Log.d(TAG, "keyId====>:" + keyID);
                    if (status != EMVConstants.STATUS_OK || keyID == null) {
                    } else {
                        String rid = getTLVDataByTag(40710);
                        if (status != EMVConstants.STATUS_OK || rid == null) {
                        } else {
                            addCapk(keyID, rid);
                            // addCapk changes status only through the kernel call, so a status
                            // that is already OK stays OK when no CAPK matched.
                            if (status != EMVConstants.STATUS_OK) {
                                if (isShowAPDU())
                                    Log.d(TAG, "Add CAPK Fail!");
                                finishProcess();
                                aResult = status;
                                msg = "Add CAPK Fail, Trans Terminated!";
                                return aResult;
                            }
                            // add revoc
                            if (isShowAPDU())
                                Log.d(TAG, "Add Revoc...");
                            addRevoc(keyID, rid);
                            if (status != EMVConstants.STATUS_OK) {
                                if (isShowAPDU())
                                    Log.d(TAG, "Add Revoc Fail!");
                                finishProcess();
                                aResult = status;
                                msg = "Add Revoc Fail, Trans Terminated!";
                                return aResult;
                            }
                        }
                    }

                    if (cancelFlag) {
                        if (isShowAPDU())
                            Log.d(TAG, "Cancel the process");
                        finishProcess();
                        aResult = EMVConstants.EMV_USER_CANCEL;
                        msg = "Trans Terminated!";
                        return aResult;
                    }

                    // ca auth
                    if (isShowAPDU())
                        Log.d(TAG, "Card Auth...");
                    cardAuth();
                    if (cancelFlag) {
                        if (isShowAPDU())
                            Log.d(TAG, "Cancel the process");
                        finishProcess();
                        aResult = EMVConstants.EMV_USER_CANCEL;
                        msg = "Trans Terminated!";
                        return aResult;
                    }
                    if (status != EMVConstants.STATUS_OK) {
                        if (isShowAPDU())
                            Log.d(TAG, "Card Auth Fail!");
                        finishProcess();
                        aResult = status;
                        msg = "Trans Terminated!";
                        return aResult;
                    }

                    // trans process
                    if (isShowAPDU())
                        Log.d(TAG, "TransProcess...");
                    // The returned try count decides whether PIN entry runs. A status below
                    // STATUS_OK ends the run. A status above it enters PIN entry only for a PIN
                    // CVM with enough tries; any other positive status goes straight on to action
                    // analysis.
                    int pinTryCntFlag = transProcess();
                    if (cancelFlag) {
                        if (isShowAPDU())
                            Log.d(TAG, "Cancel the process");
                        finishProcess();
                        aResult = EMVConstants.EMV_USER_CANCEL;
                        msg = "Trans Terminated!";
                        return aResult;
                    }
                    if (status < EMVConstants.STATUS_OK) {
                        if (isShowAPDU())
                            Log.d(TAG, "TransProcess Fail!");
                        finishProcess();
                        aResult = status;
                        msg = "Trans Terminated!";
                        return aResult;
                    } else if (status > EMVConstants.STATUS_OK
                            && ((status == EMVConstants.EMV_CVM_OFF_PLAIN_PIN
                            || status == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN)
                            && pinTryCntFlag > 0 ||

                            status == EMVConstants.EMV_CVM_ONLINE_PIN
                                    && pinTryCntFlag >= 0)) {
                        if (isShowAPDU())
                            Log.d(TAG, "PINEntryProc...");
                        this.verfityFlag = true;
                        pinEntryProcess(pinTryCntFlag);
                        this.verfityFlag = false;
                        if (cancelFlag) {
                            if (isShowAPDU())
                                Log.d(TAG, "Cancel the process");
                            finishProcess();
                            aResult = EMVConstants.EMV_USER_CANCEL;
                            msg = "Trans Terminated!";
                            return aResult;
                        }
                        // EMV_USER_CANCEL from PIN entry does not end the run; it goes on to
                        // action analysis.
                        if (status != EMVConstants.STATUS_OK
                                && status != EMVConstants.EMV_USER_CANCEL) {
                            if (isShowAPDU())
                                Log.d(TAG, "PINEntryProc Fail!");
                            finishProcess();
                            aResult = status;
                            msg = "Trans Terminated!";
                            return aResult;
                        }
                    }

                    // action analyse
                    if (isShowAPDU())
                        Log.d(TAG,
                                "9f07:" + getTLVDataByTag(40711) + ";95:"
                                        + getTLVDataByTag(149));
                    Log.d(TAG, "ActionAnalyse...");
                    // aResult now holds the cryptogram type, while status holds the outcome of the
                    // step. The checks below first test status, then the type.
                    aResult = actionAnalyse();

                    if (cancelFlag) {
                        if (isShowAPDU())
                            Log.d(TAG, "Cancel the process");
                        finishProcess();
                        aResult = EMVConstants.EMV_USER_CANCEL;
                        msg = "Trans Terminated!";
                        return aResult;
                    }

                    if (status == EMVConstants.EMV_DENIAL) {
                        if (isShowAPDU())
                            Log.d(TAG, "Trans Declined!");
                        finishProcess();
                        aResult = status;
                        msg = "Trans Declined!";
                        return aResult;
                    } else if (status == EMVConstants.EMV_NOT_ACCEPT) {
                        if (isShowAPDU())
                            Log.d(TAG, "Not Accept!");
                        finishProcess();
                        aResult = status;
                        msg = "Not Accept!";
                        return aResult;
                    } else if (status != EMVConstants.STATUS_OK) {
                        if (isShowAPDU())
                            Log.d(TAG, "Trans Terminated!");
                        finishProcess();
                        aResult = status;
                        msg = "Trans Terminated!";
                        return aResult;
                    }

                    // EMV_AC_TC is approved offline: listeners are told to confirm, and STATUS_OK
                    // is returned without contacting the host.
                    if (aResult == EMVConstants.EMV_AC_TC) {
                        if (isShowAPDU()) {
                            Log.d(TAG, "Trans Approved!");
                        }
                        confirmMsgProcess();
                        finishProcess();
                        aResult = EMVConstants.STATUS_OK;
                        msg = "Trans Approved!";
                        return aResult;
                    }

                    // online approve
                    if (isShowAPDU())
                        Log.d(TAG, "Trans Online...");
                    EMVResponse rsp = onlineMsgProcess();
                    if (cancelFlag) {
                        if (isShowAPDU())
                            Log.d(TAG, "Cancel the process");
                        finishProcess();
                        aResult = EMVConstants.EMV_USER_CANCEL;
                        msg = "Trans Terminated!";
                        return aResult;
                    }
                    boolean isApproved = false;
                    boolean isReverseOnNoRsp = false;
                    boolean isReverseOnError = false;
                    // statusFlg starts as ONLINE_FAILED and is kept when the ARC is unusable or no
                    // response arrives.
                    int statusFlg = EMVConstants.ONLINE_FAILED;
                    if (rsp != null) {
                        isReverseOnNoRsp = false;
                        isReverseOnError = false;
                        if (rsp.getStatus() == EMVConstants.ONLINE_APPROVE) {
                            isApproved = true;
                            statusFlg = EMVConstants.ONLINE_APPROVE;
                        } else {
                            isApproved = false;
                            statusFlg = EMVConstants.ONLINE_DENIAL;
                        }
                        // The ARC must be exactly 4 characters after trimming, such as "3030", to
                        // be stored in tag 138. Any other value overrides even a host approval:
                        // the result becomes ONLINE_FAILED and is marked for reversal.
                        if (rsp.getARC() != null
                                && rsp.getARC().trim().length() == 4) {
                            setTLVData(138, rsp.getARC().trim());
                        } else {
                            isApproved = false;
                            isReverseOnError = true;
                            statusFlg = EMVConstants.ONLINE_FAILED;
                        }

                        // Issuer data is stored in tag 145 only when it is 16 to 32 characters
                        // long; otherwise it is silently left out.
                        if (rsp.getIAD() != null
                                && rsp.getIAD().trim().length() >= 16
                                && rsp.getIAD().trim().length() <= 32) {
                            setTLVData(145, rsp.getIAD().trim());
                        }
                        onlineDataProcess(
                                (rsp.getScript() == null) ? "" : rsp
                                        .getScript().trim(), aResult, statusFlg);
                    } else {
                        // With no host response, the kernel still finishes the online step, using
                        // an empty script and ONLINE_FAILED.
                        isReverseOnNoRsp = true;
                        onlineDataProcess("", aResult, statusFlg);
                    }

                    String script_result = getScriptResult();
                    if (script_result != null) {
                        // The script result is stored back in the kernel under tag 57137, where
                        // the TLV getters can read it.
                        setTLVData(57137, script_result);
                    }

                    if (cancelFlag) {
                        if (isShowAPDU())
                            Log.d(TAG, "Cancel the process");
                        finishProcess();
                        aResult = EMVConstants.EMV_USER_CANCEL;
                        msg = "Trans Terminated!";
                        return aResult;
                    }

                    // Outcome rules. STATUS_OK with a host approval is reported as online
                    // approved. STATUS_OK without one sends a reversal but still confirms.
                    // EMV_DENIAL reverses when the host approved, there was no response, or the
                    // ARC was bad. EMV_NOT_ACCEPT and other statuses reverse only when the host
                    // approved or there was no response.
                    if (status == EMVConstants.STATUS_OK) {
                        // online approve
                        if (isApproved) {
                            if (isShowAPDU()) {
                                Log.d(TAG, "Txn Online Approved!");
                            }
                            msg = "Txn Online Approved!";
                        } else {
                            reversalMsgProcess();
                            if (isShowAPDU()) {
                                Log.d(TAG, "Trans Approved!");
                            }
                            msg = "Trans Approved!";
                        }
                        confirmMsgProcess();
                    } else if (status == EMVConstants.EMV_DENIAL) {
                        if (isShowAPDU()) {
                            Log.d(TAG, "Txn Online Declined!");
                        }

                        if (isApproved || isReverseOnNoRsp || isReverseOnError) {
                            reversalMsgProcess();
                        }
                        msg = "Txn Online Declined!";
                    } else if (status == EMVConstants.EMV_NOT_ACCEPT) {
                        if (isShowAPDU()) {
                            Log.d(TAG, "Not Accept!");
                        }
                        msg = "Not Accept!";
                        if (isApproved || isReverseOnNoRsp) {
                            reversalMsgProcess();
                        }
                    } else {
                        if (isShowAPDU()) {
                            Log.d(TAG, "Trans Terminated!");
                        }
                        msg = "Trans Terminated!";
                        if (isApproved || isReverseOnNoRsp) {
                            reversalMsgProcess();
                        }
                    }

                    finishProcess();
                    // The final status, not the cryptogram type, is returned.
                    aResult = status;
                    return aResult;
                }
            } else if (status == EMVConstants.ICC_RSP_6985
                    || status == EMVConstants.EMV_RSP_ERR) {
                if (isShowAPDU())
                    Log.d(TAG, "ReSel App");
                String aid = appList.remove(i);
                if (sortedAppList != null)
                    sortedAppList.remove(aid);
                continue;
            } else {
                if (isShowAPDU())
                    Log.d(TAG, "GPO Proc Fail!");
                finishProcess();
                aResult = status;
                msg = "Trans Terminated!";
                return aResult;
            }
        }
    }

    /**
     * IC Power off
     */
    public void icOff() {
        while (whileFlag);
        while (sendFlag);
        // Runs only after any process() run and any send in progress have finished, then powers
        // off the slot and logs the last message.
        if (isShowAPDU())
            Log.d(TAG, "IC Off");
        String result = settings.off(slot);
        if (isShowAPDU())
            Log.d(TAG, "Response <= " + result);
        if (isShowAPDU() && msg != null && !"".equals(msg))
            Log.d(TAG, "MSG = " + msg);
    }

    /**
     * Get F55 ISO Field
     * @return F55 HexString
     */
    public String getField55() {
        // The default tags for field 55, written in decimal and read in this order.
        int tags[] = new int[]{40742, 40743, 40720, 40759, 40758, 149, 154, 156, 40706, 24362, 130, 40730, 40707,
                40755, 40756, 40757, 40734, 132, 40713, 40769, 40803};
        return getField55(tags);
    }

    /**
     * Get F55 ISO Field
     * @param tags TAG to get
     * @return F55 HexString
     */
    public String getField55(int[] tags) {
        int tag = 0;
        StringBuffer buffer = new StringBuffer();
        // Unlike getIcTAGs, an absent tag is left out entirely, so the field's length depends on
        // what the card and kernel hold. Tag 40707 is the one exception.
        for (int i = 0; i < tags.length; i++) {
            tag = tags[i];
            String value = getTLVDataByTag(tag);
            if (value != null) {
                buffer.append(Settings.getHexString(tag));
                buffer.append(Settings.getHexString(value.length() / 2));
                buffer.append(value);
            } else if (tag == 40707) {
                // missing 9F03 is sent as a zero amount
                buffer.append("9F03");
                buffer.append("06");
                buffer.append("000000000000");
            }
        }
        return buffer.toString();
    }

    /**
     * Get IC Card Seq
     * @return Seq Data
     */
    public String getIcSeq() {
        // Adds a leading "0" to the kernel value, so "01" becomes "001".
        String value = "0" + getTLVDataByTag(24372);
        return value;
    }

    /**
     * Get IC PAN
     * @return pan value
     */
    public String getIcPan() {
        String value = getTLVDataByTag(90);
        // Drops a trailing lowercase 'f' filler, so "476173900101011f" becomes "476173900101011".
        // An uppercase 'F' is kept.
        if (value != null && value.endsWith("f"))
            return value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * Get IC Track2 data
     * @return track 2 data
     */
    public String getICTrack2Data() {
        String value = getTLVDataByTag(87);
        // Strips the trailing lowercase 'f' from the track 2 value in the same way as getIcPan.
        if (value != null && value.endsWith("f"))
            return value.substring(0, value.length() - 1);
        return value;
    }
}
