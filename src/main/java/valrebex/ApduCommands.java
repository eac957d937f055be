package valrebex;

/**
 * Fixed card commands.
 */
public class ApduCommands {
    /** Reads the 4-byte card version: 80 B0 00 00 02 00 04. */
    public static final byte[] READ_CARD_TYPE = {(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x02, 0x00, 0x04};
}
