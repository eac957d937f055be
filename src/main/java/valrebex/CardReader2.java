package valrebex;

/**
 * A card reader link as CardReader drives it. The constants' ordinals are the DeviceInfo type codes.
 */
public interface CardReader2 {
    enum ConnectionType { UNKOWN_DEVICE, USB_DEVICE, BT_DEVICE, BTLE_DEVICE, ACS_DEVICE, ZCS_DEVICE }

    ConnectionType getType();

    /** Reader ID, checked against the licence. */
    String readString(DeviceInfo device);

    /** Model text. */
    String getLibVersion();

    /** Extra reader information. */
    String readField(DeviceInfo device);

    /** 1 card present, 3 absent. */
    int getCardStatus();

    /** SELECT by AID given in hex; returns the status word. */
    int selectFile(String hexAid);

    /** Reads length bytes of file from offset with 80 B0; null on failure. */
    byte[] readBinary(int file, int offset, int length);

    /** The 4 bytes at offset 0 of file 0 (card version). */
    byte[] readCardType();

    /** Powers the card on: 0 or an error code. */
    int powerOn();

    /** Powers the card on again: 0 or an error code. */
    int powerOnAgain();

    boolean isConnected();

    /** Aborts the pending operation; the card stays powered. */
    void cancel();

    /** Powers the card off. */
    void powerOff();
}
