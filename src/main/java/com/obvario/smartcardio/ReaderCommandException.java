/*
 * Turns a reader's numeric command error status into an exception whose message pairs the number
 * with a fixed description chosen by describeError.
 */
package com.obvario.smartcardio;

final class ReaderCommandException extends AcsCardException {
    private static final long serialVersionUID = -6907115606729434112L;

    public ReaderCommandException(int status) {
        super(describeError(status));
    }

    /**
     * Codes 1 to 10 have names, and any other code, including 0 and negatives, gives "Unknown
     * error". The number prints in decimal, so 0xA yields "Error 10: T=1 card operation failed".
     */
    private static String describeError(int error) {
        String name;

        switch (error) {
            case 0x1:
                name = "Invalid checksum";
                break;
            case 0x2:
                name = "Invalid data length";
                break;
            case 0x3:
                name = "Invalid command";
                break;
            case 0x4:
                name = "Unknown command ID";
                break;
            case 0x5:
                name = "Card operation failed";
                break;
            case 0x6:
                name = "Authentication is required";
                break;
            case 0x7:
                name = "Low battery";
                break;
            case 0x8:
                name = "Authentication failed";
                break;
            case 0x9:
                name = "Successive authentication failed";
                break;
            case 0xA:
                name = "T=1 card operation failed";
                break;
            default:
                name = "Unknown error";
                break;
        }

        return "Error " + error + ": " + name;
    }
}
