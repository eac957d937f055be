package com.obvario.smartcardio;

/**
 * Options for controlling transmission of APDUs using implicit T=0 and T=1
 * protocols.
 */
public final class TransmitOptions {

    /**
     * These flags are static, so one setting applies to every terminal in the process, not per
     * connection. Changing one mid-session affects later transmissions on all readers.
     */
    private static boolean t0GetResponse = true;
    private static boolean t1GetResponse = true;
    /**
     * Off by default, so the Le field is sent unless a caller enables stripping.
     */
    private static boolean t1StripLe = false;

    /**
     * Returns whether T=0 GET_RESPONSE command is automatically performed.
     *
     * @return <code>true</code> if GET_RESPONSE command is automatically
     * performed. <code>false</code> otherwise.
     */
    public static boolean isT0GetResponse() {
        return t0GetResponse;
    }

    /**
     * Sets whether T=0 GET_RESPONSE command is automatically performed.
     * <p/>
     * By default, T=0 GET_RESPONSE is automatically performed.
     *
     * @param enable <code>true</code> to perform GET_RESPONSE command. <code>false</code>
     *               not to perform the operation.
     */
    public static void setT0GetResponse(boolean enable) {
        t0GetResponse = enable;
    }

    /**
     * Returns whether T=1 GET_RESPONSE command is automatically performed.
     *
     * @return <code>true</code> if GET_RESPONSE command is automatically
     * performed. <code>false</code> otherwise.
     */
    public static boolean isT1GetResponse() {
        return t1GetResponse;
    }

    /**
     * Sets whether T=1 GET_RESPONSE command is automatically performed.
     * <p>
     * By default, T=1 GET_RESPONSE is automatically performed.
     *
     * @param enable <code>true</code> to perform GET_RESPONSE command.
     *               <code>false</code> not to perform the operation.
     */
    public static void setT1GetResponse(boolean enable) {
        t1GetResponse = enable;
    }

    /**
     * Returns whether T=1 implicit Le is stripped.
     * <p>
     * Call <code>#setT1StripLe(true)</code> to strip the Le field before transmission.
     *
     * @return <code>true</code> if implicit Le is stripped, otherwise
     * <code>false</code>.
     */
    public static boolean isT1StripLe() {
        return t1StripLe;
    }

    /**
     * Configures the reader not to include implicit Le in T=1 frame.
     * <p>
     * Call <code>#setT1StripLe(true)</code> to strip the Le field before transmission.
     *
     * @param enable <code>true</code> to enable stripping, or
     *               <code>false</code> to disable stripping.
     */
    public static void setT1StripLe(boolean enable) {
        t1StripLe = enable;
    }
}
