/*
 * Integer result codes shared by the NA wrapper and its callbacks. Zero means success and every
 * other code is negative, so a caller can treat any rc below zero as a failure.
 */
package rd.nalib;

public class ExceptionNA {
    /**
     * The codes are not contiguous (they run -1 to -18, then -31 to -33, then -41), so don't use
     * them as array indexes or assume a range with no gaps.
     */
    public static final int NA_BLUETOOTH_DISABLED = -17;
    public static final int NA_BLUETOOTH_PERMISSION_ERROR = -33;
    public static final int NA_CARD_NOT_FOUND = -16;
    public static final int NA_CONNECTION_ERROR = -4;
    public static final int NA_DISCONNECTION_ERROR = -9;
    public static final int NA_GET_PHOTO_ERROR = -5;
    public static final int NA_GET_TEXT_ERROR = -6;
    public static final int NA_INIT_ERROR = -10;
    public static final int NA_INTERNAL_ERROR = -1;
    public static final int NA_INTERNET_ERROR = -15;
    public static final int NA_INVALID_CARD = -7;
    public static final int NA_INVALID_LICENSE = -2;
    public static final int NA_LICENSE_FILE_ERROR = -12;
    public static final int NA_LICENSE_UPDATE_ERROR = -18;
    public static final int NA_LOCATION_PERMISSION_ERROR = -32;
    public static final int NA_LOCATION_SERVICE_ERROR = -41;
    public static final int NA_PARAMETER_ERROR = -13;
    public static final int NA_READER_NOT_FOUND = -3;
    public static final int NA_READER_NOT_SUPPORTED = -11;
    public static final int NA_STORAGE_PERMISSION_ERROR = -31;
    public static final int NA_SUCCESS = 0;
    public static final int NA_UNKNOWN_CARD_VERSION = -8;

    /**
     * The class holds only static constants, so an instance created here carries no state.
     */
    public ExceptionNA() {
    }
}
