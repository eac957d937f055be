/*
 * Builds an exception message from a reader response status using its own table, which names codes
 * 2, 4, 5 and 6 differently from ReaderCommandException.
 */
package com.obvario.smartcardio;

final class ReaderResponseException extends AcsCardException {
    private static final long serialVersionUID = -9066740146073964643L;

    public ReaderResponseException(int status) {
        super(describeError(status));
    }

    /**
     * Codes 1 to 6 and 0x3E8 are named, and all others give "Unknown error". The output is
     * decimal, so 0x3E8 appears as "Error 1000: Command failed".
     */
    private static String describeError(int error) {
        String name;

        switch (error) {
            case 0x1:
                name = "Invalid checksum";
                break;
            case 0x2:
                name = "Operation timed out";
                break;
            case 0x3:
                name = "Invalid command";
                break;
            case 0x4:
                name = "Authentication is required";
                break;
            case 0x5:
                name = "Undefined error";
                break;
            case 0x6:
                name = "Invalid data";
                break;
            case 0x3E8:
                name = "Command failed";
                break;
            default:
                name = "Unknown error";
                break;
        }

        return "Error " + error + ": " + name;
    }
}
